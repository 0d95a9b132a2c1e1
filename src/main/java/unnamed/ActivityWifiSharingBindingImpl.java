/*
 * Builds the Wi-Fi sharing binding from an already inflated root by looking up its thirteen ids;
 * ActivityWifiSharingBindingSw400dpImpl reuses this constructor, so the sw400dp layout needs the
 * same ids.
 */
package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/activity_wifi_sharing_0: finds each view by id in the inflated root. */
public class ActivityWifiSharingBindingImpl extends ActivityWifiSharingBinding {
    public ActivityWifiSharingBindingImpl(DataBindingComponent component, View root) {
        // The lookups run in the base constructor's parameter order; an id missing from the layout
        // leaves a null field.
        super(root,
                root.findViewById(R.id.headerIcon),
                root.findViewById(R.id.titleText),
                root.findViewById(R.id.subtitleText),
                root.findViewById(R.id.labelText),
                root.findViewById(R.id.ssidPrefixText),
                root.findViewById(R.id.ssidInput),
                root.findViewById(R.id.passwordInput),
                root.findViewById(R.id.portA),
                root.findViewById(R.id.portB),
                root.findViewById(R.id.gatewayIp),
                root.findViewById(R.id.shareCard),
                root.findViewById(R.id.shareButtonText),
                root.findViewById(R.id.helpLink));
    }
}
