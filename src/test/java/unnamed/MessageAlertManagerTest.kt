/*
 * Exercises MessageAlertManager's choice of which "alert" messages pop up when HomeActivity
 * starts, and what their dialog does. setUp signs in as PREMIUM-1 and fills AppStateHolder with
 * the user, gateway address, servers and a selected server, which it also saves. Each test then
 * sets state.messages and starts Home one or more times. Robolectric's shown-dialog list keeps
 * every dialog shown during the test, so a list that is unchanged after another start means
 * nothing new popped up.
 */
package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.GatewayEndpoint
import com.alsanex.mtvpn.models.Message
import com.alsanex.mtvpn.models.MessageButton
import com.alsanex.mtvpn.ui.home.HomeActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import start.Phone

/**
 * The alert pop-ups for "alert" messages, on Home, signed in as PREMIUM-1
 * against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MessageAlertManagerTest {

    private val phone = Phone()
    private val gateway = phone.gateway
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var state: AppStateHolder
    private lateinit var repository: NetworkRepository

    @Before
    fun setUp() {
        phone.start()
        state = get(AppStateHolder::class.java)
        repository = get(NetworkRepository::class.java)
        val dest = phone.dest
        // runBlocking is needed because setUp is not a coroutine. The user must be in state before
        // Home is built.
        state.user.value = runBlocking { repository.fetchUser(dest, "PREMIUM-1", Device("Test phone", "uid-test", null)) }
        // Only the api address is given, the same dest used for the requests here.
        state.gateway.value = Gateway(api = GatewayEndpoint(address = dest))
        state.servers.value = runBlocking { repository.fetchServers(dest, "PREMIUM-1") }
        state.selectedServer.value = state.servers.value!![0]
        FileSettingsStore(app).saveServer(state.selectedServer.value)
    }

    @After
    fun tearDown() = phone.stop()

    /**
     * Each message gets the English title "Alert <id>" and content "Text <id>", so shown dialogs
     * can be told apart by title. The defaults make an unread, active alert with an immediate
     * trigger, shown once.
     */
    private fun message(
        id: Int, type: String = "alert", trigger: String = "immediate", repeat: String = "once", interval: Long = 0,
        read: Boolean = false, date: Long = 0, showAt: Long? = null, buttons: List<MessageButton>? = null,
    ) = Message(
        id = id, sender = 1, title = mapOf("en" to "Alert $id"), content = mapOf("en" to "Text $id"), buttons = buttons,
        banner = null, type = type, date = date, expire = null, active = 1, dateGregorian = null, dateChristian = null,
        read = read, repeatMode = repeat, repeatInterval = interval, triggerEvent = trigger, showAt = showAt,
    )

    /** Home, which puts the alert manager on itself. */
    private fun startOnActivity(): Activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { phone.await(300) { false } }

    /**
     * Titles of every dialog shown so far in the test, in order; each one is cast to AlertDialog.
     */
    private fun shownTitles() = ShadowDialog.getShownDialogs().map { shadowOf(it as AlertDialog).title.toString() }

    /**
     * Clicks a button of the newest alert dialog and asserts it was dismissed, so a later start
     * does not find it still open.
     */
    private fun click(button: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(button).performClick()
        assertTrue(phone.await { !dialog.isShowing })
    }

    /**
     * The report reaches the gateway asynchronously, so this polls the account's read ids every 50
     * ms for up to 10 seconds before asserting. The message in state must be marked read as well.
     */
    private fun assertReportedRead(id: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        while (id !in gateway.readIds["PREMIUM-1"].orEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(id in gateway.readIds["PREMIUM-1"].orEmpty())
        assertEquals(true, state.messages.value?.first { it.id == id }?.read)
    }

    @Test
    fun newInstallationAlertShowsOnceAndOnlyForMessagesOlderThanTheInstall() {
        // The install time is set before Home starts, and each message's date is compared with it.
        // Message 11 is 1000 ms older and shows; message 12 is 1000 ms newer and does not.
        val installed = 1_700_000_000_000L
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = installed
        state.messages.value = listOf(
            message(11, trigger = "new_installation", date = installed - 1000),
            message(12, trigger = "new_installation", date = installed + 1000),
            // Not an alert.
            message(13, type = "announcement", trigger = "new_installation", date = installed - 1000),
        )

        startOnActivity()
        assertEquals(listOf("Alert 11"), shownTitles())
        // Without link buttons the only button closes it.
        assertEquals("Close", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertReportedRead(11)
        click(AlertDialog.BUTTON_POSITIVE)

        // A second start shows nothing new, so the list still holds only Alert 11.
        startOnActivity()
        assertEquals(listOf("Alert 11"), shownTitles())
    }

    @Test
    fun firstLoginAlertShowsWhileUnreadWithItsFirstTwoLinksAsButtons() {
        fun button(title: String, type: String, content: String) = MessageButton(mapOf("en" to title), type, content)
        state.messages.value = listOf(
            message(21, trigger = "first_login", buttons = listOf(
                button("Details", "url", "https://news.example/21"),
                // Not a link: left to the messages screen.
                button("Refresh", "get-internal", "/refresh"),
                button("Account", "field-url", "https://account.example/?un={un}&m={message-id}"),
                button("Plans", "url", "https://plans.example/"),
            )),
            message(22, trigger = "first_login", read = true),
        )

        startOnActivity()
        assertEquals(listOf("Alert 21"), shownTitles())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The first two link buttons, url and field-url, take the positive and neutral slots, and
        // Close moves to negative. The third link, Plans, is named in the text after the hint
        // line. The get-internal button appears in neither place.
        assertEquals("Details", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("Account", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).text)
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertEquals("Text 21\n\nMore actions are in Messages.\nPlans", shadowOf(dialog).message.toString())
        assertReportedRead(21)

        // The field-url button replaces {un} with the account code and {message-id} with 21, then
        // opens the link with ACTION_VIEW.
        click(AlertDialog.BUTTON_NEUTRAL)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://account.example/?un=PREMIUM-1&m=21", opened.dataString)

        // Read now, so it does not come back.
        startOnActivity()
        assertEquals(listOf("Alert 21"), shownTitles())
    }

    @Test
    fun startupAlertShowsOncePerProcessEvenWhenRead() {
        // 31 shows although it is read, because startup alerts ignore read. 32's showAt is one
        // hour ahead, so it is held back.
        state.messages.value = listOf(
            message(31, repeat = "startup", read = true),
            // Not due for another hour.
            message(32, repeat = "startup", showAt = System.currentTimeMillis() + 3_600_000L),
        )

        startOnActivity()
        assertEquals(listOf("Alert 31"), shownTitles())
        click(AlertDialog.BUTTON_POSITIVE)

        // Same process, so 31 is not shown again.
        startOnActivity()
        assertEquals(listOf("Alert 31"), shownTitles())
    }

    @Test
    fun intervalAlertComesBackOnceItsIntervalHasPassed() {
        // 41's interval is 3,600,000 ms, exactly one hour. 42's 600,000 ms is ten minutes, below
        // the hour.
        state.messages.value = listOf(
            message(41, repeat = "interval", interval = 3_600_000L),
            // Intervals under an hour are never shown.
            message(42, repeat = "interval", interval = 600_000L),
        )

        startOnActivity()
        assertEquals(listOf("Alert 41"), shownTitles())
        click(AlertDialog.BUTTON_POSITIVE)
        // An immediate restart is within the hour since 41 was shown, so nothing new appears.
        startOnActivity()
        assertEquals(listOf("Alert 41"), shownTitles())

        // Shown two hours ago.
        FileSettingsStore(app).putAlertShowTime("PREMIUM-1", 41, System.currentTimeMillis() - 7_200_000L)
        // The stored show time is now 7,200,000 ms back, past the one-hour interval, so 41 is due
        // and is shown a second time.
        startOnActivity()
        assertEquals(listOf("Alert 41", "Alert 41"), shownTitles())
    }

    /** The alert manager's tasks still queued on the main looper. */
    private fun queuedRechecks(): Int {
        // Walks the main MessageQueue's private linked list, from mMessages through each message's
        // next field. It counts queued Runnables whose class name starts with
        // MessageAlertManager's, which includes its nested and lambda classes.
        var queued = ReflectionHelpers.getField<android.os.Message?>(Looper.getMainLooper().queue, "mMessages")
        var count = 0
        while (queued != null) {
            if (queued.callback?.javaClass?.name?.startsWith(MessageAlertManager::class.java.name) == true) count++
            queued = ReflectionHelpers.getField(queued, "next")
        }
        return count
    }

    @Test
    fun homeDestroyedWhileAnIntervalAlertShowsLeavesNoRecheckBehind() {
        state.messages.value = listOf(message(43, repeat = "interval", interval = 3_600_000L))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        phone.await(300) { false }
        assertEquals(listOf("Alert 43"), shownTitles())
        // While an interval alert shows, exactly one recheck is queued.
        assertEquals(1, queuedRechecks())

        // The count reaching 0 after destroy shows that the pending recheck is removed along with
        // Home.
        home.pause().stop().destroy()
        phone.await(300) { false }
        assertEquals(0, queuedRechecks())
    }
}
