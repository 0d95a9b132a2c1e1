package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/fragment_task_list_0: finds each view by id in the inflated root. */
public class FragmentTaskListBindingImpl extends FragmentTaskListBinding {
    public FragmentTaskListBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.taskList));
    }
}
