package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout-sw400dp/drawer_main_0, which has the same ids as layout/drawer_main_0. */
public class DrawerMainBindingSw400dpImpl extends DrawerMainBindingImpl {
    public DrawerMainBindingSw400dpImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
