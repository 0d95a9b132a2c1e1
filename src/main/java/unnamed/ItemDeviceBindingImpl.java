package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/item_device_0: finds each view by id in the inflated root. */
public class ItemDeviceBindingImpl extends ItemDeviceBinding {
    public ItemDeviceBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.deviceName),
                root.findViewById(R.id.deviceDate));
    }
}
