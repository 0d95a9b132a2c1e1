/*
 * Inflates the drawer layout into parent and keeps it in step with the user state and stored
 * settings. Property initializers run before init, so fileStore and binding exist when the user
 * observer is registered and setupListeners runs. Each non-null user from sharedViewModel goes
 * through bindUser, which fills in account type, traffic, expiry and any message, and tints
 * containers with the danger colour. Menu items open activities. Two toggles write block-ads and
 * dark-theme choices to fileStore and retint their icons. applyColors repaints the header and
 * icons from the shared theme colours.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.models.User
import com.alsanex.mtvpn.ui.about.AboutActivity
import com.alsanex.mtvpn.ui.app_list.AppListActivity
import com.alsanex.mtvpn.ui.net_share.proxy.ProxySharingActivity
import com.alsanex.mtvpn.ui.net_share.wifi.WifiSharingActivity
import com.alsanex.mtvpn.ui.select_lang.SelectLangActivity
import java.util.Locale

class SettingsPanel(
    val parent: ViewGroup,
    val lifecycleOwner: LifecycleOwner,
    val preferences: Preferences,
    val sharedViewModel: AppStateHolder
) {
    val fileStore = FileSettingsStore(parent.context)
    /**
     * The third argument attaches the inflated drawer to parent straight away.
     */
    val binding: DrawerMainBinding = DrawerMainBinding.inflate(LayoutInflater.from(parent.context), parent, true)

    init {
        // The observer is bound to lifecycleOwner, and a null user leaves the previously bound
        // values on screen.
        sharedViewModel.user.observe(lifecycleOwner) { user ->
            user?.let { bindUser(it) }
        }
        setupListeners()
    }

    fun setupListeners() {
        binding.proxySharingItem.setOnClickListener { openProxySharing(it) }
        binding.wifiSharingItem.setOnClickListener { openWifiSharing(it) }
        binding.appListItem.setOnClickListener { openAppList(it) }
        binding.languageItem.setOnClickListener { openLanguage(it) }
        binding.aboutItem.setOnClickListener { openAbout(it) }
        binding.blockAdsItem.setOnClickListener { toggleBlockAds(it) }
        binding.darkThemeItem.setOnClickListener { toggleDarkTheme(it) }

        // Load current state
        if (fileStore.isBlockAds) {
            // An enabled toggle is tinted with the primary colour and a disabled one with
            // R.color.disabled. The toggle handlers and applyColors use the same rule.
            binding.blockAdsIcon.setColorFilter(sharedViewModel.themeColors.primary)
        } else {
            binding.blockAdsIcon.setColorFilter(ContextCompat.getColor(binding.root.context, R.color.disabled))
        }

        if (isNightMode()) {
            binding.darkThemeIcon.setColorFilter(sharedViewModel.themeColors.primary)
        } else {
            binding.darkThemeIcon.setColorFilter(ContextCompat.getColor(binding.root.context, R.color.disabled))
        }

        binding.versionText.text = "4.26.10 - 25"
    }

    fun bindUser(user: User) {
        val context: Context = parent.context

        // The order decides ties: the "freemium" code wins over any level, and level 2 is checked
        // before level 1. Every other user is shown as standard.
        binding.userTypeText.text = when {
            user.code == "freemium" -> binding.root.context.getString(R.string.freemium_user)
            user.level == 2 -> binding.root.context.getString(R.string.tester_user)
            user.level == 1 -> binding.root.context.getString(R.string.premium_user)
            else -> binding.root.context.getString(R.string.standard_user)
        }

        val flowLimit = user.flow
        val flowUsedBytes = user.usedFlow ?: 0

        // usedFlow is divided by 1024 and shown with one decimal. For example, 1536 is shown as
        // "1.5".
        val flowGb = flowUsedBytes.toFloat() / 1024f
        binding.usedFlowText.text = String.format(Locale.ROOT, "%.1f", flowGb)
        // When flow is null, flowLimitText keeps whatever it showed before.
        if (flowLimit != null) {
            binding.flowLimitText.text = if (user.isUnlimitedFlow()) {
                context.getString(R.string.infinity)
            } else {
                context.getString(R.string.flow_gb, flowLimit.toString())
            }
        }

        val isFreemium = user.code == "freemium"
        val unlimited = user.isUnlimitedExpire() || isFreemium
        // Unlimited users get -1 and the Int.MAX_VALUE sentinel, so the danger check below never
        // applies to them. A negative expire is treated as 0 days.
        val expireDate = if (unlimited) -1 else (user.expire ?: 0).coerceAtLeast(0)
        val remainingDaysValue = if (unlimited) {
            Int.MAX_VALUE
        } else {
            remainingDays(expireDate, user.firstLogin)
        }

        if (unlimited) {
            binding.remainingDaysText.text = context.getString(R.string.infinity)
            binding.expireDaysText.text = context.getString(R.string.infinity)
        } else {
            binding.remainingDaysText.text = remainingDaysValue.toString()
            binding.expireDaysText.text = context.getString(R.string.days, expireDate)
        }

        // The expiry container turns red only for limited accounts with no whole day left.
        if (!unlimited && remainingDaysValue <= 0) {
            binding.expireContainer.setBackgroundColor(
                ContextCompat.getColor(
                    binding.root.context, R.color.danger_bg
                )
            )
        } else {
            binding.expireContainer.background = null
        } // remaining flow
        // Example: flow 10 and usedFlow 10240 gives 10 * 1024 <= 10240, so the traffic container
        // turns red.
        if (!user.isUnlimitedFlow() && ((user.flow ?: 0) * 1024) <= (user.usedFlow ?: 0)) {
            binding.flowContainer.setBackgroundColor(
                ContextCompat.getColor(
                    binding.root.context, R.color.danger_bg
                )
            )
        } else {
            binding.flowContainer.background = null
        }

        // The message appears only when active is anything but 1 (including null), the text is not
        // blank, and the text is not exactly "active.".
        if (user.active != 1 && user.message?.isNotBlank() == true && user.message != "active.") {
            binding.messageText.visibility = View.VISIBLE
            binding.messageText.setBackgroundColor(
                ContextCompat.getColor(
                    binding.root.context, R.color.danger_bg
                )
            )
            binding.messageText.text = user.message
        } else {
            binding.messageText.visibility = View.GONE
        }
    }

    // app list
    private fun openAppList(view: View) {
        val intent = Intent(parent.context, AppListActivity::class.java)
        parent.context.startActivity(intent)
    }

    // proxy sharing
    private fun openProxySharing(view: View) {
        val intent = Intent(parent.context, ProxySharingActivity::class.java)
        parent.context.startActivity(intent)
    }

    // wifi sharing
    private fun openWifiSharing(view: View) {
        // Wi-Fi sharing opens only on API 29 and up. Older systems get a toast instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val intent = Intent(parent.context, WifiSharingActivity::class.java)
            parent.context.startActivity(intent)
        } else {
            Toast.makeText(
                parent.context,
                parent.context.getString(R.string.this_feature_only_available_on_android_10),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // lang
    private fun openLanguage(view: View) {
        val intent = Intent(parent.context, SelectLangActivity::class.java)
        parent.context.startActivity(intent)
    }

    // about
    private fun openAbout(view: View) {
        val intent = Intent(parent.context, AboutActivity::class.java)
        parent.context.startActivity(intent)
    }

    // block ads
    private fun toggleBlockAds(view: View) {
        // The new state is derived from the stored flag, not from the icon tint.
        val isEnabled = fileStore.isBlockAds
        val newState = !isEnabled

        if (newState) {
            fileStore.setBlockAds(true)
            binding.blockAdsIcon.setColorFilter(
                sharedViewModel.themeColors.primary
            )
        } else {
            fileStore.setBlockAds(false)
            binding.blockAdsIcon.setColorFilter(
                ContextCompat.getColor(
                    binding.root.context, R.color.disabled
                )
            )
        }
    }

    private fun toggleDarkTheme(view: View) {
        // In follow-system mode this reflects the system setting. With a dark system, a tap
        // therefore saves an explicit MODE_NIGHT_NO rather than returning to following the system.
        val isEnabled = isNightMode()

        if (isEnabled) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            fileStore.saveDarkTheme(AppCompatDelegate.MODE_NIGHT_NO)
            binding.darkThemeIcon.setColorFilter(
                ContextCompat.getColor(
                    binding.root.context, R.color.disabled
                )
            )
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            fileStore.saveDarkTheme(AppCompatDelegate.MODE_NIGHT_YES)
            binding.darkThemeIcon.setColorFilter(
                sharedViewModel.themeColors.primary
            )
        }
    }

    fun remainingDays(days: Int, firstLogin: Long?): Int {
        // With no positive day count, 0 days remain. With no usable first login, the full count is
        // returned.
        if (days <= 0) return 0

        val start = normalizeTimestamp(firstLogin)
        if (start == null) return days

        // Times are in seconds. Example: days 30 with now 10.5 days after start leaves 19.5 days,
        // which floors to 19. The result is clamped to the range 0 to days.
        val end = start + days.toLong() * 86400L
        val now = System.currentTimeMillis() / 1000L
        val left = end - now
        if (left <= 0L) return 0

        return (left / 86400L).toInt()
            .coerceIn(0, days)
    }

    // Accepts seconds or milliseconds and returns seconds
    fun normalizeTimestamp(value: Long?): Long? {
        val raw = value ?: return null
        if (raw <= 0L) return null
        // Values above 10,000,000,000 are read as milliseconds. For example, 12_000_000_000
        // becomes 12_000_000.
        return if (raw > 10_000_000_000L) raw / 1000L else raw
    }

    fun isNightMode(): Boolean {
        val mode = fileStore.getDarkTheme()
        return when (mode) {
            AppCompatDelegate.MODE_NIGHT_NO -> false
            AppCompatDelegate.MODE_NIGHT_YES -> true
            // Modes that do not force a choice defer to ZipUtils.isSystemDarkMode. Unknown stored
            // values mean light.
            AppCompatDelegate.MODE_NIGHT_UNSPECIFIED,
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY -> ZipUtils.isSystemDarkMode(parent.context)
            else -> false
        }
    }

    fun applyColors() {

        val primaryColor = sharedViewModel.themeColors.primary
        val onPrimaryColor = sharedViewModel.themeColors.onPrimary
        // This requires the header background to be a GradientDrawable, whose fill is then
        // replaced with the primary colour.
        val drawable = binding.headerContainer.background as GradientDrawable
        drawable.setColor(primaryColor)

        binding.userTypeText.setTextColor(onPrimaryColor)
        binding.headerIcon.setColorFilter(onPrimaryColor)

        binding.infoIcon.setColorFilter(primaryColor)
        binding.languageIcon.setColorFilter(primaryColor)
        binding.proxySharingIcon.setColorFilter(primaryColor)
        binding.wifiSharingIcon.setColorFilter(primaryColor)
        binding.settingsIcon.setColorFilter(primaryColor)
        binding.aboutIcon.setColorFilter(primaryColor)
        binding.appListIcon.setColorFilter(primaryColor)
        binding.shareIcon.setColorFilter(primaryColor)
        binding.userIcon.setColorFilter(primaryColor)

        // Toggle icons are recoloured only when their option is on. Icons for options that are off
        // keep the disabled tint set earlier.
        if (fileStore.isBlockAds) {
            binding.blockAdsIcon.setColorFilter(primaryColor)
        }

        if (isNightMode()) {
            binding.darkThemeIcon.setColorFilter(primaryColor)
        }
    }
}
