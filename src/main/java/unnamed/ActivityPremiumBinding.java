/*
 * Holds the premium screen's header, six feature rows, code entry controls and change-code texts
 * as public final fields set once from the constructor's arguments.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;

/** The views of layout activity_premium that the code uses; its Impl finds them by id. */
public abstract class ActivityPremiumBinding extends ViewDataBinding {
    public final LinearLayout header;
    public final TextView titleText;
    /**
     * Feature rows are numbered icon and text pairs from 1 to 6; each number has its own pair of
     * ids, so another row needs a new field pair here and in the Impl.
     */
    public final ImageView featureIcon1;
    public final TextView featureText1;
    public final ImageView featureIcon2;
    public final TextView featureText2;
    public final ImageView featureIcon3;
    public final TextView featureText3;
    public final ImageView featureIcon4;
    public final TextView featureText4;
    public final ImageView featureIcon5;
    public final TextView featureText5;
    public final ImageView featureIcon6;
    public final TextView featureText6;
    public final ImageView codeIcon;
    /**
     * The one input on this binding; errorText, submitButton and the two change-code texts follow
     * it.
     */
    public final EditText codeInput;
    public final TextView errorText;
    public final Button submitButton;
    public final TextView changeCodeLabel;
    public final TextView changeCodeLink;

    /**
     * Twenty views follow rootView in field order, and many neighbours share ImageView or
     * TextView, so a swapped pair of arguments compiles yet binds the wrong views.
     */
    protected ActivityPremiumBinding(View rootView, LinearLayout header, TextView titleText, ImageView featureIcon1,
            TextView featureText1, ImageView featureIcon2, TextView featureText2,
            ImageView featureIcon3, TextView featureText3, ImageView featureIcon4,
            TextView featureText4, ImageView featureIcon5, TextView featureText5,
            ImageView featureIcon6, TextView featureText6, ImageView codeIcon,
            EditText codeInput, TextView errorText, Button submitButton,
            TextView changeCodeLabel, TextView changeCodeLink) {
        super(rootView);
        // Stored as given, without checks, so a view the Impl could not find stays null.
        this.header = header;
        this.titleText = titleText;
        this.featureIcon1 = featureIcon1;
        this.featureText1 = featureText1;
        this.featureIcon2 = featureIcon2;
        this.featureText2 = featureText2;
        this.featureIcon3 = featureIcon3;
        this.featureText3 = featureText3;
        this.featureIcon4 = featureIcon4;
        this.featureText4 = featureText4;
        this.featureIcon5 = featureIcon5;
        this.featureText5 = featureText5;
        this.featureIcon6 = featureIcon6;
        this.featureText6 = featureText6;
        this.codeIcon = codeIcon;
        this.codeInput = codeInput;
        this.errorText = errorText;
        this.submitButton = submitButton;
        this.changeCodeLabel = changeCodeLabel;
        this.changeCodeLink = changeCodeLink;
    }
}
