package unnamed;

import android.view.View;

/** No code looks up a view of layout item_task yet: the binding holds only its root. */
public abstract class ItemTaskBinding extends LayoutBinding {
    protected ItemTaskBinding(View rootView) {
        super(rootView);
    }
}
