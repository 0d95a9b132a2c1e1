package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout-sw400dp/activity_server_list_0, which has the same ids as layout/activity_server_list_0. */
public class ActivityServerListBindingSw400dpImpl extends ActivityServerListBindingImpl {
    public ActivityServerListBindingSw400dpImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
