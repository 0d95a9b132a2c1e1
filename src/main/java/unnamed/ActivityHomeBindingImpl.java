/*
 * Builds the home-screen binding by looking up each of its 39 views by id in the given root and
 * passing the results on in field order.
 */
package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/activity_home_0: finds each view by id in the inflated root. */
public class ActivityHomeBindingImpl extends ActivityHomeBinding {
    /**
     * findViewById searches root itself and its descendants as they are at this moment, so a view
     * added to the tree after construction is never bound.
     */
    public ActivityHomeBindingImpl(DataBindingComponent component, View root) {
        // findViewById is generic, so each result is cast to the type of the matching parameter: a
        // view of another class under that id throws ClassCastException here, while an absent id
        // passes null. Arguments match by position only, so their order must stay that of
        // ActivityHomeBinding's parameters.
        super(root,
                root.findViewById(R.id.drawerLayout),
                root.findViewById(R.id.mainNavView),
                root.findViewById(R.id.gradientBackground),
                root.findViewById(R.id.glowBackground),
                root.findViewById(R.id.imgGlow),
                root.findViewById(R.id.pulseBg),
                root.findViewById(R.id.imgWaves),
                root.findViewById(R.id.connectButton),
                root.findViewById(R.id.connectButtonInner),
                root.findViewById(R.id.imgConnectRing),
                root.findViewById(R.id.imgConnect),
                root.findViewById(R.id.connectedIndicator),
                root.findViewById(R.id.loadingView),
                root.findViewById(R.id.progressBar),
                root.findViewById(R.id.txtStatus),
                root.findViewById(R.id.txtConnectTap),
                root.findViewById(R.id.cancelButton),
                root.findViewById(R.id.imgCancel),
                root.findViewById(R.id.serverCard),
                root.findViewById(R.id.imgFlag),
                root.findViewById(R.id.txtSelectedServerName),
                root.findViewById(R.id.txtSelectedServerLabel),
                root.findViewById(R.id.layoutConnectionInfo),
                root.findViewById(R.id.txtServerName),
                root.findViewById(R.id.imgServerLabel),
                root.findViewById(R.id.txtServerLabel),
                root.findViewById(R.id.imgIp),
                root.findViewById(R.id.txtIp),
                root.findViewById(R.id.txtPing),
                root.findViewById(R.id.premiumCard),
                root.findViewById(R.id.imgPremium),
                root.findViewById(R.id.txtPremium),
                root.findViewById(R.id.menuCard),
                root.findViewById(R.id.imgMenu),
                root.findViewById(R.id.txtMenu),
                root.findViewById(R.id.messagesCard),
                root.findViewById(R.id.imgMessages),
                root.findViewById(R.id.txtMessages),
                root.findViewById(R.id.messagesBadge));
    }
}
