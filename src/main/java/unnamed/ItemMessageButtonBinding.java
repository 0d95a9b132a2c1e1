package unnamed;

import android.view.View;

/** No code looks up a view of layout item_message_button yet: the binding holds only its root. */
public abstract class ItemMessageButtonBinding extends LayoutBinding {
    protected ItemMessageButtonBinding(View rootView) {
        super(rootView);
    }
}
