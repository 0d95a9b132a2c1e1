package unnamed;

import android.view.View;

/** Binds layout/item_message_button_0: finds each view by id in the inflated root. */
public class ItemMessageButtonBindingImpl extends ItemMessageButtonBinding {
    public ItemMessageButtonBindingImpl(BindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.button));
    }
}
