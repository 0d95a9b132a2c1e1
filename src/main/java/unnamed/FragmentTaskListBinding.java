package unnamed;

import android.view.View;
import android.widget.LinearLayout;
import androidx.databinding.ViewDataBinding;

/** The views of layout fragment_task_list that the code uses; its Impl finds them by id. */
public abstract class FragmentTaskListBinding extends ViewDataBinding {
    public final LinearLayout taskList;

    protected FragmentTaskListBinding(View rootView, LinearLayout taskList) {
        super(rootView);
        this.taskList = taskList;
    }
}
