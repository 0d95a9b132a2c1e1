package unnamed;

import android.view.View;

import java.util.List;

/** Maps a layout id and its inflated views to the layout's binding class. */
public abstract class BinderMapper {
    /** Other mappers this one relies on. */
    public abstract List<BinderMapper> collectDependencies();

    public abstract LayoutBinding getDataBinder(BindingComponent component, View view, int layoutId);

    public abstract LayoutBinding getDataBinder(BindingComponent component, View[] views, int layoutId);
}
