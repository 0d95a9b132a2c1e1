/*
 * Builds the premium binding from the views found under the given root, one lookup per field.
 */
package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/activity_premium_0: finds each view by id in the inflated root. */
public class ActivityPremiumBindingImpl extends ActivityPremiumBinding {
    /**
     * root must already be the inflated premium layout; a lookup that finds nothing passes null
     * for that field.
     */
    public ActivityPremiumBindingImpl(DataBindingComponent component, View root) {
        // Each result is cast to its parameter's type, so a view of another class under that id
        // fails here with ClassCastException; arguments match by position, icon before text in
        // each feature pair.
        super(root,
                root.findViewById(R.id.header),
                root.findViewById(R.id.titleText),
                root.findViewById(R.id.featureIcon1),
                root.findViewById(R.id.featureText1),
                root.findViewById(R.id.featureIcon2),
                root.findViewById(R.id.featureText2),
                root.findViewById(R.id.featureIcon3),
                root.findViewById(R.id.featureText3),
                root.findViewById(R.id.featureIcon4),
                root.findViewById(R.id.featureText4),
                root.findViewById(R.id.featureIcon5),
                root.findViewById(R.id.featureText5),
                root.findViewById(R.id.featureIcon6),
                root.findViewById(R.id.featureText6),
                root.findViewById(R.id.codeIcon),
                root.findViewById(R.id.codeInput),
                root.findViewById(R.id.errorText),
                root.findViewById(R.id.submitButton),
                root.findViewById(R.id.changeCodeLabel),
                root.findViewById(R.id.changeCodeLink));
    }
}
