/*
 * Gives the splash screen typed, final handles to eight views: the logo block, title, loading
 * image and status text, and the update container with its sheet, change log and button.
 * ActivitySplashBindingImpl fills them from findViewById on the inflated root.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;

/** The views of layout activity_splash that the code uses; its Impl finds them by id. */
public abstract class ActivitySplashBinding extends ViewDataBinding {
    public final LinearLayout logoContainer;
    public final TextView txtTitle;
    public final ImageView imgLoading;
    public final TextView txtStatus;
    public final FrameLayout updateContainer;
    public final LinearLayout updateSheet;
    public final TextView txtChangeLog;
    public final Button btnUpdate;

    /**
     * Parameters bind by position; txtTitle, txtStatus and txtChangeLog share a type, so a
     * reordering in the Impl would still compile yet swap those texts.
     */
    protected ActivitySplashBinding(View rootView, LinearLayout logoContainer, TextView txtTitle, ImageView imgLoading,
            TextView txtStatus, FrameLayout updateContainer, LinearLayout updateSheet,
            TextView txtChangeLog, Button btnUpdate) {
        super(rootView);
        this.logoContainer = logoContainer;
        this.txtTitle = txtTitle;
        this.imgLoading = imgLoading;
        this.txtStatus = txtStatus;
        this.updateContainer = updateContainer;
        this.updateSheet = updateSheet;
        this.txtChangeLog = txtChangeLog;
        this.btnUpdate = btnUpdate;
    }
}
