package com.alsanex.mtvpn.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.GatewayEndpoint
import com.alsanex.mtvpn.models.Message
import com.alsanex.mtvpn.models.MessageButton
import com.alsanex.mtvpn.ui.messages.MessagesActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import unnamed.MessageButtonAdapter
import unnamed.MessageViewHolder
import unnamed.NetworkRepository

/** The messages inbox, signed in as PREMIUM-1 against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagesActivityTest {

    private val phone = Phone()
    private val gateway = phone.gateway
    private val app = RuntimeEnvironment.getApplication()
    private val requested = phone.requested
    private lateinit var state: AppStateHolder

    @Before
    fun setUp() {
        phone.plugIn()
        state = get(AppStateHolder::class.java)
        val repository = get<NetworkRepository>(NetworkRepository::class.java)
        // runBlocking finishes the fetch before the test body runs, so the user is already set
        // when the activity starts.
        state.user.value = runBlocking { repository.fetchUser(phone.dest, "PREMIUM-1", Device("Test phone", "uid-test", null)) }
        state.gateway.value = Gateway(api = GatewayEndpoint(address = phone.dest))
    }

    @After
    fun tearDown() = phone.stop()

    /**
     * Polls for up to 10 s and returns silently on timeout, so the assertions that follow report
     * the failure. Each round sleeps before draining the main looper, which gives background work
     * time to post its results.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The exact 1080×6000 measure and layout make the list bind its rows. Without it,
     * findViewHolderForAdapterPosition returns null for positions that were never laid out, and
     * the !! throws.
     */
    private fun RecyclerView.holders(): List<RecyclerView.ViewHolder> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 6000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!! }
    }

    /** Taps the button titled [title] of the message titled [message]. */
    private fun RecyclerView.tap(message: String, title: String) {
        val row = holders().map { it as MessageViewHolder }.first { it.binding.titleText.text.toString() == message }
        // buttonList is itself a RecyclerView, so it is laid out the same way; first throws if no
        // title matches.
        row.binding.buttonList.holders().map { (it as MessageButtonAdapter.Holder).binding.button }
            .first { it.text.toString() == title }.performClick()
        // Runs the work the click posted, so the caller's checks see its effect.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsServerAndPushMessagesMarksThemReadAndRunsTheirButtons() {
        fun button(title: String, type: String, content: String) = MessageButton(mapOf("en" to title), type, content)
        // The pushed message's Refresh content holds the {un} and {message-id} placeholders, which
        // the later check expects to be filled with PREMIUM-1 and 50.
        FileSettingsStore(app).addInboxMessage(Message(
            id = 50, sender = 0, title = mapOf("en" to "Pushed"), content = mapOf("en" to "From the push service"),
            buttons = listOf(button("Refresh", "get-internal", "internal/refresh?un={un}&m={message-id}"), button("Share", "share", "x")),
            banner = null, type = "notification", date = 1_800_000_000_000, expire = null, active = 1,
            dateGregorian = null, dateChristian = null,
        ))

        val activity = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        val list = activity.binding.messageList
        // Waits on the gateway's record rather than the screen, because marking messages read
        // means requests sent after the list loads.
        idleUntil { gateway.readIds["PREMIUM-1"].orEmpty().containsAll(listOf(1, 2, 3, 50)) }

        // The three server messages and the pushed one, newest first; all read, here and at the gateway.
        assertEquals(listOf("Pushed", "Check your usage", "New servers", "Maintenance tonight"),
            list.holders().map { (it as MessageViewHolder).binding.titleText.text.toString() })
        assertEquals(setOf(1, 2, 3, 50), gateway.readIds["PREMIUM-1"])
        assertTrue(state.messages.value!!.all { it.read == true })
        // The pushed message lives in the local inbox file, so its read flag is checked there too.
        assertEquals(true, FileSettingsStore(app).inbox.single().read)

        list.tap("Maintenance tonight", "Details")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("${gateway.baseUrl}/news/maintenance", opened.dataString)

        list.tap("Pushed", "Refresh")
        idleUntil { requested.any { "/internal/refresh" in it } }
        // The URL after substitution: {un} became the account code and {message-id} became the
        // message id 50.
        assertTrue(requested.contains("${gateway.baseUrl}/internal/refresh?un=PREMIUM-1&m=50"))

        // A button type the app does not know does nothing.
        val before = requested.size
        list.tap("Pushed", "Share")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(before, requested.size)
    }
}
