package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo

/** The apps installed on the device, for the per-app rules. */
class InstalledAppLoader(private val context: Context) {
    val packageManager get() = context.packageManager

    /** Installed apps (system apps only with [includeSystem]), each marked when the store's per-app list names it. */
    fun load(store: FileSettingsStore, includeSystem: Boolean): List<AppEntry> {
        val selected = store.perAppList
        return packageManager.getInstalledApplications(0)
            .filter { includeSystem || it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
            .map { AppEntry(selected.contains(it.packageName), it) }
    }

    /** The apps the user can pick on the per-app screen: the installed apps that are not system apps. */
    fun loadApps(store: FileSettingsStore) = load(store, false)
}
