/*
 * Builds the splash binding from an already inflated root, looking up each of the eight ids and
 * passing the views in the base constructor's parameter order.
 */
package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/activity_splash_0: finds each view by id in the inflated root. */
public class ActivitySplashBindingImpl extends ActivitySplashBinding {
    public ActivitySplashBindingImpl(DataBindingComponent component, View root) {
        // findViewById yields null for an id the layout lacks, and that field then stays null.
        super(root,
                root.findViewById(R.id.logoContainer),
                root.findViewById(R.id.txtTitle),
                root.findViewById(R.id.imgLoading),
                root.findViewById(R.id.txtStatus),
                root.findViewById(R.id.updateContainer),
                root.findViewById(R.id.updateSheet),
                root.findViewById(R.id.txtChangeLog),
                root.findViewById(R.id.btnUpdate));
    }
}
