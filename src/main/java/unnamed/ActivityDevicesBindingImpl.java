package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/activity_devices_0: finds each view by id in the inflated root. */
public class ActivityDevicesBindingImpl extends ActivityDevicesBinding {
    public ActivityDevicesBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.navigateUp),
                root.findViewById(R.id.maxConnections),
                root.findViewById(R.id.devicesList));
    }
}
