// Stand-in: the data-binding runtime that holds this class is served by no registry.
package androidx.databinding;

import android.view.View;

import java.util.List;

/** Maps a layout id and its inflated views to the layout's binding class. */
public abstract class DataBinderMapper {
    /** Other mappers this one relies on. */
    public abstract List<DataBinderMapper> collectDependencies();

    public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId);
}
