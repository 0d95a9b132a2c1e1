package unnamed;

import android.view.View;

/** No code looks up a view of layout item_server_simple yet: the binding holds only its root. */
public abstract class ItemServerSimpleBinding extends LayoutBinding {
    protected ItemServerSimpleBinding(View rootView) {
        super(rootView);
    }
}
