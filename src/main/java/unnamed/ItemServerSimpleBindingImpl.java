package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/item_server_simple_0: finds each view by id in the inflated root. */
public class ItemServerSimpleBindingImpl extends ItemServerSimpleBinding {
    public ItemServerSimpleBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.imgFlag),
                root.findViewById(R.id.tvName),
                root.findViewById(R.id.tvPing));
    }
}
