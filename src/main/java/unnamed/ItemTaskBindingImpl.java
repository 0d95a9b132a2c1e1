package unnamed;

import android.view.View;

/** Binds layout/item_task_0: finds each view by id in the inflated root. */
public class ItemTaskBindingImpl extends ItemTaskBinding {
    public ItemTaskBindingImpl(BindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.taskTitle),
                root.findViewById(R.id.taskDone));
    }
}
