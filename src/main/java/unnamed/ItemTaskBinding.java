package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;

/** The views of layout item_task that the code uses; its Impl finds them by id. */
public abstract class ItemTaskBinding extends ViewDataBinding {
    public final TextView taskTitle;
    public final CheckBox taskDone;

    protected ItemTaskBinding(View rootView, TextView taskTitle, CheckBox taskDone) {
        super(rootView);
        this.taskTitle = taskTitle;
        this.taskDone = taskDone;
    }
}
