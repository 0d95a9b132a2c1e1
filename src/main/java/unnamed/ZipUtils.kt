package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

object ZipUtils {
    /**
     * Writes the file the zip archive carries to [target]: an asset ships zipped as one file.
     */
    fun unzip(zipFile: File, target: File) {
        ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null && entry.isDirectory) entry = zip.nextEntry
            if (entry == null) throw IOException("No file in ${zipFile.name}")
            target.outputStream().use { zip.copyTo(it) }
        }
    }

    /**
     * Starts the app again from its launcher activity in a fresh task and closes the current one,
     * so every screen is created anew (in the stored language).
     */
    fun restart(activity: Activity) {
        val launcher = activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.component
        activity.startActivity(Intent.makeRestartActivityTask(launcher))
        activity.finishAffinity()
    }

    /** Whether a service of class [service] of this app is running. */
    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context, service: Class<*>): Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .getRunningServices(Int.MAX_VALUE).any { it.service.className == service.name }

    /** Whether the system's own night mode is on (the follow-system dark theme). */
    fun isSystemDarkMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
