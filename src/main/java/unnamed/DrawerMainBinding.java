/*
 * Holds typed references to the views of the drawer_main layout, all set once in the constructor.
 * A layout-specific Impl subclass supplies them by looking each one up by id. inflate creates the
 * binding through DataBindingUtil and returns it as this abstract type.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

/** The views of layout drawer_main that the code uses; its Impl finds them by id. */
public abstract class DrawerMainBinding extends ViewDataBinding {
    /**
     * Each field holds whatever findViewById returned in the Impl, so a view missing from a layout
     * would be null here. Header section: the header container, its icon and the user type text.
     */
    public final LinearLayout headerContainer;
    public final ImageView headerIcon;
    public final TextView userTypeText;
    public final LinearLayout flowContainer;
    /**
     * Traffic section: the container, the user icon, and the used and limit texts.
     */
    public final ImageView userIcon;
    public final TextView usedFlowText;
    public final TextView flowLimitText;
    /**
     * Expiry section: the container, the remaining days text, the expiry days text and the message
     * text.
     */
    public final LinearLayout expireContainer;
    public final TextView remainingDaysText;
    public final TextView expireDaysText;
    public final TextView messageText;
    /**
     * Settings entries, each a clickable row paired with its icon.
     */
    public final ImageView settingsIcon;
    public final LinearLayout blockAdsItem;
    public final ImageView blockAdsIcon;
    public final LinearLayout darkThemeItem;
    public final ImageView darkThemeIcon;
    public final LinearLayout appListItem;
    public final ImageView appListIcon;
    public final LinearLayout languageItem;
    public final ImageView languageIcon;
    /**
     * Sharing entries: proxy sharing and Wi-Fi sharing rows with their icons.
     */
    public final ImageView shareIcon;
    public final LinearLayout proxySharingItem;
    public final ImageView proxySharingIcon;
    public final LinearLayout wifiSharingItem;
    public final ImageView wifiSharingIcon;
    /**
     * Info area: the about row, its icon and the version text.
     */
    public final ImageView infoIcon;
    public final LinearLayout aboutItem;
    public final ImageView aboutIcon;
    public final TextView versionText;

    /**
     * The Impl passes its lookups by position. Adding a view therefore needs a parameter here and
     * an argument in the same place there. Many parameters share a type, so swapping two
     * ImageViews or two LinearLayouts still compiles but binds the wrong views.
     */
    protected DrawerMainBinding(View rootView, LinearLayout headerContainer, ImageView headerIcon,
            TextView userTypeText, LinearLayout flowContainer, ImageView userIcon,
            TextView usedFlowText, TextView flowLimitText, LinearLayout expireContainer,
            TextView remainingDaysText, TextView expireDaysText, TextView messageText,
            ImageView settingsIcon, LinearLayout blockAdsItem, ImageView blockAdsIcon,
            LinearLayout darkThemeItem, ImageView darkThemeIcon, LinearLayout appListItem,
            ImageView appListIcon, LinearLayout languageItem, ImageView languageIcon,
            ImageView shareIcon, LinearLayout proxySharingItem, ImageView proxySharingIcon,
            LinearLayout wifiSharingItem, ImageView wifiSharingIcon, ImageView infoIcon,
            LinearLayout aboutItem, ImageView aboutIcon, TextView versionText) {
        // ViewDataBinding keeps the root, which getRoot returns later.
        super(rootView);
        this.headerContainer = headerContainer;
        this.headerIcon = headerIcon;
        this.userTypeText = userTypeText;
        this.flowContainer = flowContainer;
        this.userIcon = userIcon;
        this.usedFlowText = usedFlowText;
        this.flowLimitText = flowLimitText;
        this.expireContainer = expireContainer;
        this.remainingDaysText = remainingDaysText;
        this.expireDaysText = expireDaysText;
        this.messageText = messageText;
        this.settingsIcon = settingsIcon;
        this.blockAdsItem = blockAdsItem;
        this.blockAdsIcon = blockAdsIcon;
        this.darkThemeItem = darkThemeItem;
        this.darkThemeIcon = darkThemeIcon;
        this.appListItem = appListItem;
        this.appListIcon = appListIcon;
        this.languageItem = languageItem;
        this.languageIcon = languageIcon;
        this.shareIcon = shareIcon;
        this.proxySharingItem = proxySharingItem;
        this.proxySharingIcon = proxySharingIcon;
        this.wifiSharingItem = wifiSharingItem;
        this.wifiSharingIcon = wifiSharingIcon;
        this.infoIcon = infoIcon;
        this.aboutItem = aboutItem;
        this.aboutIcon = aboutIcon;
        this.versionText = versionText;
    }

    /**
     * With attachToParent false, parent only supplies layout params, and the caller adds the
     * returned root itself.
     */
    public static DrawerMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.drawer_main, parent, attachToParent);
    }
}
