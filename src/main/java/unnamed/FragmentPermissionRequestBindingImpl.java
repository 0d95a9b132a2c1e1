package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/fragment_permission_request_0: finds each view by id in the inflated root. */
public class FragmentPermissionRequestBindingImpl extends FragmentPermissionRequestBinding {
    public FragmentPermissionRequestBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.permissionIcon),
                root.findViewById(R.id.messageText),
                root.findViewById(R.id.permissionCard));
    }
}
