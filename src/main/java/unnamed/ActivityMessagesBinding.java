package unnamed;

import android.view.View;
import android.widget.ImageView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/** The views of layout activity_messages that the code uses; its Impl finds them by id. */
public abstract class ActivityMessagesBinding extends ViewDataBinding {
    public final ImageView headerIcon;
    public final ImageView backButton;
    public final RecyclerView messageList;

    protected ActivityMessagesBinding(View rootView, ImageView headerIcon, ImageView backButton,
            RecyclerView messageList) {
        super(rootView);
        this.headerIcon = headerIcon;
        this.backButton = backButton;
        this.messageList = messageList;
    }
}
