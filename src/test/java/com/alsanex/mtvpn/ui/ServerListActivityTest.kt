package com.alsanex.mtvpn.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.GatewayEndpoint
import com.alsanex.mtvpn.models.PingTarget
import com.alsanex.mtvpn.models.Server
import com.alsanex.mtvpn.models.ServerCommand
import com.alsanex.mtvpn.ui.server_list.ServerListActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import start.Phone
import unnamed.AppStateHolder
import unnamed.ColorProfileStore
import unnamed.CoreCleaner
import unnamed.FileSettingsStore
import unnamed.NetworkRepository
import unnamed.Preferences
import unnamed.Strings

/**
 * The server list through the app's own Application and Koin module: the gateway stand-in's
 * servers and categories, and its ping test through the starter and the core stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ServerListActivityTest {

    private val phone = Phone()
    private val gateway = phone.gateway
    private lateinit var app: Application
    private lateinit var store: FileSettingsStore
    private lateinit var state: AppStateHolder
    private val home = Intent().setClassName("com.alsanex.mtvpn", "com.alsanex.mtvpn.ui.home.HomeActivity")

    @Before
    fun setUp() {
        phone.plugIn()
        app = RuntimeEnvironment.getApplication()
        store = FileSettingsStore(app)
        val repository = get<NetworkRepository>(NetworkRepository::class.java)
        val dest = phone.dest
        store.saveGateway(Gateway(api = GatewayEndpoint("127.0.0.1", dest)))
        // As Splash leaves them: the account, the gateway's servers (Frankfurt 1 in "fast",
        // Amsterdam 1 in "streaming", whose ping is "fake") and categories stored, then published.
        runBlocking { repository.fetchUser(dest, "FULL-1", null) }
        runBlocking { repository.fetchServers(dest, "FULL-1") }
        repository.fetchOperatorCategories(dest, "FULL-1")
        Preferences(app).setPingTarget(PingTarget("${gateway.baseUrl}/ping"))
        state = get<AppStateHolder>(AppStateHolder::class.java).apply { init(app) }
    }

    @After
    fun tearDown() {
        CoreCleaner.stopAll(app)
        phone.stop()
        await("core stand-ins ended") {
            ProcessHandle.current().descendants().noneMatch { it.isAlive && "libxtls.so" in it.info().commandLine().orElse("") }
        }
    }

    private fun await(what: String, timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for: $what")
    }

    private fun open(vararg extras: Pair<String, Any>): ServerListActivity {
        val intent = Intent(app, ServerListActivity::class.java)
        extras.forEach { (key, value) -> if (value is Intent) intent.putExtra(key, value) else intent.putExtra(key, value as Boolean) }
        return Robolectric.buildActivity(ServerListActivity::class.java, intent).setup().get()
    }

    private fun ServerListActivity.group(index: Int): View = binding.categoryList.getChildAt(index)

    private fun View.title() = findViewById<TextView>(R.id.tvTitle).text.toString()

    /** The sub list of an accordion row, laid out so its rows exist; returns the row at [position]. */
    private fun View.server(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.rcSub)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.ping() = findViewById<TextView>(R.id.tvPing).text.toString()

    @Test
    fun serversAreGroupedByCategoryAndAPickIsStoredBeforeTheDestinationStarts() {
        val activity = open("disable_back" to true, "destination_intent" to home)
        assertEquals(listOf("Fast", "Streaming"), (0 until activity.binding.categoryList.childCount).map { activity.group(it).title() })
        assertEquals(activity.getString(Strings.x_servers, 2), activity.binding.countText.text.toString())
        assertEquals("Amsterdam 1", activity.group(1).server(0).findViewById<TextView>(R.id.tvName).text.toString())

        // disable_back: back does nothing, and there is no back button.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(View.GONE, activity.binding.backButton.visibility)

        activity.group(1).server(0).performClick()
        assertEquals(2, store.getServer()?.id)
        assertEquals(2, state.selectedServer.value?.id)
        // The app's colours follow the picked server's category.
        assertEquals("streaming", ColorProfileStore(app).getSlug())
        assertEquals(home.component, shadowOf(activity).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutExtrasBackLeavesAndAPickReturnsToTheCaller() {
        val leaving = open()
        leaving.binding.backButton.performClick()
        assertTrue(leaving.isFinishing)

        val picking = open()
        picking.group(0).server(0).performClick()
        assertEquals(1, store.getServer()?.id)
        assertEquals(Activity.RESULT_OK, shadowOf(picking).resultCode)
        assertEquals(null, shadowOf(picking).nextStartedActivity)
        assertTrue(picking.isFinishing)
    }

    @Test
    fun thePingTestStoresEachResultThroughTheCoreStandInAndAFailureWhenTheCoreCannotStart() {
        val frankfurt = state.servers.value!![0]
        state.selectedServer.value = frankfurt
        store.saveServer(frankfurt)
        // A server in no category (listed under Global) whose core rejects its config and ends.
        val broken = Server(9, "Broken", "127.0.0.1", null, null, "vless", "fr", 1400, "proxy", "tcp",
            listOf(ServerCommand("xtls", "proxy", "raw://{\"inbounds\": []}", 0)))
        state.servers.value = state.servers.value!! + broken
        val activity = open()
        assertEquals(listOf("Fast", "Streaming", activity.getString(Strings.global)),
            (0 until activity.binding.categoryList.childCount).map { activity.group(it).title() })

        // Fast: Frankfurt 1 through the starter and the core stand-in, then the ping target.
        activity.group(0).findViewById<View>(R.id.cardPing).performClick()
        await("ping of Frankfurt 1") { store.getServerPing(1) != null && activity.group(0).findViewById<View>(R.id.cardPing).isEnabled }
        val ping = store.getServerPing(1)!!
        assertTrue("ping $ping", ping >= 0)
        assertEquals(activity.getString(Strings.server_ping_ms, ping), activity.group(0).server(0).ping())
        // The test ran the tested server's core with server.dat holding it; the pick is stored again.
        assertEquals(1, store.getServer()?.id)

        // Global: the core cannot start, so the failure (-1) is stored and shown.
        activity.group(2).findViewById<View>(R.id.cardPing).performClick()
        await("ping of Broken") { store.getServerPing(9) != null && activity.group(2).findViewById<View>(R.id.cardPing).isEnabled }
        assertEquals(-1, store.getServerPing(9))
        assertEquals(activity.getString(Strings.server_ping_failed), activity.group(2).server(0).ping())
        assertEquals(activity.getString(Strings.try_another_server), ShadowToast.getTextOfLatestToast())

        // Streaming: Amsterdam 1's ping is "fake", measured directly without a core.
        activity.group(1).findViewById<View>(R.id.cardPing).performClick()
        await("ping of Amsterdam 1") { store.getServerPing(2) != null }
        assertTrue(store.getServerPing(2)!! >= 0)
    }
}
