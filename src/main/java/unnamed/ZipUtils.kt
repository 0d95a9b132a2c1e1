package unnamed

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
}
