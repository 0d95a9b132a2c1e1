package unnamed

import android.content.pm.ApplicationInfo
import androidx.recyclerview.widget.DiffUtil
import com.alsanex.mtvpn.models.Country

/**
 * A row of a pick list and whether it is picked: a language's country on the language screen, an
 * installed app on the per-app screen. [info] holds the Country or the ApplicationInfo.
 */
data class AppEntry(val selected: Boolean, val info: Any) {
    constructor(country: Country, selected: Boolean) : this(selected, country)

    val country: Country get() = info as Country
    val appInfo: ApplicationInfo get() = info as ApplicationInfo

    companion object {
        /** Same row when it shows the same country or app; same content when picked alike too. */
        val DIFF = object : DiffUtil.ItemCallback<AppEntry>() {
            override fun areItemsTheSame(old: AppEntry, new: AppEntry) = old.info == new.info
            override fun areContentsTheSame(old: AppEntry, new: AppEntry) = old == new
        }
    }
}
