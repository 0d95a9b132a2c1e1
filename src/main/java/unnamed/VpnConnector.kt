package unnamed

import android.content.Context
import android.content.Intent
import com.alsanex.mtvpn.service.VPNService
import com.alsanex.mtvpn.util.AppBroadcastManager

/** Starts and stops VPNService for a screen, and asks it for its state. */
class VpnConnector(private val context: Context) {
    fun connect() {
        context.startService(Intent(context, VPNService::class.java).setAction("action-connect"))
    }

    /** Reaches a running VPNService through its in-app broadcast; with none running it does nothing. */
    fun disconnect() = AppBroadcastManager.sendBroadcast(context, "action-disconnect")

    fun refresh() = VpnStatus.refresh(context)
}

object VpnStatus {
    /** Asks a running VPNService to report its state again (to the screens and vpn_connected.dat). */
    fun refresh(context: Context) = AppBroadcastManager.sendBroadcast(context, "action-status")

    /** Whether the VPN's last report was connected. */
    fun isActive(context: Context) = FileSettingsStore(context).isVpnConnected()
}
