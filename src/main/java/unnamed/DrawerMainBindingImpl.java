/*
 * Builds the drawer binding. It looks up each view id in the inflated root and passes the results
 * to DrawerMainBinding's constructor in that constructor's parameter order. The component argument
 * is not used. The sw400dp subclass reuses this constructor as it is, which holds only while both
 * layouts keep the same ids.
 */
package unnamed;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/** Binds layout/drawer_main_0: finds each view by id in the inflated root. */
public class DrawerMainBindingImpl extends DrawerMainBinding {
    public DrawerMainBindingImpl(DataBindingComponent component, View root) {
        // The ids are looked up once here, so the binding always refers to the views of this one
        // inflated root.
        super(root,
                root.findViewById(R.id.headerContainer),
                root.findViewById(R.id.headerIcon),
                root.findViewById(R.id.userTypeText),
                root.findViewById(R.id.flowContainer),
                root.findViewById(R.id.userIcon),
                root.findViewById(R.id.usedFlowText),
                root.findViewById(R.id.flowLimitText),
                root.findViewById(R.id.expireContainer),
                root.findViewById(R.id.remainingDaysText),
                root.findViewById(R.id.expireDaysText),
                root.findViewById(R.id.messageText),
                root.findViewById(R.id.settingsIcon),
                root.findViewById(R.id.blockAdsItem),
                root.findViewById(R.id.blockAdsIcon),
                root.findViewById(R.id.darkThemeItem),
                root.findViewById(R.id.darkThemeIcon),
                root.findViewById(R.id.appListItem),
                root.findViewById(R.id.appListIcon),
                root.findViewById(R.id.languageItem),
                root.findViewById(R.id.languageIcon),
                root.findViewById(R.id.shareIcon),
                root.findViewById(R.id.proxySharingItem),
                root.findViewById(R.id.proxySharingIcon),
                root.findViewById(R.id.wifiSharingItem),
                root.findViewById(R.id.wifiSharingIcon),
                root.findViewById(R.id.infoIcon),
                root.findViewById(R.id.aboutItem),
                root.findViewById(R.id.aboutIcon),
                root.findViewById(R.id.versionText));
    }
}
