package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of layout activity_permission that the code uses; its Impl finds them by id. The fields
 * keep the names PermissionActivity uses (it calls this class m4): R the content, Q its image, T its
 * hint, O the next button.
 */
public abstract class ActivityPermissionBinding extends LayoutBinding {
    public final LinearLayout R;
    public final ImageView Q;
    public final TextView T;
    public final Button O;

    protected ActivityPermissionBinding(View rootView, LinearLayout R, ImageView Q, TextView T, Button O) {
        super(rootView);
        this.R = R;
        this.Q = Q;
        this.T = T;
        this.O = O;
    }
}
