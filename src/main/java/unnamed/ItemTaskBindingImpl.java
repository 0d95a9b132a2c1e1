package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/item_task_0: finds each view by id in the inflated root. */
public class ItemTaskBindingImpl extends ItemTaskBinding {
    public ItemTaskBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.taskTitle),
                root.findViewById(R.id.taskDone));
    }
}
