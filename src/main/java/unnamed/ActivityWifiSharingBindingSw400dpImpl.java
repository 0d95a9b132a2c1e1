package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout-sw400dp/activity_wifi_sharing_0, which has the same ids as layout/activity_wifi_sharing_0. */
public class ActivityWifiSharingBindingSw400dpImpl extends ActivityWifiSharingBindingImpl {
    public ActivityWifiSharingBindingSw400dpImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
