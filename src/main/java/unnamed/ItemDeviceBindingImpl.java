package unnamed;

import android.view.View;

/** Binds layout/item_device_0: finds each view by id in the inflated root. */
public class ItemDeviceBindingImpl extends ItemDeviceBinding {
    public ItemDeviceBindingImpl(BindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.deviceName),
                root.findViewById(R.id.deviceDate));
    }
}
