/*
 * Receives push messages, saves each one to the inbox, and posts a system notification once it is
 * due. onMessageReceived makes sure the status_alerts channel exists and reads the title and body
 * from the notification payload or the data map. It then persists the message through
 * storeMessage, which writes to the file store and the shared inbox state. A message with a future
 * show_at stops there; otherwise it is notified and its show time is recorded per identity.
 * onNewToken sends a refreshed token to the gateway on an IO coroutine.
 */
package com.alsanex.mtvpn.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.alsanex.mtvpn.models.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import unnamed.AppStateHolder
import unnamed.DeviceInfo
import unnamed.FileSettingsStore
import unnamed.NetworkRepository
import unnamed.NotificationFactory
import unnamed.Preferences
import unnamed.TokenRegistrationState

class MtFirebaseMessagingService : FirebaseMessagingService() {
    private val messageStore: AppStateHolder by inject()
    private val networkRepository: NetworkRepository by inject()

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // From Android O onwards the channel must exist before notify is called, or the
        // notification is not shown.
        createStatusChannel()

        val data = message.data
        val notification = message.notification
        // A message with no title in either the notification or the data payload is dropped before
        // anything is stored.
        val title = notification?.title ?: data["title"] ?: return
        val body = notification?.body ?: data["body"] ?: ""
        // A missing or non-numeric id becomes 0, which this method treats as having no server id.
        val messageId = data["message_id"]?.toIntOrNull() ?: 0
        val showAt = data["show_at"]?.toLongOrNull() ?: 0L
        val now = System.currentTimeMillis()

        storeMessage(title, body, messageId, showAt, now, data)

        // Messages due within five seconds, or without a server id, show now; for example, id 7
        // with show_at of now plus 60000 is only stored, while a show_at of 0 always shows.
        val shouldShowNow = showAt <= now + 5_000L || messageId <= 0
        if (!shouldShowNow) return

        val notif = NotificationFactory.create(
            context = this,
            channelId = "status_alerts",
            title = title,
            body = body,
            notificationId = if (messageId > 0) messageId else now.toInt()
        )

        // Server id 7 is posted as 100007, while messages without an id use the current time
        // modulo Int.MAX_VALUE.
        val notificationId = if (messageId > 0) messageId + 100_000 else (now % Int.MAX_VALUE).toInt()
        NotificationManagerCompat.from(this).notify(notificationId, notif)

        if (messageId > 0) {
            // The show time is keyed by the user code, then the profile code, then the literal
            // "local" when neither is set.
            val identity = Preferences(this).userCode
                ?: FileSettingsStore(this).getProfile()?.code
                ?: "local"
            FileSettingsStore(this).putNotificationShowTime(identity, messageId, now)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // This scope is not tied to the service lifecycle, and failures are only logged, so
        // nothing here retries.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val prefs = Preferences(applicationContext)
                val store = FileSettingsStore(applicationContext)
                // Registration is skipped without a user code, a gateway or a non-blank
                // fingerprint; markRegistered runs only after submitDeviceInfo returns without
                // throwing.
                val code = prefs.userCode?.takeIf { it.isNotBlank() } ?: store.getProfile()?.code ?: return@launch
                val endpoint = store.getGateway()?.dest ?: return@launch
                val fingerprint = DeviceInfo(applicationContext).deviceId
                if (fingerprint.isBlank()) return@launch
                networkRepository.submitDeviceInfo(endpoint, code, fingerprint, token)
                TokenRegistrationState.markRegistered(code)
            } catch (e: Exception) {
                Log.w("MtFcmService", "onNewToken register failed", e)
            }
        }
    }

    private fun createStatusChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel("status_alerts") != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                "status_alerts",
                "Status alerts",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }

    private fun storeMessage(
        title: String,
        body: String,
        messageId: Int,
        showAt: Long,
        now: Long,
        data: Map<String, String>
    ) {
        // Title and body are stored under the user language and also under "en"; a blank language
        // falls back to "en", so the two keys coincide.
        val language = Preferences(this).language.takeIf { it.isNotBlank() } ?: "en"
        // Messages without a server id get a negative local id
        val id = if (messageId > 0) messageId else -((now % Int.MAX_VALUE).toInt().let { if (it == 0) 1 else it })
        // The timestamp argument is show_at when it is positive and the arrival time otherwise;
        // the final argument stays null unless show_at was given.
        val message = Message(
            id,
            -1,
            mapOf(language to title, "en" to title),
            mapOf(language to body, "en" to body),
            null,
            null,
            data["type"] ?: "notification",
            if (showAt > 0) showAt else now,
            data["expire"]?.toLongOrNull(),
            1,
            null,
            null,
            false,
            data["repeat_mode"],
            data["repeat_interval"]?.toLongOrNull(),
            data["trigger_event"],
            0L,
            0L,
            showAt.takeIf { showAt > 0L }
        )
        FileSettingsStore(this).addInboxMessage(message)
        // Messages arrive off the main thread; the state is changed on it.
        Handler(Looper.getMainLooper()).post {
            val inbox = messageStore.inboxMessages.value ?: emptyList()
            // A redelivered id already present in the in-memory inbox is not added a second time.
            if (inbox.any { it?.id == message.id }) return@post
            messageStore.inboxMessages.value = inbox + message
        }
    }

    companion object
}
