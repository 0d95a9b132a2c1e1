package unnamed;

import android.view.View;

/** Binds layout/fragment_task_list_0: finds each view by id in the inflated root. */
public class FragmentTaskListBindingImpl extends FragmentTaskListBinding {
    public FragmentTaskListBindingImpl(BindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.taskList));
    }
}
