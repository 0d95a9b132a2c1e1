package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout-sw400dp/activity_net_share_0, which has the same ids as layout/activity_net_share_0. */
public class ActivityNetShareBindingSw400dpImpl extends ActivityNetShareBindingImpl {
    public ActivityNetShareBindingSw400dpImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
