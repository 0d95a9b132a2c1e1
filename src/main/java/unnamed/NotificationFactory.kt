/*
 * Builds the app's two kinds of notification. One is an ongoing notification for a foreground
 * service, with a disconnect action when a stop intent is given. The other is a message
 * notification that is dismissed when tapped and opens the messages screen. Both use the tile icon
 * and immutable PendingIntents.
 */
package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

object NotificationFactory {

    /** A foreground service's notification; [stop], an intent to the service, is its disconnect action. */
    fun build(context: Context, channelId: String, stop: Intent? = null): Notification =
        NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_tile_connect)
            .setContentTitle(context.getString(R.string.app_name))
            .setOngoing(true)
            .apply {
                stop?.let {
                    // Request code 0 with FLAG_UPDATE_CURRENT means a later call with an equal
                    // intent reuses this PendingIntent and replaces its extras; the action has no
                    // icon (0).
                    val action = PendingIntent.getService(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    addAction(0, context.getString(R.string.disconnect), action)
                }
            }
            .build()

    /**
     * A message notification; tapping it opens the app on the messages screen (the launcher
     * answers the OPEN_MESSAGES action).
     */
    fun create(context: Context, channelId: String, title: String, body: String, notificationId: Int): Notification {
        // setPackage limits delivery to this app's own components.
        val open = Intent("com.alsanex.mtvpn.OPEN_MESSAGES")
            .setPackage(context.packageName)
            .putExtra("open_messages", true)
        // Using notificationId as the request code keeps one PendingIntent per notification;
        // intents that differ only in extras would otherwise match and overwrite each other.
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_tile_connect)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, notificationId, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
    }
}
