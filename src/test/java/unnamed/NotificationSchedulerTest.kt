package unnamed

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import com.alsanex.mtvpn.models.Message
import com.alsanex.mtvpn.notification.StatusNotificationReceiver
import com.alsanex.mtvpn.ui.home.HomeActivity
import androidx.startup.InitializationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.Phone

@RunWith(RobolectricTestRunner::class)
class NotificationSchedulerTest {

    @After
    fun stopApp() = stopKoin()

    @Test
    fun datetimeStatusNotificationFiresAtItsTime() {
        val app = RuntimeEnvironment.getApplication()
        // The scheduler reads the wall clock, so the message is due three seconds from now.
        val showAt = System.currentTimeMillis() + 3_000L
        val message = Message(
            id = 5, sender = 1, title = mapOf("en" to "Maintenance"), content = mapOf("en" to "Tonight at 2"),
            buttons = null, banner = null, type = "notification", date = null, expire = null, active = 1,
            dateGregorian = null, dateChristian = null, triggerEvent = "datetime", showAt = showAt,
        )
        val alert = message.copy(id = 6, type = "alert")

        NotificationScheduler.updateStatusNotifications(app, listOf(message, alert))

        // One alarm, for the status message, at its time.
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertEquals(1, alarms.size)
        assertEquals(showAt, alarms[0].triggerAtMs)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(nm)
        assertNull(notifications.getNotification(100005))

        // The clock reaches the alarm; its broadcast goes to the receiver.
        Thread.sleep((showAt - System.currentTimeMillis() + 50).coerceAtLeast(0))
        val fire = shadowOf(alarms[0].operation).savedIntent
        StatusNotificationReceiver().onReceive(app, fire)

        val posted = notifications.getNotification(100005)
        assertNotNull(posted)
        assertEquals("Maintenance", shadowOf(posted).contentTitle)
        assertEquals("Tonight at 2", shadowOf(posted).contentText)
        val open = shadowOf(posted.contentIntent).savedIntent
        assertTrue(open.getBooleanExtra("open_messages", false))
        assertEquals("com.alsanex.mtvpn.ui.splash.SplashActivity",
            app.packageManager.resolveActivity(open, 0)!!.activityInfo.name)

        // Shown once: a second delivery posts nothing new.
        nm.cancelAll()
        StatusNotificationReceiver().onReceive(app, fire)
        assertNull(notifications.getNotification(100005))
    }

    @Test
    fun inactivityAlarmsAreArmedOnlyWhileTheAppIsNotInFront() {
        val phone = Phone().start()
        val message = Message(
            id = 7, sender = 1, title = mapOf("en" to "Miss us?"), content = mapOf("en" to "Come back"),
            buttons = null, banner = null, type = "notification", date = null, expire = null, active = 1,
            dateGregorian = null, dateChristian = null, triggerEvent = "inactivity",
        )
        val alarms = shadowOf(phone.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // A device creates the manifest's content providers as the process starts; Robolectric
        // does not: androidx.startup's provider starts the process lifecycle.
        val startup = phone.app.packageManager.getProviderInfo(ComponentName(phone.app, InitializationProvider::class.java), 0)
        Robolectric.setupContentProvider(InitializationProvider::class.java, startup.authority)

        // Home in front: the process is started, and no inactivity alarm is armed.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertTrue(NotificationScheduler.isAppStarted())
        NotificationScheduler.scheduleInactivityMessages(phone.app, listOf(message))
        assertEquals(0, alarms.scheduledAlarms.size)

        // Home left (the process lifecycle follows after its short delay): the alarm is armed.
        home.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(NotificationScheduler.isAppStarted())
        NotificationScheduler.scheduleInactivityMessages(phone.app, listOf(message))
        assertEquals(1, alarms.scheduledAlarms.size)
        home.destroy()
        phone.stop()
    }
}
