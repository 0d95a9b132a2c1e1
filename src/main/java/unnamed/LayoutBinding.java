package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsanex.mtvpn.DataBinderMapperImpl;

/**
 * Base of the layouts' binding classes: holds the inflated root view. Kotlin reads it as
 * binding.root, except where a layout's own view has the id root (that field wins).
 */
public abstract class LayoutBinding {
    private final View root;

    protected LayoutBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    /** The same root under the name MessageViewHolder calls. */
    public View k() {
        return root;
    }

    /**
     * Inflates a layout and returns its binding, chosen by DataBinderMapperImpl from the root's
     * tag; null for a layout the mapper does not hold.
     */
    @SuppressWarnings("unchecked")
    public static <T extends LayoutBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return (T) new DataBinderMapperImpl().getDataBinder(null, root, layoutId);
    }
}
