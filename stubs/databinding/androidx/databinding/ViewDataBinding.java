// Stand-in: the data-binding runtime that holds this class is served by no registry. Base of the
// layouts' binding classes, with the members the app uses.
package androidx.databinding;

import android.view.View;

/**
 * Holds the inflated root view. Kotlin reads it as binding.root, except where a layout's own view
 * has the id root (that field wins).
 */
public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
