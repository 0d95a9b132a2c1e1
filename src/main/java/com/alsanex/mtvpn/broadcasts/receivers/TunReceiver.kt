/*
 * Turns broadcast intents into callback calls: onReceive shows the intent's action string as a
 * short toast, then runs whichever of five replaceable callbacks matches that action exactly.
 */
package com.alsanex.mtvpn.broadcasts.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

typealias VoidCallback = () -> Unit

class TunReceiver : BroadcastReceiver() {

    // Each callback does nothing until a caller replaces it
    var connectedAction: VoidCallback = {}

    var disconnectedAction: VoidCallback = {}

    var connectingAction: VoidCallback = {}

    var disconnectAction: VoidCallback = {}

    var connectAction: VoidCallback = {}

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or null action becomes an empty string, which matches no branch, so only
        // the toast appears.
        val action = intent?.action ?: ""
        Toast.makeText(context, action, Toast.LENGTH_SHORT).show()
        // Matching is exact and case-sensitive, so any other action is toasted but runs no
        // callback.
        when (action) {
            "action:connecting" -> connectingAction()
            "action:connected" -> connectedAction()
            "action:disconnected" -> disconnectedAction()
            "action:connect" -> connectAction()
            "action:disconnect" -> disconnectAction()
        }
    }

    companion object
}
