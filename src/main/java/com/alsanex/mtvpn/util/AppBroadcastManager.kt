/*
 * Wraps one in-app broadcast channel that uses a single action and carries a string in the
 * "message" extra. Receivers from getBroadcastReceiver forward only non-null messages.
 * registerReceiver registers them as not exported, and sendBroadcast targets only this package.
 */
package com.alsanex.mtvpn.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat

object AppBroadcastManager {

    fun getBroadcastReceiver(onReceive: (String) -> Unit): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // A null intent, or one without a string "message" extra, is dropped without
                // calling the callback.
                intent?.getStringExtra("message")?.let {
                    onReceive.invoke(it)
                }
            }
        }
    }

    fun getIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            // This action must match the one set in sendBroadcast, or no messages arrive.
            addAction("com.alsanex.mtvpn_MAIN_BROADCAST")
        }
    }

    fun registerReceiver(context: Context, receiver: BroadcastReceiver) {
        // On API 33 and above the platform flag is passed directly. Older versions go through
        // ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                receiver,
                getIntentFilter(),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            ContextCompat.registerReceiver(
                context,
                receiver,
                getIntentFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    fun unregisterReceiver(context: Context, receiver: BroadcastReceiver) {
        // Any exception is swallowed, so unregistering a receiver that was never registered, or
        // was already removed, fails silently.
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
    }

    fun sendBroadcast(context: Context, message: String) {
        val intent = Intent()
        intent.action = "com.alsanex.mtvpn_MAIN_BROADCAST"
        // Restricting the intent to this package keeps delivery to this app's own receivers.
        intent.setPackage(context.packageName)
        intent.putExtra("message", message)
        context.sendBroadcast(intent)
    }
}
