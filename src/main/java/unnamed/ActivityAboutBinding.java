package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;

/** The views of layout activity_about that the code uses; its Impl finds them by id. */
public abstract class ActivityAboutBinding extends ViewDataBinding {
    public final ImageView logoImage;
    public final TextView appNameText;
    public final TextView aboutText;
    public final TextView policyLink;

    protected ActivityAboutBinding(View rootView, ImageView logoImage, TextView appNameText, TextView aboutText,
            TextView policyLink) {
        super(rootView);
        this.logoImage = logoImage;
        this.appNameText = appNameText;
        this.aboutText = aboutText;
        this.policyLink = policyLink;
    }
}
