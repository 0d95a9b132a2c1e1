package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/activity_permission_0: finds each view by id in the inflated root. */
public class ActivityPermissionBindingImpl extends ActivityPermissionBinding {
    public ActivityPermissionBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.contentLayout),
                root.findViewById(R.id.permissionImage),
                root.findViewById(R.id.hintText),
                root.findViewById(R.id.nextButton));
    }
}
