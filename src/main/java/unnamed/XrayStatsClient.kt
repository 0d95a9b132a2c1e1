/*
 * Runs a bundled native executable with an api statsquery command against the given address,
 * parses its JSON output, and reports the summed counter values through a callback on the main
 * thread. collectStats starts a coroutine on the IO dispatcher, which calls queryStats, which in
 * turn gets the process output as text from runProcess. The callback receives null when no stats
 * list could be read, 0 when the list is empty, and otherwise the sum of the values.
 */
package unnamed

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.alsanex.mtvpn.models.XrayApiStatsQueryResponse
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class XrayStatsClient(private val address: String, context: Context) {

    private val tag: String = "XrayApi"
    private val xrayPath = "${context.applicationInfo.nativeLibraryDir}/libxtls.so"
    private val filesDir: File = context.filesDir

    fun collectStats(onDataReady: (Long?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val response = queryStats()

            if (response?.stat == null) {
                withContext(Dispatchers.Main) {
                    onDataReady(null)
                }
                return@launch
            }

            // An empty list counts as a successful query with zero use, unlike the null case
            // above.
            if (response.stat.isEmpty()) {
                withContext(Dispatchers.Main) {
                    onDataReady(0L)
                }
                return@launch
            }

            // Null values are skipped, so stats of 100, null and 50 give 150.
            var totalUse: Long = 0

            for (stat in response.stat) {
                if (stat.value == null)
                    continue
                totalUse += stat.value
            }
            withContext(Dispatchers.Main) {
                onDataReady(totalUse)
            }
        }
    }

    private suspend fun runProcess(args: Array<String>): String {
        val commandList = mutableListOf(
            xrayPath
        )
        commandList.addAll(args)
        
        val builder = ProcessBuilder(commandList)
        // Error output is merged into the same text that queryStats hands to the JSON parser.
        builder.redirectErrorStream(true)
        
        return withContext(Dispatchers.IO) {
            val process = builder
                .directory(filesDir)
                .start()

            val reader = BufferedReader(InputStreamReader(process.inputStream))

            var line = ""
            var output = ""

            try{
                // line is updated only for non-null reads, and the loop ends at end of stream;
                // each line is stored with a trailing newline.
                while (reader.readLine().also {
                        if (it != null) {
                            line = it
                        }
                    } != null) {
                    output += "$line\n"
                }
            }catch (e: Exception) {
                // A read failure keeps whatever output was collected so far
            }finally {
                reader.close()
                // Closing the reader first and then waiting lets the process finish before its
                // output is returned; the exit code is not checked.
                process.waitFor()
            }
            output
        }
    }

    private suspend fun queryStats(): XrayApiStatsQueryResponse? {
        val args = arrayOf("api", "statsquery", "-s", address)
        // A binary that cannot start gives no output, which fails the parse below.
        val processResult = try { runProcess(args) } catch (e: IOException) { "" }
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(XrayApiStatsQueryResponse::class.java)
        return try {
            // Any parse exception becomes null, which collectStats reports as a failed query.
            adapter.fromJson(processResult)
        }catch (e: Exception) {
           null
        }
    }
}
