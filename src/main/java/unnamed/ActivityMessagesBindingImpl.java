package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/activity_messages_0: finds each view by id in the inflated root. */
public class ActivityMessagesBindingImpl extends ActivityMessagesBinding {
    public ActivityMessagesBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.headerIcon),
                root.findViewById(R.id.backButton),
                root.findViewById(R.id.messageList));
    }
}
