/*
 * Shows status alerts from stored messages at a set time or after a stretch without the app in the
 * foreground, using alarms that carry a message id. scheduleAll and updateStatusNotifications
 * cancel the stored messages' alarms and then rebuild them from FileSettingsStore.
 * fireNotification runs when an alarm fires or a time has already passed. It re-checks every rule
 * in shouldShow, records the show time and may set the next alarm. Show times are kept per
 * userCode, and that record drives the once and interval rules in shouldShow and in both
 * scheduling methods.
 */
package unnamed

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.alsanex.mtvpn.models.Message
import com.alsanex.mtvpn.notification.StatusNotificationReceiver

object NotificationScheduler {

    /**
     * Channels exist only on API 26 and up. Creation is skipped when "status_alerts" already
     * exists, so this can be called before every notify.
     */
    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel("status_alerts") == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    "status_alerts",
                    "Status alerts",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }
    }

    fun scheduleAll(context: Context) {
        val app = context.applicationContext
        createChannel(app)
        val fileStore = FileSettingsStore(app)
        val messages = fileStore.statusNotifications
        // Cancelling before rescheduling removes alarms for these messages whose times have
        // changed since they were set.
        cancelAll(app, messages)
        scheduleDatetime(app, messages)
        // Inactivity alarms are only set while the app is not in the foreground.
        if (!isAppStarted()) {
            scheduleInactivityMessages(app, messages)
        }
    }

    fun scheduleInactivity(context: Context) {
        val app = context.applicationContext
        val fileStore = FileSettingsStore(app)
        scheduleInactivityMessages(app, fileStore.statusNotifications)
    }

    fun onAppOpened(context: Context) {
        val app = context.applicationContext
        val fileStore = FileSettingsStore(app)
        // The open time recorded here is the base for inactivity timing. Pending inactivity alarms
        // are cancelled because they were computed from the previous open time.
        fileStore.saveLastAppOpen(System.currentTimeMillis())
        cancelInactivity(app, fileStore.statusNotifications)
    }

    fun fireNotification(context: Context, messageId: Int) {
        // Ids of zero or less never belong to a stored message, because updateStatusNotifications
        // drops them.
        if (messageId <= 0) return
        val app = context.applicationContext
        createChannel(app)
        val fileStore = FileSettingsStore(app)
        // The message is looked up again from storage, so an alarm for a message that has since
        // been removed does nothing.
        val message = fileStore.statusNotifications.firstOrNull { it.id == messageId } ?: return
        val userCode = userCode(app)
        val now = System.currentTimeMillis()
        if (!shouldShow(fileStore, userCode, message, now)) return

        val lang = Preferences(app).language
        val titleText = message.localizedTitle(lang)
        val content = message.localizedContent(lang)
        // A blank title is replaced by the content, and the body is then left empty. With title ""
        // and content "Hi", the notification shows "Hi" as its title and no text.
        if (titleText.isBlank() && content.isBlank()) return

        val notification = NotificationFactory.create(
            app,
            "status_alerts",
            titleText.ifBlank { content },
            if (titleText.isBlank()) "" else content,
            messageId,
        )

        // Status notifications use their own id range, offset from the message id
        NotificationManagerCompat.from(app).notify(100000 + messageId, notification)
        // Recording the show time makes a "once" message stop firing and starts the cooldown for
        // an "interval" message.
        fileStore.putNotificationShowTime(userCode, messageId, now)

        when (message.repeatMode ?: "once") {
            "interval" -> {
                // The repeat interval is at least one hour. For example, 1800000 becomes 3600000.
                // Only datetime messages are re-armed here. Inactivity repeats are computed in
                // scheduleInactivityMessages.
                val intervalMillis = (message.repeatInterval ?: 0L).coerceAtLeast(3600000L)
                when (message.triggerEvent) {
                    "datetime" -> setAlarm(app, messageId, now + intervalMillis)
                    "inactivity" -> Unit
                }
            }
        }
    }

    fun cancelAll(context: Context, messages: List<Message>) {
        messages.forEach { message ->
            val messageId = message.id ?: return@forEach
            // An alarm is matched by its PendingIntent, so the request code built from messageId
            // selects it.
            cancelAlarm(context, messageId)
        }
    }

    fun cancelInactivity(context: Context, messages: List<Message>) {
        messages
            .filter { it.triggerEvent == "inactivity" }
            .forEach { message ->
                val messageId = message.id ?: return@forEach
                cancelAlarm(context, messageId)
            }
    }

    fun scheduleDatetime(context: Context, messages: List<Message>) {
        val fileStore = FileSettingsStore(context)
        val userCode = userCode(context)
        val now = System.currentTimeMillis()
        messages
            .filter { it.triggerEvent == "datetime" }
            .forEach { message ->
                val messageId = message.id ?: return@forEach
                val shownAt = fileStore.getNotificationShowTime(userCode, messageId)
                val repeatMode = message.repeatMode ?: "once"
                // A "once" message that has been shown before is never rescheduled.
                if (repeatMode == "once" && shownAt != null) return@forEach

                // showAt wins. Otherwise the time is date plus scheduleDelay, with each missing
                // value taken as 0.
                val baseAt = message.showAt ?: ((message.date ?: 0L) + (message.scheduleDelay ?: 0L))
                val fireAt = when {
                    shownAt == null -> baseAt
                    // Example: shownAt 1000 with a null interval gives 1000 + 3600000 = 3601000. A
                    // shown message whose mode is neither once nor interval is skipped.
                    repeatMode == "interval" -> shownAt + (message.repeatInterval ?: 0L).coerceAtLeast(3600000L)
                    else -> return@forEach
                }
                if (fireAt <= now) {
                    // Times already in the past fire at once. fireNotification still applies
                    // shouldShow, so expired or inactive messages stay silent.
                    fireNotification(context, messageId)
                } else {
                    setAlarm(context, messageId, fireAt)
                }
            }
    }

    fun scheduleInactivityMessages(context: Context, messages: List<Message>) {
        if (isAppStarted()) return
        val fileStore = FileSettingsStore(context)
        val userCode = userCode(context)
        val now = System.currentTimeMillis()
        // With no open time on record, the current time is the base, so the first alarm comes one
        // inactivity duration from now.
        val lastOpen = fileStore.getLastAppOpen().takeIf { it > 0L } ?: now
        messages
            .filter { it.triggerEvent == "inactivity" }
            .forEach { message ->
                val messageId = message.id ?: return@forEach
                val shownAt = fileStore.getNotificationShowTime(userCode, messageId)
                val repeatMode = message.repeatMode ?: "once"
                if (repeatMode == "once" && shownAt != null) return@forEach

                val inactivityDuration = (message.inactivityDuration ?: 0L)
                    .coerceAtLeast(3600000L)
                val baseFireAt = lastOpen + inactivityDuration
                val fireAt = if (repeatMode == "interval" && shownAt != null) {
                    val intervalFireAt = shownAt +
                        (message.repeatInterval ?: 0L).coerceAtLeast(3600000L)
                    // Example: last open at T, duration 2h, shown at T+2h, interval 1h. That gives
                    // max(T+2h, T+3h) = T+3h, so a repeat waits for both the inactivity time and
                    // the cooldown.
                    maxOf(baseFireAt, intervalFireAt)
                } else {
                    baseFireAt
                }
                if (fireAt <= now) {
                    fireNotification(context, messageId)
                } else {
                    setAlarm(context, messageId, fireAt)
                }
            }
    }

    fun shouldShow(
        fileStore: FileSettingsStore,
        userCode: String,
        message: Message,
        now: Long,
    ): Boolean {
        val messageId = message.id ?: return false
        // A null active value counts as active. Only 0 disables the message.
        if ((message.active ?: 1) == 0) return false

        val showAt = message.showAt ?: ((message.date ?: 0L) + (message.scheduleDelay ?: 0L))
        val expire = message.expire ?: 0L
        // An expire of 0 or less means no expiry. Example: showAt 1000, expire 500, now 1600 gives
        // 1500 < 1600, so the message is not shown.
        if (expire > 0L && showAt + expire < now) return false

        val shownAt = fileStore.getNotificationShowTime(userCode, messageId)
        val repeatMode = message.repeatMode ?: "once"
        if (repeatMode == "once" && shownAt != null) return false
        if (repeatMode == "interval" && shownAt != null) {
            val repeatAfter = (message.repeatInterval ?: 0L).coerceAtLeast(3600000L)
            // An interval message is held back until at least one hour, or its longer interval,
            // has passed since the last show.
            if (now - shownAt < repeatAfter) return false
        }

        return when (message.triggerEvent) {
            "datetime" -> now >= showAt || shownAt != null
            "inactivity" -> {
                if (isAppStarted()) return false
                val inactivityDuration = (message.inactivityDuration ?: 0L)
                    .coerceAtLeast(3600000L)
                // The fallback order is the last recorded open, then the message date, then now.
                // Falling back to now gives 0 elapsed, which is always under the one-hour minimum.
                val lastOpen = fileStore.getLastAppOpen().takeIf { it > 0L } ?: message.date ?: now
                now - lastOpen >= inactivityDuration
            }
            else -> false
        }
    }

    fun setAlarm(context: Context, messageId: Int, atMillis: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = pendingIntent(context, messageId)
        // The alarm time is pushed to at least one second from now, so past times still fire soon
        // rather than being passed as old times.
        val safeTime = atMillis.coerceAtLeast(System.currentTimeMillis() + 1000L)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 31 and up, without the exact-alarm permission, an inexact idle-allowed
                // alarm is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTime, intent)
                } else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTime, intent)
                }
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, safeTime, intent)
            }
        } catch (_: SecurityException) {
            // If the platform refuses the chosen call with a SecurityException, a plain inexact
            // alarm is set instead.
            alarmManager.set(AlarmManager.RTC_WAKEUP, safeTime, intent)
        }
    }

    fun cancelAlarm(context: Context, messageId: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent(context, messageId))
    }

    fun pendingIntent(context: Context, messageId: Int): PendingIntent {
        val intent = Intent(context, StatusNotificationReceiver::class.java).apply {
            action = "com.alsanex.mtvpn.action.STATUS_NOTIFICATION_FIRE"
            putExtra("message_id", messageId)
        }
        // The request code is the message id, so each message has one alarm slot.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent, and FLAG_IMMUTABLE
        // satisfies the mutability flag required from API 31.
        return PendingIntent.getBroadcast(
            context,
            messageId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun userCode(context: Context): String {
        // A blank preference value falls through to the profile code, and then to "local". Show
        // times are stored under this key.
        return Preferences(context).userCode?.takeIf { it.isNotBlank() }
            ?: FileSettingsStore(context).getProfile()?.code
            ?: "local"
    }

    // True while the app is in the foreground
    fun isAppStarted(): Boolean {
        return try {
            ProcessLifecycleOwner
                .get()
                .lifecycle
                .currentState
                .isAtLeast(Lifecycle.State.STARTED)
        } catch (_: Exception) {
            // Any failure reading the process lifecycle is treated as not in the foreground.
            false
        }
    }

    fun updateStatusNotifications(context: Context, messages: List<Message>?) {
        val app = context.applicationContext
        createChannel(app)
        // A null list becomes empty. Null entries, non-status messages and ids of zero or less are
        // dropped.
        val statusMessages = (messages ?: emptyList())
            .filterNotNull()
            .filter { it.isStatusNotification() && (it.id ?: 0) > 0 }
        // The list is saved first because scheduleAll reads messages back from storage.
        FileSettingsStore(app).saveStatusNotifications(statusMessages)
        scheduleAll(app)
    }
}
