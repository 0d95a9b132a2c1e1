package unnamed

import android.content.Context
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File

/**
 * Downloads one file over the app's HTTP client, on the caller's thread.
 */
class AssetDownloader(private val context: Context) : KoinComponent {

    private val client: OkHttpClient by inject()

    /**
     * Saves [url] to [file], reporting progress in percent while the size is known,
     * and calls [successCallback] once the whole body is on disk. A failure is logged and leaves
     * no file behind.
     */
    fun download(progressCallback: (Int) -> Unit, successCallback: () -> Unit, url: String, file: String) {
        val target = File(file)
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code} for $url")
                val body = response.body ?: throw IllegalStateException("No body for $url")
                val total = body.contentLength()
                body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            if (total > 0) progressCallback((done * 100 / total).toInt())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("AssetDownloader", "Download failed: $url", e)
            target.delete()
            return
        }
        successCallback()
    }
}
