package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout-sw400dp/activity_select_lang_0, which has the same ids as layout/activity_select_lang_0. */
public class ActivitySelectLangBindingSw400dpImpl extends ActivitySelectLangBindingImpl {
    public ActivitySelectLangBindingSw400dpImpl(DataBindingComponent component, View root) {
        super(component, root);
    }
}
