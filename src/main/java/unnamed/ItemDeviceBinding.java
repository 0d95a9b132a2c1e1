package unnamed;

import android.view.View;

/** No code looks up a view of layout item_device yet: the binding holds only its root. */
public abstract class ItemDeviceBinding extends LayoutBinding {
    protected ItemDeviceBinding(View rootView) {
        super(rootView);
    }
}
