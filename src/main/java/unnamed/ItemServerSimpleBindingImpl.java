package unnamed;

import android.view.View;

/** Binds layout/item_server_simple_0: finds each view by id in the inflated root. */
public class ItemServerSimpleBindingImpl extends ItemServerSimpleBinding {
    public ItemServerSimpleBindingImpl(BindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.imgFlag),
                root.findViewById(R.id.tvName),
                root.findViewById(R.id.tvPing));
    }
}
