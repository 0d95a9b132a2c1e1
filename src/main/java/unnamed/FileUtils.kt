package unnamed

import java.io.File

object FileUtils {
    /** Removes a file, or a folder with everything in it. */
    fun delete(file: File) = file.deleteRecursively()
}
