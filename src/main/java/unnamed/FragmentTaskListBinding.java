package unnamed;

import android.view.View;

/** No code looks up a view of layout fragment_task_list yet: the binding holds only its root. */
public abstract class FragmentTaskListBinding extends LayoutBinding {
    protected FragmentTaskListBinding(View rootView) {
        super(rootView);
    }
}
