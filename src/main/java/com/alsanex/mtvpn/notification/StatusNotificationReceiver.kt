/*
 * Routes system broadcasts to NotificationScheduler. The fire action shows one scheduled message
 * by its id, while boot and package replacement reschedule everything.
 */
package com.alsanex.mtvpn.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import unnamed.NotificationScheduler

class StatusNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            "com.alsanex.mtvpn.action.STATUS_NOTIFICATION_FIRE" -> {
                // A missing extra yields 0, which is passed on unchanged to fireNotification.
                val messageId = intent.getIntExtra("message_id", 0)
                NotificationScheduler.fireNotification(context, messageId)
            }
            // Boot and app replacement both hand off to scheduleAll; any other action is
            // ignored.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                NotificationScheduler.scheduleAll(context)
            }
        }
    }
}
