/*
 * Holds the eight views of one inbox message row, set once when the binding is built and never
 * reassigned; ItemMessageBindingImpl supplies them from the inflated row, and the row's holder
 * reads them to fill it.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/** The views of layout item_message that the code uses; its Impl finds them by id. */
public abstract class ItemMessageBinding extends ViewDataBinding {
    public final ImageView senderIcon;
    public final ImageView typeIcon;
    public final TextView typeLabel;
    public final TextView dateText;
    public final ImageView bannerImage;
    public final TextView titleText;
    public final TextView contentText;
    /**
     * The list that shows the message's own buttons inside the row.
     */
    public final RecyclerView buttonList;

    /**
     * The arguments come in the same order as the fields, and ViewDataBinding keeps rootView as
     * the binding's root.
     */
    protected ItemMessageBinding(View rootView, ImageView senderIcon, ImageView typeIcon, TextView typeLabel,
            TextView dateText, ImageView bannerImage, TextView titleText, TextView contentText,
            RecyclerView buttonList) {
        super(rootView);
        this.senderIcon = senderIcon;
        this.typeIcon = typeIcon;
        this.typeLabel = typeLabel;
        this.dateText = dateText;
        this.bannerImage = bannerImage;
        this.titleText = titleText;
        this.contentText = contentText;
        this.buttonList = buttonList;
    }
}
