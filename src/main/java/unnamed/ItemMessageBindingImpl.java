/*
 * Builds an ItemMessageBinding from an already inflated item_message root by looking up each of
 * its eight views by id.
 */
package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/item_message_0: finds each view by id in the inflated root. */
public class ItemMessageBindingImpl extends ItemMessageBinding {
    public ItemMessageBindingImpl(DataBindingComponent component, View root) {
        // The lookups are passed by position, so their order must match the superclass parameters;
        // an id missing from the layout leaves that field null.
        super(root,
                root.findViewById(R.id.senderIcon),
                root.findViewById(R.id.typeIcon),
                root.findViewById(R.id.typeLabel),
                root.findViewById(R.id.dateText),
                root.findViewById(R.id.bannerImage),
                root.findViewById(R.id.titleText),
                root.findViewById(R.id.contentText),
                root.findViewById(R.id.buttonList));
    }
}
