// Stand-in: the data-binding runtime that holds this class is served by no registry.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsanex.mtvpn.DataBinderMapperImpl;

public class DataBindingUtil {
    /**
     * Inflates a layout and returns its binding, chosen by the app's DataBinderMapperImpl from the
     * root's tag; null for a layout the mapper does not hold.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return (T) new DataBinderMapperImpl().getDataBinder(null, root, layoutId);
    }
}
