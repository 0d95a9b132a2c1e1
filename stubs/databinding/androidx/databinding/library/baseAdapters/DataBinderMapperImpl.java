// Stand-in: the data-binding runtime that holds this class is served by no registry. The app's
// DataBinderMapperImpl names it as its one dependency; this one holds no layouts.
package androidx.databinding.library.baseAdapters;

import android.view.View;

import java.util.Collections;
import java.util.List;

import unnamed.BinderMapper;
import unnamed.BindingComponent;
import unnamed.LayoutBinding;

public class DataBinderMapperImpl extends BinderMapper {
    @Override
    public List<BinderMapper> collectDependencies() {
        return Collections.emptyList();
    }

    @Override
    public LayoutBinding getDataBinder(BindingComponent component, View view, int layoutId) {
        return null;
    }

    @Override
    public LayoutBinding getDataBinder(BindingComponent component, View[] views, int layoutId) {
        return null;
    }
}
