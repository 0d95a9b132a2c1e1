/*
 * Runs the push-message service under Robolectric against a Phone whose gateway records registered
 * push tokens. setUp plugs the phone in and then builds and creates the service, and tearDown
 * stops the phone. Each test feeds the service input directly, either RemoteMessages through push
 * or a new token through onNewToken. It then reads the outcome from the file store, the Koin-held
 * AppStateHolder, the shadow NotificationManager or the gateway's token map.
 */
package com.alsanex.mtvpn.notification

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.GatewayEndpoint
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.Phone
import unnamed.AppStateHolder
import unnamed.FileSettingsStore
import unnamed.Preferences

/** Push messages: stored in the inbox and shown; a new push token registered with the gateway. */
@RunWith(RobolectricTestRunner::class)
class MtFirebaseMessagingServiceTest {

    private val phone = Phone()
    /**
     * The gateway comes from this test's own Phone, so its token map only holds what this
     * instance's service registered.
     */
    private val gateway = phone.gateway
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: MtFirebaseMessagingService

    @Before
    fun setUp() {
        phone.plugIn()
        // create() runs the service's onCreate, so onMessageReceived and onNewToken can be called
        // on it directly afterwards.
        service = Robolectric.buildService(MtFirebaseMessagingService::class.java).create().get()
    }

    @After
    fun tearDown() = phone.stop()

    /**
     * Turns the given key-value pairs into the RemoteMessage data map; the sender address is only
     * what the builder needs to build a message.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())

    @Test
    fun aPushGoesToTheInboxAndADueOneToANotificationThatOpensTheMessages() {
        // One hour ahead (60 × 60 × 1000 = 3,600,000 ms), so message 43 has a show_at in the
        // future and is stored but not yet due.
        val later = System.currentTimeMillis() + 60 * 60 * 1000L
        push("title" to "Maintenance", "body" to "Tonight at 2", "message_id" to "42")
        push("title" to "Tomorrow", "body" to "Later", "message_id" to "43", "show_at" to later.toString())
        // A message without a title is dropped.
        push("body" to "No title", "message_id" to "44")
        // The same message delivered twice is listed once.
        push("title" to "Maintenance", "body" to "Tonight at 2", "message_id" to "42")
        // Idling the main looper runs work the service posted to it, so inbox updates and
        // notifications exist before the assertions.
        shadowOf(Looper.getMainLooper()).idle()

        // The file store lists newest first (43, 42) while the app-state holder lists oldest first
        // (42, 43). Both drop 44 and keep 42 only once.
        assertEquals(listOf(43, 42), FileSettingsStore(app).getInbox().map { it.id })
        assertEquals(listOf(42, 43), get<AppStateHolder>(AppStateHolder::class.java).inboxMessages.value?.map { it.id })
        // A stored title is a map keyed by language, and the pushed title is found under "en".
        assertEquals("Maintenance", FileSettingsStore(app).getInbox().last().title?.get("en"))

        // Only the due one is shown, under its id + 100000.
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Message 43 maps to id 100043 and is absent because its show_at lies ahead; 42 maps to
        // 100042 and is posted.
        assertNull(notifications.getNotification(100043))
        val posted = notifications.getNotification(100042)
        assertNotNull(posted)
        assertEquals("Maintenance", shadowOf(posted).contentTitle)
        assertEquals("Tonight at 2", shadowOf(posted).contentText)
        // savedIntent is the Intent wrapped in the notification's PendingIntent; it must carry
        // open_messages and resolve to SplashActivity.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertTrue(open.getBooleanExtra("open_messages", false))
        assertEquals("com.alsanex.mtvpn.ui.splash.SplashActivity",
            app.packageManager.resolveActivity(open, 0)!!.activityInfo.name)
    }

    @Test
    fun aNewTokenIsRegisteredWithTheGatewayForTheSignedInCode() {
        // A fixed ANDROID_ID, a signed-in user code and a stored gateway at the phone's address
        // are all set before the token arrives.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "uid-test")
        Preferences(app).userCode = "PREMIUM-1"
        FileSettingsStore(app).saveGateway(Gateway(api = GatewayEndpoint(address = phone.dest)))

        service.onNewToken("token-1")

        // onNewToken may return before registration ends, so the token map is polled every 50 ms
        // for up to 10 s; the assert then fails if the token never arrived.
        val deadline = System.currentTimeMillis() + 10_000
        while (gateway.tokens["PREMIUM-1"] == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("token-1", gateway.tokens["PREMIUM-1"])
    }
}
