package com.alsanex.mtvpn.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.GatewayEndpoint
import com.alsanex.mtvpn.models.PingTarget
import com.alsanex.mtvpn.models.User
import com.alsanex.mtvpn.service.ShadowVpnBuilder
import com.alsanex.mtvpn.service.VPNService
import com.alsanex.mtvpn.ui.about.AboutActivity
import com.alsanex.mtvpn.ui.devices.DevicesActivity
import com.alsanex.mtvpn.ui.home.HomeActivity
import com.alsanex.mtvpn.ui.premium.PremiumActivity
import com.alsanex.mtvpn.ui.select_lang.SelectLangActivity
import com.alsanex.mtvpn.util.AppBroadcastManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import start.Phone
import stubs.gateway.StubDevice
import unnamed.AppStateHolder
import unnamed.CoreCleaner
import unnamed.FileSettingsStore
import unnamed.NetworkRepository
import unnamed.Preferences
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Home, the access-code screen and the devices screen through the app's own
 * Application and Koin module, the gateway stand-in and the core stand-ins of stubs/core.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class HomeScreensTest {

    private val phone = Phone()
    private val gateway = phone.gateway
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var state: AppStateHolder
    private lateinit var repository: NetworkRepository
    private lateinit var store: FileSettingsStore
    private lateinit var dest: String
    private val services = mutableListOf<ServiceController<VPNService>>()
    private val reports = mutableListOf<String>()
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        phone.plugIn()
        state = get(AppStateHolder::class.java)
        repository = get(NetworkRepository::class.java)
        store = FileSettingsStore(app)
        dest = phone.dest
        val selected = Gateway(api = GatewayEndpoint("127.0.0.1", dest))
        store.saveGateway(selected)
        state.gateway.value = selected
        Preferences(app).setPingTarget(PingTarget("${gateway.baseUrl}/ping", mapOf("client-ip" to "x-client-ip", "client-location" to "x-client-location")))
        // VPN consent is already held.
        ShadowVpnService.setPrepareResult(null)
        // Home's animations repeat for ever: their frames run only as the test moves the clock.
        ShadowChoreographer.setPaused(true)
        // The VPN service's reports, for the messages of a failed wait.
        AppBroadcastManager.registerReceiver(app, AppBroadcastManager.getBroadcastReceiver { reports += it })
    }

    @After
    fun tearDown() {
        // Screens go first, so no later night-mode change recreates one of them.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        services.forEach { it.destroy() }
        CoreCleaner.stopAll(app)
        phone.stop()
        val end = System.currentTimeMillis() + 15_000
        while (phone.standIns().isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue("stand-ins ended", phone.standIns().isEmpty())
    }

    private fun <T : Activity> start(controller: ActivityController<T>): T = controller.setup().get().also { screens += controller }

    private fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for: $what (reports: $reports, vpn: ${store.isVpnConnected()}, requests: ${gateway.requests}, dialog: ${latestMessage()})")
    }

    /** Runs the main thread's due work; Home's animations repeat for ever, so the clock moves a step at a time. */
    private fun idle() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(20))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun setDeviceUid(uid: String) = Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, uid)

    /** Signed in as [code] on the device [uid], its servers loaded and the first one selected, as Splash leaves it. */
    private fun signIn(code: String, uid: String): User {
        setDeviceUid(uid)
        val user = runBlocking { repository.fetchUser(dest, code, Device("Phone", uid, null)) }!!
        val servers = runBlocking { repository.fetchServers(dest, code) }!!
        store.saveServer(servers[0])
        state.user.value = user
        state.servers.value = servers
        state.selectedServer.value = servers[0]
        return user
    }

    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun latestMessage() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun accessCodesLandWhereTheirAccountSendsThem() {
        setDeviceUid("uid-pixel-7")
        store.saveServer(runBlocking { repository.fetchServers(dest, "PREMIUM-1") }!![0])
        val premium = start(Robolectric.buildActivity(PremiumActivity::class.java))
        val binding = premium.binding
        fun submit(code: String) {
            binding.codeInput.isEnabled = true
            binding.codeInput.setText(code)
            binding.submitButton.isEnabled = true
            binding.submitButton.performClick()
        }

        // An unknown code is refused.
        submit("NO-SUCH-CODE")
        await("invalid code") { binding.errorText.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.invalid_code), binding.errorText.text.toString())

        // An inactive account on a registered device can't be used.
        gateway.account("INACTIVE-1")!!.devices += StubDevice("Pixel 7", "uid-pixel-7", "2024-05-01 10:00:00")
        binding.errorText.visibility = View.GONE
        submit("INACTIVE-1")
        await("can't use code") { binding.errorText.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.cant_use_code), binding.errorText.text.toString())

        // An account that does not list this device sends it to the devices screen.
        submit("FULL-1")
        var next: Intent? = null
        await("devices screen") { next = nextStarted(); next != null }
        assertEquals(DevicesActivity::class.java.name, next!!.component!!.className)
        assertEquals(false, next!!.getBooleanExtra("restart-required", true))

        // A valid code on a listed device signs in and, its stored server still listed, goes Home.
        submit("PREMIUM-1")
        await("home") { next = nextStarted(); next != null }
        assertEquals(HomeActivity::class.java.name, next!!.component!!.className)
        assertEquals("PREMIUM-1", store.getProfile()?.code)
        assertEquals("PREMIUM-1", Preferences(app).userCode)
        assertTrue(premium.isFinishing)
        // The server list groups the servers by the account's categories.
        await("categories") { state.categories.value?.map { it.slug } == listOf("fast", "streaming") }
    }

    @Test
    fun connectReachesTheConnectedStateWithPingAndExitIpThenDisconnectStopsAll() {
        signIn("FULL-1", "uid-galaxy-s21")
        val home = start(Robolectric.buildActivity(HomeActivity::class.java))
        val binding = home.binding
        assertEquals(app.getString(R.string.disconnected), binding.txtStatus.text.toString())

        binding.connectButton.performClick()
        // The account is fetched again before the core starts; then the VPN service is started.
        var started: Intent? = null
        await("VPN service started") { started = shadowOf(app).nextStartedService; started != null }
        assertEquals("action-connect", started!!.action)
        assertTrue("user" in gateway.requests)
        val service = Robolectric.buildService(VPNService::class.java, started)
        services += service
        service.create().startCommand(0, 1)
        await("connected") { binding.txtStatus.text.toString() == app.getString(R.string.connected) }
        assertEquals(1, phone.standIns().count { "libxtls.so run" in it })

        // Connection info: ping and exit address through the core's SOCKS port, shown and stored.
        await("exit ip") { binding.txtIp.text.toString() == "127.0.0.1" }
        await("ping stored") { store.getPing() >= 0 }
        assertEquals(app.getString(R.string.ping, "${store.getPing()}ms"), binding.txtPing.text.toString())

        binding.connectButton.performClick()
        await("disconnected") { !store.isVpnConnected() && phone.standIns().isEmpty() }
        assertEquals(app.getString(R.string.disconnected), binding.txtStatus.text.toString())
    }

    @Test
    fun aFailedPingIsTriedAgainBeforeTheFailureShows() {
        signIn("PREMIUM-1", "uid-pixel-7")
        // A service port that takes each connection and closes it: every ping through it fails.
        ServerSocket(0).use { proxy ->
            val tries = AtomicInteger()
            thread(isDaemon = true) { while (true) (runCatching { proxy.accept() }.getOrNull() ?: break).also { tries.incrementAndGet() }.close() }
            store.saveServicePort(proxy.localPort)
            val home = start(Robolectric.buildActivity(HomeActivity::class.java))
            // The VPN service reports the tunnel up; Home checks the ping through the service port.
            AppBroadcastManager.sendBroadcast(app, "report-connected")
            await("failure shown") { home.binding.txtPing.text.toString() == app.getString(R.string.get_response_failed) }
            assertEquals(6, tries.get())
        }
    }

    @Test
    fun cancellingAConnectKeepsTheDisconnectedStateAfterTheConnectTimer() {
        signIn("FULL-1", "uid-galaxy-s21")
        val home = start(Robolectric.buildActivity(HomeActivity::class.java))
        val binding = home.binding
        binding.connectButton.performClick()
        await("VPN service started") { shadowOf(app).nextStartedService != null }
        binding.cancelButton.performClick()
        // The connecting state's 20 s timer runs out on the disconnected screen.
        val cancelled = System.currentTimeMillis()
        await("timer passed", 30_000) { System.currentTimeMillis() > cancelled + 21_000 }
        assertEquals(app.getString(R.string.tap_to_connect), binding.txtConnectTap.text.toString())
        assertEquals(View.INVISIBLE, binding.connectedIndicator.visibility)
    }

    @Test
    fun aFlowReportPastTheLimitLocksHomeWithinItsReRead() {
        gateway.account("LOWFLOW-1")!!.devices += StubDevice("Phone", "uid-phone", "2024-05-01 10:00:00")
        signIn("LOWFLOW-1", "uid-phone")
        val home = start(Robolectric.buildActivity(HomeActivity::class.java))
        assertTrue(home.binding.connectButton.isEnabled)

        // The metering's report (24 MB past 1000 of 1024) comes back inactive and is stored, as DataUsageManager does.
        val reported = MutableLiveData<User?>()
        runBlocking { repository.startPing(dest, "LOWFLOW-1", 24, reported) }
        await("report answered") { reported.value != null }
        assertEquals(0, reported.value!!.active)
        store.saveProfile(reported.value)

        await("locked", 8_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("flow limit reached.", latestMessage())
        assertFalse(home.binding.connectButton.isEnabled)
        assertEquals("flow limit reached.", home.binding.txtConnectTap.text.toString())
        // The lock is kept: a tap does not connect.
        home.binding.connectButton.performClick()
        idle()
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun theDrawerShowsTheAccountStoresItsTogglesAndOpensTheScreens() {
        signIn("PREMIUM-1", "uid-pixel-7")
        val home = start(Robolectric.buildActivity(HomeActivity::class.java))
        home.binding.menuCard.performClick()
        assertTrue(home.binding.drawerLayout.isDrawerOpen(home.binding.mainNavView))

        assertEquals(app.getString(R.string.premium_user), text(home, R.id.userTypeText))
        assertEquals("1.0", text(home, R.id.usedFlowText))
        assertEquals(app.getString(R.string.flow_gb, "50"), text(home, R.id.flowLimitText))
        assertEquals(app.getString(R.string.days, 30), text(home, R.id.expireDaysText))
        assertEquals("4.26.10 - 25", text(home, R.id.versionText))

        // Block-ads starts on (no file) and is stored off, then on again.
        assertTrue(store.isBlockAds())
        home.findViewById<View>(R.id.blockAdsItem).performClick()
        assertFalse(store.isBlockAds())
        home.findViewById<View>(R.id.blockAdsItem).performClick()
        assertTrue(store.isBlockAds())

        home.findViewById<View>(R.id.aboutItem).performClick()
        assertEquals(AboutActivity::class.java.name, nextStarted()!!.component!!.className)
        home.findViewById<View>(R.id.languageItem).performClick()
        assertEquals(SelectLangActivity::class.java.name, nextStarted()!!.component!!.className)
        home.findViewById<View>(R.id.proxySharingItem).performClick()
        assertEquals("com.alsanex.mtvpn.ui.net_share.proxy.ProxySharingActivity", nextStarted()!!.component!!.className)

        // Dark theme is stored (the system is light, so the first tap turns it on).
        home.findViewById<View>(R.id.darkThemeItem).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, store.getDarkTheme())
        // Back to the default for the tests after this one (the recreations it asks for never run).
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun aDeviceIsRefusedAtTheLimitAndTerminatingOneFreesAPlace() {
        // FULL-1 allows one device and lists the Galaxy; this is another phone.
        signIn("FULL-1", "uid-pixel-7")
        val devices = start(Robolectric.buildActivity(DevicesActivity::class.java, DevicesActivity.newIntent(app, true)))
        val list = devices.binding.devicesList
        // The list is diffed off the main thread.
        await("devices listed") { list.adapter!!.itemCount == 1 }
        assertEquals(app.getString(R.string.maximum_allowed, "1"), devices.binding.maxConnections.text.toString())

        devices.addDevice()
        await("refused") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.device_add_failed) }
        assertEquals(listOf("uid-galaxy-s21"), gateway.account("FULL-1")!!.devices.map { it.uid })

        // Terminating the Galaxy frees the place; the screen offers it and adds this device.
        row(list, 0).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("place offered") { latestMessage() == app.getString(R.string.device_space_available) }
        assertTrue(gateway.account("FULL-1")!!.devices.isEmpty())
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("added") { latestMessage() == app.getString(R.string.device_added_now) }
        assertEquals(listOf("uid-pixel-7"), gateway.account("FULL-1")!!.devices.map { it.uid })

        // Leaving restarts the flow: the session is read again and Home (or the server list) opens.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        var next: Intent? = null
        await("restarted") { next = nextStarted(); next != null }
        assertNotNull(next!!.component)
        assertTrue(devices.isFinishing)
    }

    private fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
