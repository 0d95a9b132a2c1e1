package unnamed;

import android.view.View;
import android.widget.LinearLayout;

/** The views of layout fragment_task_list that the code uses; its Impl finds them by id. */
public abstract class FragmentTaskListBinding extends LayoutBinding {
    public final LinearLayout taskList;

    protected FragmentTaskListBinding(View rootView, LinearLayout taskList) {
        super(rootView);
        this.taskList = taskList;
    }
}
