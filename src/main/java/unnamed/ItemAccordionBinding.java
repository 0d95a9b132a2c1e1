/*
 * Typed references to an item_accordion row: the header with its icon card, icon and title, a ping
 * card with its image, an arrow, and a nested RecyclerView rcSub. The Impl fills them by id.
 * inflate creates the binding through DataBindingUtil.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/** The views of layout item_accordion that the code uses; its Impl finds them by id. */
public abstract class ItemAccordionBinding extends ViewDataBinding {
    public final LinearLayout layoutHeader;
    public final CardView cardIcon;
    public final ImageView imgIcon;
    public final TextView tvTitle;
    public final CardView cardPing;
    public final ImageView imgPing;
    public final ImageView imgArrow;
    public final RecyclerView rcSub;

    /**
     * The Impl passes its arguments by position in this order. Several parameters share a type, so
     * a swap would still compile but bind the wrong view.
     */
    protected ItemAccordionBinding(View rootView, LinearLayout layoutHeader, CardView cardIcon, ImageView imgIcon,
            TextView tvTitle, CardView cardPing, ImageView imgPing, ImageView imgArrow,
            RecyclerView rcSub) {
        super(rootView);
        this.layoutHeader = layoutHeader;
        this.cardIcon = cardIcon;
        this.imgIcon = imgIcon;
        this.tvTitle = tvTitle;
        this.cardPing = cardPing;
        this.imgPing = imgPing;
        this.imgArrow = imgArrow;
        this.rcSub = rcSub;
    }

    /**
     * With attachToParent false, the caller adds the returned root itself.
     */
    public static ItemAccordionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.item_accordion, parent, attachToParent);
    }
}
