/*
 * Looks up the five app-list views by id in the given root; the sw400dp binding inherits this
 * constructor, so both layouts must carry these ids.
 */
package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/activity_app_list_0: finds each view by id in the inflated root. */
public class ActivityAppListBindingImpl extends ActivityAppListBinding {
    public ActivityAppListBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.headerIcon),
                root.findViewById(R.id.backButton),
                root.findViewById(R.id.modeText),
                root.findViewById(R.id.excludeSwitch),
                root.findViewById(R.id.appsRecycler));
    }
}
