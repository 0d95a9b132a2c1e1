package unnamed;

import android.view.View;

/** Binds layout/item_accordion_0: finds each view by id in the inflated root. */
public class ItemAccordionBindingImpl extends ItemExpandableBinding {
    public ItemAccordionBindingImpl(BindingComponent component, View root) {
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
