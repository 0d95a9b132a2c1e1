/*
 * Fills the net-share binding with the eight views found by id under the given root.
 */
package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/activity_net_share_0: finds each view by id in the inflated root. */
public class ActivityNetShareBindingImpl extends ActivityNetShareBinding {
    /**
     * Here root is the parameter, the inflated layout, not the inherited CardView field;
     * findViewById also matches root itself, so the card is found even as the layout's root.
     */
    public ActivityNetShareBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.header),
                root.findViewById(R.id.title),
                root.findViewById(R.id.localAddresses),
                root.findViewById(R.id.httpInput),
                root.findViewById(R.id.socks5Input),
                root.findViewById(R.id.root),
                root.findViewById(R.id.serviceToggleText),
                root.findViewById(R.id.guideButton));
    }
}
