package unnamed

import android.content.Context
import java.util.UUID

/**
 * The default name of the shared Wi-Fi Direct network, after its "DIRECT-<APPNAME>-" prefix: this
 * device's name in letters and digits, short enough to keep the whole name within 32 bytes.
 */
class SsidGenerator(private val context: Context) {
    fun generate(): String = DeviceInfo(context).deviceName.filter { it.isLetterOrDigit() }.take(10)

    /** The default passphrase of the network: random, of 12 characters, so it is not guessable. */
    fun passphrase(): String = UUID.randomUUID().toString().replace("-", "").take(12)
}
