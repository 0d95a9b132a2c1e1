package unnamed

import android.net.wifi.p2p.WifiP2pConfig

/** Starts the configuration of a Wi-Fi Direct group (API 29+). */
object WifiP2pConfigFactory {
    fun builder() = WifiP2pConfig.Builder()
}
