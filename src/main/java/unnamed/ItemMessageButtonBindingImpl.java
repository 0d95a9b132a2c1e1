package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/item_message_button_0: finds each view by id in the inflated root. */
public class ItemMessageButtonBindingImpl extends ItemMessageButtonBinding {
    public ItemMessageButtonBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.button));
    }
}
