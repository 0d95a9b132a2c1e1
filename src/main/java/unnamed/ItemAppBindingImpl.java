package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/item_app_0: finds each view by id in the inflated root. */
public class ItemAppBindingImpl extends ItemAppBinding {
    public ItemAppBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.icon),
                root.findViewById(R.id.title),
                root.findViewById(R.id.checkBox));
    }
}
