package unnamed;

import android.view.View;

/** No code looks up a view of layout item_app yet: the binding holds only its root. */
public abstract class ItemAppBinding extends LayoutBinding {
    protected ItemAppBinding(View rootView) {
        super(rootView);
    }
}
