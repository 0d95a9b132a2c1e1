package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/activity_select_lang_0: finds each view by id in the inflated root. */
public class ActivitySelectLangBindingImpl extends ActivitySelectLangBinding {
    public ActivitySelectLangBindingImpl(DataBindingComponent component, View root) {
        super(root,
                root.findViewById(R.id.headerIcon),
                root.findViewById(R.id.backButton),
                root.findViewById(R.id.languageList));
    }
}
