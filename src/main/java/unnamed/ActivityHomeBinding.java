/*
 * Keeps 39 views of the home screen as public final fields, each set once from what the subclass
 * passes; the root view goes to ViewDataBinding, which returns it from getRoot().
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

/** The views of layout activity_home that the code uses; its Impl finds them by id. */
public abstract class ActivityHomeBinding extends ViewDataBinding {
    /**
     * The declared class of each field is the class the view under that id must have, because the
     * Impl's findViewById result is cast to it.
     */
    public final DrawerLayout drawerLayout;
    public final FrameLayout mainNavView;
    /**
     * gradientBackground, glowBackground and pulseBg are typed as plain View, so any view class
     * under those ids fits.
     */
    public final View gradientBackground;
    public final View glowBackground;
    public final ImageView imgGlow;
    public final View pulseBg;
    public final ImageView imgWaves;
    /**
     * connectButton and connectButtonInner share a type, as do loadingView and progressBar, so
     * only their ids and their place in the constructor keep them apart.
     */
    public final CardView connectButton;
    public final CardView connectButtonInner;
    public final ImageView imgConnectRing;
    public final ImageView imgConnect;
    public final View connectedIndicator;
    public final ProgressBar loadingView;
    public final ProgressBar progressBar;
    public final TextView txtStatus;
    public final TextView txtConnectTap;
    public final CardView cancelButton;
    public final ImageView imgCancel;
    /**
     * From serverCard to txtPing many neighbouring fields share TextView or ImageView, so two
     * swapped arguments in the constructor still compile but bind the wrong views.
     */
    public final CardView serverCard;
    public final ImageView imgFlag;
    public final TextView txtSelectedServerName;
    public final TextView txtSelectedServerLabel;
    public final LinearLayout layoutConnectionInfo;
    public final TextView txtServerName;
    public final ImageView imgServerLabel;
    public final TextView txtServerLabel;
    public final ImageView imgIp;
    public final TextView txtIp;
    public final TextView txtPing;
    /**
     * premiumCard, menuCard and messagesCard each come with an ImageView and a TextView, always
     * card then image then text; messagesBadge is a plain View.
     */
    public final CardView premiumCard;
    public final ImageView imgPremium;
    public final TextView txtPremium;
    public final CardView menuCard;
    public final ImageView imgMenu;
    public final TextView txtMenu;
    public final CardView messagesCard;
    public final ImageView imgMessages;
    public final TextView txtMessages;
    public final View messagesBadge;

    /**
     * Protected, so only a subclass builds the binding; parameters follow the field order, and the
     * Impl passes its lookups in that same order by position alone.
     */
    protected ActivityHomeBinding(View rootView, DrawerLayout drawerLayout, FrameLayout mainNavView,
            View gradientBackground, View glowBackground, ImageView imgGlow, View pulseBg,
            ImageView imgWaves, CardView connectButton, CardView connectButtonInner,
            ImageView imgConnectRing, ImageView imgConnect, View connectedIndicator,
            ProgressBar loadingView, ProgressBar progressBar, TextView txtStatus,
            TextView txtConnectTap, CardView cancelButton, ImageView imgCancel,
            CardView serverCard, ImageView imgFlag, TextView txtSelectedServerName,
            TextView txtSelectedServerLabel, LinearLayout layoutConnectionInfo,
            TextView txtServerName, ImageView imgServerLabel, TextView txtServerLabel,
            ImageView imgIp, TextView txtIp, TextView txtPing, CardView premiumCard,
            ImageView imgPremium, TextView txtPremium, CardView menuCard, ImageView imgMenu,
            TextView txtMenu, CardView messagesCard, ImageView imgMessages,
            TextView txtMessages, View messagesBadge) {
        // The root reaches ViewDataBinding before any field is set, as Java requires the super
        // call first.
        super(rootView);
        // Each value is stored as given, with no null check: an id missing from the inflated
        // layout leaves its field null.
        this.drawerLayout = drawerLayout;
        this.mainNavView = mainNavView;
        this.gradientBackground = gradientBackground;
        this.glowBackground = glowBackground;
        this.imgGlow = imgGlow;
        this.pulseBg = pulseBg;
        this.imgWaves = imgWaves;
        this.connectButton = connectButton;
        this.connectButtonInner = connectButtonInner;
        this.imgConnectRing = imgConnectRing;
        this.imgConnect = imgConnect;
        this.connectedIndicator = connectedIndicator;
        this.loadingView = loadingView;
        this.progressBar = progressBar;
        this.txtStatus = txtStatus;
        this.txtConnectTap = txtConnectTap;
        this.cancelButton = cancelButton;
        this.imgCancel = imgCancel;
        this.serverCard = serverCard;
        this.imgFlag = imgFlag;
        this.txtSelectedServerName = txtSelectedServerName;
        this.txtSelectedServerLabel = txtSelectedServerLabel;
        this.layoutConnectionInfo = layoutConnectionInfo;
        this.txtServerName = txtServerName;
        this.imgServerLabel = imgServerLabel;
        this.txtServerLabel = txtServerLabel;
        this.imgIp = imgIp;
        this.txtIp = txtIp;
        this.txtPing = txtPing;
        this.premiumCard = premiumCard;
        this.imgPremium = imgPremium;
        this.txtPremium = txtPremium;
        this.menuCard = menuCard;
        this.imgMenu = imgMenu;
        this.txtMenu = txtMenu;
        this.messagesCard = messagesCard;
        this.imgMessages = imgMessages;
        this.txtMessages = txtMessages;
        this.messagesBadge = messagesBadge;
    }
}
