/*
 * Holds the permission screen's content layout, image, hint text and button, each assigned once
 * and null when the lookup for its id found nothing.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;

/** The views of layout activity_permission that the code uses; its Impl finds them by id. */
public abstract class ActivityPermissionBinding extends ViewDataBinding {
    public final LinearLayout contentLayout;
    public final ImageView permissionImage;
    public final TextView hintText;
    public final Button nextButton;

    /**
     * The order of these parameters, and of the Impl's arguments, is the field order.
     */
    protected ActivityPermissionBinding(View rootView, LinearLayout contentLayout, ImageView permissionImage, TextView hintText,
            Button nextButton) {
        super(rootView);
        this.contentLayout = contentLayout;
        this.permissionImage = permissionImage;
        this.hintText = hintText;
        this.nextButton = nextButton;
    }
}
