/*
 * Fills ItemAccordionBinding by looking up the eight view ids in the inflated root, in the base
 * constructor's parameter order. The component argument is unused.
 */
package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/item_accordion_0: finds each view by id in the inflated root. */
public class ItemAccordionBindingImpl extends ItemAccordionBinding {
    public ItemAccordionBindingImpl(DataBindingComponent component, View root) {
        // A missing id gives null for that field and no error at this point.
        super(root,
                root.findViewById(R.id.layoutHeader),
                root.findViewById(R.id.cardIcon),
                root.findViewById(R.id.imgIcon),
                root.findViewById(R.id.tvTitle),
                root.findViewById(R.id.cardPing),
                root.findViewById(R.id.imgPing),
                root.findViewById(R.id.imgArrow),
                root.findViewById(R.id.rcSub));
    }
}
