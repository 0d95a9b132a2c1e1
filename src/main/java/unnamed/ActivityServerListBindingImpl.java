package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/activity_server_list_0: finds each view by id in the inflated root. */
public class ActivityServerListBindingImpl extends ActivityServerListBinding {
    public ActivityServerListBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.backButton),
                root.findViewById(R.id.titleText),
                root.findViewById(R.id.countText),
                root.findViewById(R.id.categoryList));
    }
}
