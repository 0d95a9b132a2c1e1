package unnamed

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.models.MTResponseBody
import com.alsanex.mtvpn.models.XrayConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class XrayProcess(
    context: Context,
    private val networkRepository: NetworkRepository,
    private val gatewayDestination: String,
    randomPorts: List<Int>
): CoreProcess(
    "XTLS",
    "libxtls.so",
    context,
    randomPorts
) {
    private var localPort = 0
    /**
     * Does nothing until execute replaces it.
     */
    private var completion: ProcessRunner = { _: String, _: Map<String, String>, _: List<Int>, _: String? -> }
    private val outputBuffer = MutableLiveData<MTResponseBody<*>?>()
    private val lineHandler = LineHandler({ line -> runInBackground(line) })

    override fun execute(args: String, port: Int, onComplete: ProcessRunner) {
        super.execute(args, port, onComplete)
        log("started")
        environment["XRAY_LOCATION_ASSET"] = this.context.filesDir.absolutePath

        localPort = port
        completion = onComplete

        outputBuffer.addLineHandler(lineHandler)

        // if starts with "file://" fetch the config from the gateway
        if (args.indexOf("file://") == 0) {
            val url = args.substring(7)
            CoroutineScope(Dispatchers.IO).launch {
                networkRepository
                    .fetchResponseBody("$gatewayDestination?$url", outputBuffer)
            }
        } else {
            // if starts with "link://" assume a link is passed as key
            if (args.indexOf("link://") == 0) {
                val url = args.substring(7)
                val config = XrayConfig().parse(url, port)
                // The drawer's block ads, as it stands when the connection starts.
                if (FileSettingsStore(context).isBlockAds()) config.blockAds()
                Log.d(tag, "$url\nGenerated: ${config.toJson()}")
                runCommand(config.toJson())
            }
            else {
                // if starts with "raw://" the config is passed as is
                if (args.indexOf("raw://") == 0) {
                    val url = args.substring(6)
                    runCommand(url)
                }
                else {
                    runCommand(buildCommand(args, port))
                }
            }
        }
    }

    private fun runInBackground(it: String?) {
        CoroutineScope(Dispatchers.Default).launch {
            it?.let { config ->
                this@XrayProcess.runCommand(buildCommand(config, localPort))
            }
        }
    }

    /**
     * The command reads its config from stdin, so the config goes as the last callback argument
     * rather than on the command line.
     */
    private fun runCommand(config: String) {
        completion(
            "$executablePath run -c stdin:",
            environment,
            randomPorts,
            config
        )
    }
}
