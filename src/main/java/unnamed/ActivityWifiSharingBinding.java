/*
 * Gives the Wi-Fi sharing screen typed, final handles to thirteen views: header icon and texts,
 * the SSID prefix with its input, the password input, two port inputs, the gateway IP text, the
 * share card with its button text, and a help link. ActivityWifiSharingBindingImpl and its sw400dp
 * subclass fill them from findViewById on the inflated root.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

/** The views of layout activity_wifi_sharing that the code uses; its Impl finds them by id. */
public abstract class ActivityWifiSharingBinding extends ViewDataBinding {
    public final ImageView headerIcon;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView labelText;
    public final TextView ssidPrefixText;
    public final EditText ssidInput;
    public final EditText passwordInput;
    public final EditText portA;
    public final EditText portB;
    public final TextView gatewayIp;
    public final CardView shareCard;
    public final TextView shareButtonText;
    public final TextView helpLink;

    /**
     * Parameters bind by position; seven TextViews and four EditTexts share types, so only the
     * Impl's argument order keeps portA, portB and the other inputs on the right views.
     */
    protected ActivityWifiSharingBinding(View rootView, ImageView headerIcon, TextView titleText, TextView subtitleText,
            TextView labelText, TextView ssidPrefixText, EditText ssidInput,
            EditText passwordInput, EditText portA, EditText portB, TextView gatewayIp,
            CardView shareCard, TextView shareButtonText, TextView helpLink) {
        super(rootView);
        this.headerIcon = headerIcon;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.labelText = labelText;
        this.ssidPrefixText = ssidPrefixText;
        this.ssidInput = ssidInput;
        this.passwordInput = passwordInput;
        this.portA = portA;
        this.portB = portB;
        this.gatewayIp = gatewayIp;
        this.shareCard = shareCard;
        this.shareButtonText = shareButtonText;
        this.helpLink = helpLink;
    }
}
