/*
 * Gives the server list screen typed, final handles to its back button, title, count text and
 * category list; the Impl subclasses fill them from findViewById on the inflated root.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;

/** The views of layout activity_server_list that the code uses; its Impl finds them by id. */
public abstract class ActivityServerListBinding extends ViewDataBinding {
    public final ImageView backButton;
    public final TextView titleText;
    public final TextView countText;
    public final LinearLayout categoryList;

    /**
     * Arguments bind by position: the Impl's two TextView lookups must stay in this order or the
     * title and count swap.
     */
    protected ActivityServerListBinding(View rootView, ImageView backButton, TextView titleText, TextView countText,
            LinearLayout categoryList) {
        super(rootView);
        this.backButton = backButton;
        this.titleText = titleText;
        this.countText = countText;
        this.categoryList = categoryList;
    }
}
