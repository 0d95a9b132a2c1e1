package unnamed;

import android.view.View;

/** No code looks up a view of layout activity_server_list yet: the binding holds only its root. */
public abstract class ActivityServerListBinding extends LayoutBinding {
    protected ActivityServerListBinding(View rootView) {
        super(rootView);
    }
}
