package unnamed

import android.content.Context
import android.content.Intent
import com.alsanex.mtvpn.broadcasts.receivers.TunReceiver

/** Sends each VPN state report to TunReceiver as its action: report-connected as `action:connected`. */
object StatusBroadcaster {
    fun send(context: Context, report: String) =
        context.sendBroadcast(Intent(context, TunReceiver::class.java).setAction("action:" + report.removePrefix("report-")))
}
