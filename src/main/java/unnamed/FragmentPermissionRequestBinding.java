package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

/** The views of layout fragment_permission_request that the code uses; its Impl finds them by id. */
public abstract class FragmentPermissionRequestBinding extends ViewDataBinding {
    public final ImageView permissionIcon;
    public final TextView messageText;
    public final CardView permissionCard;

    protected FragmentPermissionRequestBinding(View rootView, ImageView permissionIcon, TextView messageText,
            CardView permissionCard) {
        super(rootView);
        this.permissionIcon = permissionIcon;
        this.messageText = messageText;
        this.permissionCard = permissionCard;
    }
}
