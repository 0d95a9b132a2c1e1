package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout-sw400dp/activity_app_list_0, which has the same ids as layout/activity_app_list_0. */
public class ActivityAppListBindingSw400dpImpl extends ActivityAppListBindingImpl {
    public ActivityAppListBindingSw400dpImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
