package unnamed

import android.app.Activity
import android.content.Intent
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
}
