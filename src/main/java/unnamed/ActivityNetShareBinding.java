package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

/**
 * The views of layout activity_net_share that the code uses; its Impl finds them by id. Its card has
 * the id root: in Kotlin binding.root is that card (the field wins), getRoot() the layout's root.
 */
public abstract class ActivityNetShareBinding extends ViewDataBinding {
    public final LinearLayout header;
    public final TextView title;
    public final TextView localAddresses;
    public final TextView httpInput;
    public final TextView socks5Input;
    public final CardView root;
    public final TextView serviceToggleText;
    public final Button guideButton;

    protected ActivityNetShareBinding(View rootView, LinearLayout header, TextView title, TextView localAddresses,
            TextView httpInput, TextView socks5Input, CardView root,
            TextView serviceToggleText, Button guideButton) {
        super(rootView);
        this.header = header;
        this.title = title;
        this.localAddresses = localAddresses;
        this.httpInput = httpInput;
        this.socks5Input = socks5Input;
        this.root = root;
        this.serviceToggleText = serviceToggleText;
        this.guideButton = guideButton;
    }
}
