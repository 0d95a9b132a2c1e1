package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/activity_about_0: finds each view by id in the inflated root. */
public class ActivityAboutBindingImpl extends ActivityAboutBinding {
    public ActivityAboutBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.logoImage),
                root.findViewById(R.id.appNameText),
                root.findViewById(R.id.aboutText),
                root.findViewById(R.id.policyLink));
    }
}
