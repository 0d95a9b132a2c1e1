package unnamed;

import android.view.View;

/** Binds layout/activity_permission_0: finds each view by id in the inflated root. */
public class ActivityPermissionBindingImpl extends ActivityPermissionBinding {
    public ActivityPermissionBindingImpl(BindingComponent component, View root) {
        super(root,
                root.findViewById(unnamed.R.id.contentLayout),
                root.findViewById(unnamed.R.id.permissionImage),
                root.findViewById(unnamed.R.id.hintText),
                root.findViewById(unnamed.R.id.nextButton));
    }
}
