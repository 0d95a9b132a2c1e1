/*
 * Exercises the VPN engine end to end under Robolectric. setUp plugs in the Phone, stores the
 * gateway, fetches account FULL-1 from it and registers a receiver that appends every app
 * broadcast to reports. connect follows the Home path: store the server and ports, run
 * TunnelStarter until the commands are prepared, then start VPNService with action-connect and
 * wait for a report. Tests pull traffic through the core's SOCKS inbound and read private fields
 * of VPNService and DataUsageManager by reflection. They check reports, the store and
 * phone.standIns(). tearDown destroys services, stops cores and waits for that list to empty.
 */
package com.alsanex.mtvpn.service

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.GatewayEndpoint
import com.alsanex.mtvpn.models.Server
import com.alsanex.mtvpn.models.ServerCommand
import com.alsanex.mtvpn.models.XrayConfig
import com.alsanex.mtvpn.util.AppBroadcastManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import start.Phone
import unnamed.CoreCleaner
import unnamed.CoreProcess
import unnamed.FileSettingsStore
import unnamed.NetworkRepository
import unnamed.TunnelStarter
import unnamed.XrayProcess
import unnamed.XrayStatsClient
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * The VPN engine through VPNService, the app's Application and Koin module, the core stand-ins of
 * stubs/core (run from the native library folder) and the gateway stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnEngineTest {

    private val phone = Phone()
    private val gateway = phone.gateway
    private lateinit var app: Application
    private lateinit var store: FileSettingsStore
    private lateinit var repository: NetworkRepository
    private lateinit var dest: String
    /**
     * Broadcast actions in arrival order; several tests compare the exact sequence.
     */
    private val reports = mutableListOf<String>()
    private val services = mutableListOf<ServiceController<VPNService>>()

    private fun link(name: String) = ServerCommand("xtls", "proxy", "link://vless://6f1c2a3e-0d4b-4c5e-9f10-2b3c4d5e6f70@127.0.0.1:9?type=tcp&encryption=none#$name", 0)

    @Before
    fun setUp() {
        phone.plugIn()
        app = RuntimeEnvironment.getApplication()
        repository = get(NetworkRepository::class.java)
        store = FileSettingsStore(app)
        dest = phone.dest
        store.saveGateway(Gateway(api = GatewayEndpoint("127.0.0.1", dest)))
        // fetchUser suspends, hence runBlocking; it loads account FULL-1 for a fixed device before
        // any test connects.
        runBlocking { repository.fetchUser(dest, "FULL-1", Device("Galaxy S21", "uid-galaxy-s21", null)) }
        AppBroadcastManager.registerReceiver(app, AppBroadcastManager.getBroadcastReceiver { reports += it })
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        CoreCleaner.stopAll(app)
        phone.stop()
        // No core or tun2socks stand-in outlives a test.
        await("stand-ins ended") { phone.standIns().isEmpty() }
    }

    /**
     * The main looper is idled before each check so posted broadcasts are delivered. The condition
     * is polled every 20 ms, and on timeout fail names the condition and lists the reports so far.
     */
    private fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for: $what (reports: $reports)")
    }

    /** As Home does: the starter stores the server's core commands on two free ports; the VPN connects. */
    private fun connect(server: Server, until: String = "report-connected"): Pair<VPNService, Int> {
        // Two free ports: the first is the service port returned to the caller for SOCKS traffic,
        // the second is the outbound port.
        val (servicePort, outboundPort) = CoreProcess.freePorts(0, 2)
        store.saveServer(server)
        store.saveServicePort(servicePort)
        var prepared = false
        // The callback only flips prepared, and the next line waits for it before VPNService is
        // started.
        TunnelStarter(server, app, dest, repository).start(servicePort, outboundPort) { prepared = true }
        await("commands prepared") { prepared }
        val controller = Robolectric.buildService(VPNService::class.java, Intent(app, VPNService::class.java).setAction("action-connect"))
        services += controller
        controller.create().startCommand(0, 1)
        // until defaults to report-connected; the consent test passes report-disconnected.
        await(until) { until in reports }
        return controller.get() to servicePort
    }

    /**
     * Reads the private usageManager field by reflection, so renaming that field breaks these
     * tests.
     */
    private fun meter(service: VPNService) = VPNService::class.java.getDeclaredField("usageManager").apply { isAccessible = true }.get(service) as DataUsageManager

    /** Bytes downloaded from a local server through the SOCKS inbound of the core. */
    private fun downloadThroughCore(socksPort: Int, size: Int): Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { target ->
        thread { target.accept().use { it.getOutputStream().write(ByteArray(size)) } }
        Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))).use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", target.localPort), 5_000)
            // readBytes runs until the target closes after writing size bytes, so the count equals
            // size when the proxy carries everything.
            socket.getInputStream().readBytes().size
        }
    }

    @Test
    fun shareLinkConnectsMetersTrafficToTheGatewayAndDisconnects() {
        // Baseline usage taken before connecting, so the later delta counts only this test's
        // traffic.
        val usedBefore = gateway.account("FULL-1")!!.usedFlow
        val (service, socksPort) = connect(Server(1, "Local", "127.0.0.1", null, null, "vless", "de", 1400, "proxy", "tcp", listOf(link("local"))))

        assertEquals(listOf("report-connecting", "report-connected"), reports)
        assertTrue(store.isVpnConnected())
        // After connecting, exactly one core process and one tun2socks process run.
        assertEquals(1, phone.standIns().count { "libxtls.so run" in it })
        assertEquals(1, phone.standIns().count { "libtun2socks.so" in it })
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel("vpn_service"))

        // 3 MB through the inbound, then the metering step reports the growth (the core's stats) to the gateway.
        assertEquals(3 shl 20, downloadThroughCore(socksPort, 3 shl 20))
        val metering = meter(service)
        // reportUsage is called on every poll until the gateway has seen a flow request, for up to
        // 20 s.
        await("flow report", 20_000) {
            runBlocking { metering.reportUsage(store, repository) }
            "flow" in gateway.requests
        }
        val usedAfter = gateway.account("FULL-1")!!.usedFlow
        // On failure the message shows both usage values.
        assertTrue("used $usedBefore -> $usedAfter", usedAfter - usedBefore >= 3)
        await("returned user stored") { store.getProfile()?.usedFlow == usedAfter }

        // onStartCommand is called directly on the running instance with startId 2.
        service.onStartCommand(Intent(app, VPNService::class.java).setAction("action-disconnect"), 0, 2)
        await("report-disconnected") { "report-disconnected" in reports }
        await("processes gone", 5_000) { phone.standIns().isEmpty() }
        assertTrue(!store.isVpnConnected())
    }

    @Test
    fun withoutVpnConsentTheConnectEndsDisconnected() {
        // refused is a static flag, so it is reset in finally to keep establish() working for
        // later tests.
        ShadowVpnBuilder.refused = true
        try {
            connect(Server(1, "Local", "127.0.0.1", null, null, "vless", "de", 1400, "proxy", "tcp", listOf(link("local"))), "report-disconnected")
        } finally {
            ShadowVpnBuilder.refused = false
        }
        // A refused establish() takes the service from connecting through disconnecting to
        // disconnected.
        assertEquals(listOf("report-connecting", "report-disconnecting", "report-disconnected"), reports)
        await("processes gone", 5_000) { phone.standIns().isEmpty() }
    }

    @Test
    fun aSecondConnectStopsTheUsageMeterOfTheFirst() {
        val (service, _) = connect(Server(1, "Local", "127.0.0.1", null, null, "vless", "de", 1400, "proxy", "tcp", listOf(link("local"))))
        val first = meter(service)
        // A second action-connect on the same running service.
        service.onStartCommand(Intent(app, VPNService::class.java).setAction("action-connect"), 0, 2)
        // !== compares identity, so only a newly created meter ends the wait.
        await("a new meter") { meter(service) !== first }
        // The first meter's private running flag must be false once it is replaced.
        assertFalse(DataUsageManager::class.java.getDeclaredField("running").apply { isAccessible = true }.getBoolean(first))
    }

    @Test
    fun statsOfACoreThatCannotStartComeBackAsNull() {
        // A copy of the app info whose native library folder is a path under filesDir that nothing
        // creates.
        val info = ApplicationInfo(app.applicationInfo).apply { nativeLibraryDir = File(app.filesDir, "none").path }
        // -1 marks "no answer yet", so a null result can be told apart from no callback.
        var total: Long? = -1
        // The ContextWrapper only overrides getApplicationInfo, so the client looks for its binary
        // in the empty folder.
        XrayStatsClient("127.0.0.1:1", object : ContextWrapper(app) { override fun getApplicationInfo() = info }).collectStats { total = it }
        await("stats answered") { total != -1L }
        assertNull(total)
    }

    @Test
    fun blockAdsSendsTheAdsDomainsOfALinkConfigToABlackhole() {
        // Sets the ad-block flag and returns the config string that execute passes to its
        // callback, for port 10808.
        fun coreConfig(blockAds: Boolean): String {
            store.setBlockAds(blockAds)
            var stdin: String? = null
            XrayProcess(app, repository, dest, emptyList()).execute(link("ads").content!!, 10808) { _, _, _, config -> stdin = config }
            return stdin!!
        }
        val blocking = JSONObject(coreConfig(true))
        // The blocking rule comes first in the routing rules.
        val rule = blocking.getJSONObject("routing").getJSONArray("rules").getJSONObject(0)
        assertEquals("geosite:category-ads-all", rule.getJSONArray("domain").getString(0))
        val outbounds = blocking.getJSONArray("outbounds")
        // single fails unless exactly one outbound has the rule's outboundTag.
        val blackhole = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.single { it.getString("tag") == rule.getString("outboundTag") }
        assertEquals("blackhole", blackhole.getString("protocol"))

        // Off, the config is the link's alone.
        assertEquals(XrayConfig().parse(link("ads").content!!.removePrefix("link://"), 10808).toJson(), coreConfig(false))
    }

    @Test
    fun ordersWrittenToTheOrderFileReachTheRunningService() {
        val (service, _) = connect(Server(1, "Local", "127.0.0.1", null, null, "vless", "de", 1400, "proxy", "tcp", listOf(link("local"))))

        // Cleared so the next waits only see reports caused by the written orders.
        reports.clear()
        store.saveVpnOrder("action-status")
        await("status re-reported") { "report-connected" in reports }

        store.saveVpnOrder("action-disconnect")
        await("report-disconnected") { "report-disconnected" in reports }
        await("processes gone", 5_000) { phone.standIns().isEmpty() }
        // The order file is emptied once the service has acted on it.
        assertEquals("", store.vpnOrder)

        // Low memory is recorded as the splash screen reads it.
        service.onLowMemory()
        assertEquals("killed-extra", store.lowMemoryStatus)
    }

    @Test
    fun unknownCommandsAreSkippedAndTheServerStillConnects() {
        val commands = listOf(
            ServerCommand("xtls", "proxy", "foo://not-a-config", 0),
            ServerCommand("no-such-core", "proxy", "link://whatever", 0),
            link("local"),
        )
        val (_, socksPort) = connect(Server(3, "Mixed", "127.0.0.1", null, null, "vless", "de", 1400, "proxy", "tcp", commands))

        // The unknown core is not stored; the foo:// config is refused by the core, which ends.
        assertEquals(2, store.getCommands()?.size)
        // Waits until only one xtls core remains, the one given the valid link.
        await("refused core ended", 5_000) { phone.standIns().count { "libxtls.so run" in it } == 1 }
        // 1000 bytes still pass through the service port.
        assertEquals(1000, downloadThroughCore(socksPort, 1000))
    }
}
