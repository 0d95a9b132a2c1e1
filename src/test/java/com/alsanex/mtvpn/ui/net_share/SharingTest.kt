/*
 * Robolectric tests of sharing the VPN's connection, both over HTTP and SOCKS proxy ports and over
 * a Wi-Fi Direct group. setUp points the app's native library directory at stubs/core, so the
 * services spawn real core processes. It also starts a local HTTP target that answers "hello" and
 * records every "started" and "stopped" broadcast in shareStates. A test drives a screen, takes
 * the service intent it started from the Robolectric shadow, builds that service itself and then
 * fetches from the target through the shared ports. tearDown destroys the services and processes,
 * clears WifiDirectService's static manager fields and waits until no core process remains, so
 * each test starts with none.
 */
package com.alsanex.mtvpn.ui.net_share

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.service.NetShareService
import com.alsanex.mtvpn.service.WifiDirectService
import com.alsanex.mtvpn.ui.net_share.proxy.ProxySharingActivity
import com.alsanex.mtvpn.ui.net_share.wifi.WifiSharingActivity
import com.alsanex.mtvpn.util.AppBroadcastManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiP2pManager
import unnamed.FileSettingsStore
import unnamed.PermissionRequestFragment
import unnamed.RequirementsDialog
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket

/**
 * Proxy sharing and Wi-Fi Direct sharing through the app's screens and services, its Application and
 * Koin module, and the core stand-in of stubs/core; Robolectric's Wi-Fi Direct shadow is the device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SharingTest.ShadowP2pDevice::class])
class SharingTest {

    /** The Wi-Fi Direct device: createGroup makes the group the config names, removeGroup ends it. */
    @Implements(WifiP2pManager::class)
    class ShadowP2pDevice : ShadowWifiP2pManager() {
        /**
         * Records a group-owner group with the config's name and passphrase and makes it the group
         * info the shadow reports for this channel, then lets the stock shadow answer the
         * listener.
         */
        @Implementation
        override fun createGroup(c: WifiP2pManager.Channel?, config: WifiP2pConfig, listener: WifiP2pManager.ActionListener?) {
            group = WifiP2pGroup().apply { setNetworkName(config.networkName); setPassphrase(config.passphrase); setIsGroupOwner(true) }
            setGroupInfo(c, group)
            super.createGroup(c, config, listener)
        }

        /**
         * Clears both the recorded group and the reported group info, so a stop shows as a null
         * group.
         */
        @Implementation
        override fun removeGroup(c: WifiP2pManager.Channel?, listener: WifiP2pManager.ActionListener?) {
            group = null
            setGroupInfo(c, null)
            super.removeGroup(c, listener)
        }

        /**
         * Kept in the companion so tests can read the group without reaching the shadow instance;
         * createGroup and removeGroup are its only writers here.
         */
        companion object {
            var group: WifiP2pGroup? = null
        }
    }

    private lateinit var app: Application
    private lateinit var store: FileSettingsStore
    /**
     * Core processes that the test starts itself, destroyed in tearDown.
     */
    private val processes = mutableListOf<Process>()
    /**
     * Service controllers built by tests, destroyed first in tearDown.
     */
    private val services = mutableListOf<ServiceController<*>>()
    /**
     * Broadcast actions in order of arrival, for example started, started, stopped across a
     * reconnect.
     */
    private val shareStates = mutableListOf<String>()
    /**
     * Bound to port 0 on loopback so the system picks a free port, which is read back through
     * address.port; every path answers 200 with the 5-byte body "hello", matching the declared
     * length of 5.
     */
    private val target = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { body -> body.write("hello".toByteArray()) } }
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The app runs its native core from this directory, so the services start the core found
        // in stubs/core.
        app.applicationInfo.nativeLibraryDir = File("stubs/core").absolutePath
        store = FileSettingsStore(app)
        target.start()
        // Records each started or stopped broadcast that the sharing services send.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { shareStates += intent.action!! }
        }, IntentFilter().apply { addAction("started"); addAction("stopped") }, Context.RECEIVER_EXPORTED)
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        processes.forEach { it.destroy() }
        target.stop(0)
        stopKoin()
        // The service's companion keeps the Wi-Fi Direct manager of this test's Application; the next test gets its own.
        listOf("p2pManager", "p2pChannel").forEach { WifiDirectService::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        // Fails after 15 s if a core is still alive, so a leaked process shows up in the test that
        // leaked it.
        await("cores ended") { cores().isEmpty() }
    }

    /**
     * Polls every 20 ms, idling the main looper before each check so posted work and broadcasts
     * are delivered; it fails with [what] once [timeoutMs] of real time has passed.
     */
    private fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for: $what")
    }

    /** The running core stand-ins (pids): the VPN's of the test and the one NetShareService runs. */
    private fun cores() = ProcessHandle.current().descendants()
        .filter { it.isAlive && "libxtls.so run" in it.info().commandLine().orElse("") }.map { it.pid() }.toList()

    /**
     * Binds port 0 and closes the socket at once, returning the port the system handed out.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** The VPN's side of the service port: a core of its own serving SOCKS there, connecting out directly. */
    private fun startVpnCore(port: Int) {
        // The config arrives on stdin ("stdin:"); output and errors are merged so one reader sees
        // the start line.
        val core = ProcessBuilder("stubs/core/libxtls.so", "run", "-c", "stdin:").redirectErrorStream(true).start()
        processes += core
        // use closes stdin after the write, which ends the config for the core.
        core.outputStream.use {
            // One SOCKS inbound on [port] with no auth, tagged vpn, plus a direct outbound, so
            // traffic through it leaves from this machine.
            it.write("""{"inbounds":[{"tag":"vpn","port":$port,"protocol":"socks","settings":{"auth":"noauth"}}],"outbounds":[{"protocol":"freedom"}]}""".toByteArray())
        }
        val out = core.inputStream.bufferedReader()
        // Blocks until a line contains "started"; if the output ends first, the test fails with
        // "VPN core ended".
        while ("started" !in (out.readLine() ?: error("VPN core ended"))) continue
    }

    /**
     * An HTTP proxy expects the absolute URL in the request line; Connection: close makes the
     * reply end with a close, so readBytes returns the whole response.
     */
    private fun httpGetThroughHttpProxy(proxyPort: Int): String = Socket("127.0.0.1", proxyPort).use { socket ->
        val url = "http://127.0.0.1:${target.address.port}/"
        socket.getOutputStream().write("GET $url HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".toByteArray())
        socket.getInputStream().readBytes().decodeToString()
    }

    /**
     * The JDK socket performs the SOCKS handshake with the proxy; HTTP/1.0 closes after the
     * response, so readBytes ends.
     */
    private fun httpGetThroughSocks(proxyPort: Int): String = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", proxyPort))).use { socket ->
        socket.connect(InetSocketAddress("127.0.0.1", target.address.port), 5_000)
        socket.getOutputStream().write("GET / HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
        socket.getInputStream().readBytes().decodeToString()
    }

    /**
     * Pops the oldest service intent started since the last call, or returns null when none
     * remains.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedService

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun proxySharingServesEachPortWithItsProtocolThroughTheVpnAndStops() {
        val vpnPort = freePort()
        startVpnCore(vpnPort)
        store.saveServicePort(vpnPort)
        File(app.filesDir, "interfaces.dat").writeText("lo")
        val screen = Robolectric.buildActivity(ProxySharingActivity::class.java).setup().get()
        val binding = screen.binding
        assertTrue(binding.localAddresses.text.lines().contains("127.0.0.1"))
        // The inputs open with these values; the test replaces both with free ports.
        assertEquals(listOf("1080", "8080"), listOf(binding.httpInput.text.toString(), binding.socks5Input.text.toString()))

        val (httpPort, socksPort) = freePort() to freePort()
        binding.httpInput.text = httpPort.toString()
        binding.socks5Input.text = socksPort.toString()
        // The tap saves both ports and starts NetShareService, whose intent is then built into the
        // service by hand.
        binding.root.performClick()
        assertEquals(httpPort to socksPort, store.getProxyPorts())
        val start = nextStarted()!!
        // Uses flags 0 and start id 1; a later command on the same controller uses id 2.
        val service = Robolectric.buildService(NetShareService::class.java, start).also { services += it }.create().startCommand(0, 1)
        await("core started") { "started" in shareStates }
        assertEquals(screen.getString(R.string.shared), binding.serviceToggleText.text.toString())
        assertEquals(screen.getString(R.string.enable_vpn_first), toast())
        // The foreground notification's first action carries the stop intent.
        val stop = shadowOf(shadowOf(service.get()).lastForegroundNotification.actions[0].actionIntent).savedIntent
        assertEquals("stop", stop.getStringExtra("action"))

        // The HTTP port must return the target's full reply, with the status line first and the
        // body last.
        assertTrue(httpGetThroughHttpProxy(httpPort).let { it.startsWith("HTTP/1.1 200") && it.endsWith("hello") })
        assertTrue(httpGetThroughSocks(socksPort).endsWith("hello"))

        // The VPN reconnects on another service port: sharing follows it.
        val newVpnPort = freePort()
        startVpnCore(newVpnPort)
        // Ending the first core leaves only the new port, so the next fetch shows that sharing
        // moved to it.
        processes.first().destroy()
        store.saveServicePort(newVpnPort)
        // This broadcast makes NetShareService restart its core on the saved port; the second
        // "started" confirms the restart.
        AppBroadcastManager.sendBroadcast(app, "report-connected")
        await("core restarted") { shareStates.count { it == "started" } == 2 }
        assertTrue(httpGetThroughSocks(socksPort).endsWith("hello"))

        // ActivityManager now lists NetShareService as running, so the next tap on the toggle is a
        // stop.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(
            listOf(ActivityManager.RunningServiceInfo().apply { this.service = ComponentName(app, NetShareService::class.java) })
        )
        binding.root.performClick()
        service.withIntent(nextStarted()!!).startCommand(0, 2)
        // Done only when the last broadcast is stopped and the sole core left is the second VPN
        // core, which means the sharing core has ended.
        await("core stopped") { shareStates.last() == "stopped" && cores() == listOf(processes.last().pid()) }
        assertEquals(screen.getString(R.string.share), binding.serviceToggleText.text.toString())
        // The port inputs are editable again once sharing has stopped.
        assertTrue(binding.httpInput.isEnabled && binding.socks5Input.isEnabled)
    }

    @Test
    fun netShareRestartedStickyWithNoIntentStopsInsteadOfCrashing() {
        // The controller is built without an intent, as on a sticky restart.
        val service = Robolectric.buildService(NetShareService::class.java).also { services += it }.create().get()
        // A null intent must end in a stopped broadcast and stopSelf rather than an exception.
        service.onStartCommand(null, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("stopped"), shareStates)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun wifiSharingRefusesBadInputsThenRunsTheGroupWithNetShareAndStops() {
        val wifi = app.getSystemService(WifiManager::class.java)
        // Wi-Fi is off, so the requirements dialog later offers the enable-Wi-Fi row.
        @Suppress("DEPRECATION") wifi.setWifiEnabled(false)
        val controller = Robolectric.buildActivity(WifiSharingActivity::class.java).setup()
        val screen = controller.get()
        val binding = screen.binding
        assertEquals("DIRECT-MTVPN-", binding.ssidPrefixText.text.toString())
        val shownPassword = binding.passwordInput.text.toString()
        // A password is generated and shown; it must reach the minimum length and differ from the
        // listed value.
        assertTrue(shownPassword.length >= WifiSharingActivity.MIN_PASSWORD_LENGTH && shownPassword != "12345678")

        // Fills the four inputs, taps Share and runs the main looper so that toasts and dialogs
        // appear.
        fun share(ssid: String, password: String, portA: String, portB: String) {
            binding.ssidInput.setText(ssid)
            binding.passwordInput.setText(password)
            binding.portA.setText(portA)
            binding.portB.setText(portB)
            binding.shareCard.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Each invalid input gets its own toast, for the port 1023, then a five-letter password,
        // then a blank SSID; none of them starts a service.
        share("Home", "secret123", "1023", "11080")
        assertEquals(screen.getString(R.string.invalid_ports), toast())
        share("Home", "short", "18080", "11080")
        assertEquals(screen.getString(R.string.invalid_wifi_password), toast())
        share(" ", "secret123", "18080", "11080")
        assertEquals(screen.getString(R.string.invalid_wifi_ssid), toast())
        assertNull(nextStarted())

        // Valid: saved, then the permissions are asked for one by one.
        share("Home", "secret123", "18080", "11080")
        // The SSID, password and ports are saved once all inputs pass, before any permission is
        // asked.
        assertEquals("Home" to "secret123", store.getHotspot())
        assertEquals(18080 to 11080, store.getProxyPorts())
        val permissions = screen.supportFragmentManager.findFragmentByTag("permission_request") as PermissionRequestFragment
        assertEquals(screen.getString(R.string.wifi_direct_permission_message), permissions.binding.messageText.text.toString())
        // The permissions are granted up front, so the tap on the permission card finds them all
        // given and moves on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS)
        permissions.binding.permissionCard.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Then the requirements: Wi-Fi is off, so its row opens the Wi-Fi settings.
        val requirements = screen.supportFragmentManager.findFragmentByTag("wifi-sharing-requirements") as RequirementsDialog
        // The title of the single task row; its parent view takes the click.
        val row = requirements.view!!.findViewById<TextView>(R.id.taskTitle)
        assertEquals(screen.getString(R.string.enable_wifi), row.text.toString())
        (row.parent as android.view.View).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).nextStartedActivity.action)
        @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
        // Resuming after Wi-Fi comes on rechecks the requirements, which closes the dialog.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(requirements.isRemoving || !requirements.isAdded)

        // The Wi-Fi Direct service creates the group, then reports running and starts NetShareService.
        val start = nextStarted()!!
        // The screen starts WifiDirectService with this START action.
        assertEquals("com.alsanex.wifidirectproxy.action.START", start.action)
        val service = Robolectric.buildService(WifiDirectService::class.java, start).also { services += it }.create().startCommand(0, 1)
        // The group name is the prefix shown on the screen plus the SSID that was typed.
        assertEquals("DIRECT-MTVPN-Home", ShadowP2pDevice.group!!.networkName)
        assertEquals("secret123", ShadowP2pDevice.group!!.passphrase)
        // Allows up to 20 s for the service to create the group and report running before the
        // screen shows shared.
        await("running", 20_000) { binding.shareButtonText.text.toString() == screen.getString(R.string.shared) }
        val netShare = nextStarted()!!
        // Once running, WifiDirectService starts NetShareService with the action start.
        assertEquals(NetShareService::class.java.name to "start", netShare.component!!.className to netShare.getStringExtra("action"))

        binding.shareCard.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The second tap produced a stop command for WifiDirectService; delivering it removes the
        // group and stops NetShareService.
        service.withIntent(nextStarted()!!).startCommand(0, 2)
        await("ready") { binding.shareButtonText.text.toString() == screen.getString(R.string.share) }
        assertNull(ShadowP2pDevice.group)
        val netShareStop = nextStarted()!!
        assertEquals(NetShareService::class.java.name to "stop", netShareStop.component!!.className to netShareStop.getStringExtra("action"))
    }

    @Test
    fun wifiDirectServiceWithNoSavedHotspotSavesARandomPassphraseAndStopsCleanlyBeforeTheGroupCheck() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        fun command(action: String) = Intent(app, WifiDirectService::class.java).setAction("com.alsanex.wifidirectproxy.action.$action")
        // No hotspot was saved in this test, so the service must name and secure the group itself.
        val service = Robolectric.buildService(WifiDirectService::class.java, command("START")).also { services += it }.create().startCommand(0, 1)
        assertEquals("DIRECT-MTVPN-robolectri", ShadowP2pDevice.group!!.networkName)
        val passphrase = ShadowP2pDevice.group!!.passphrase
        // The generated passphrase is at least 8 characters, differs from the listed value and is
        // saved as the hotspot password.
        assertTrue(passphrase.length >= 8 && passphrase != "123456789")
        assertEquals(passphrase, store.getHotspot().second)
        // Stopped before the group check 10 s after the group came up: that check must not crash on the cleared manager.
        service.withIntent(command("STOP")).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowP2pDevice.group)
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions from any thread, because the delayed check may fail outside the test
        // thread.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val end = System.currentTimeMillis() + 11_000
        // Runs the looper for 11 s of real time, past the 10 s check; the old handler is restored
        // even if await fails.
        try { await("group check done") { System.currentTimeMillis() > end } } finally { Thread.setDefaultUncaughtExceptionHandler(handler) }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun thePermissionDialogAsksEachInTurnAsksTheDeniedOneAgainAndSurvivesRecreation() {
        val controller = Robolectric.buildActivity(WifiSharingActivity::class.java).setup()
        val screen = controller.get()
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        fun dialog() = screen.supportFragmentManager.findFragmentByTag("permission_request") as PermissionRequestFragment
        // The single permission in the last request the screen made.
        fun asked() = shadowOf(screen).lastRequestedPermission.requestedPermissions.single()
        // The system's permission screen answers the request it was started with.
        fun answer(granted: Boolean) {
            val request = shadowOf(app).nextStartedActivity
            // The result carries the asked permission and its grant result in the platform's
            // permission-request extras, in the form the system screen returns.
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(asked()))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
            idle()
        }
        var result: Boolean? = null
        val location = Manifest.permission.ACCESS_FINE_LOCATION
        val nearby = Manifest.permission.NEARBY_WIFI_DEVICES
        // The fragment gets a message, the permissions to ask for in order and a callback for the
        // outcome.
        PermissionRequestFragment("Allow", mutableListOf(location, nearby)) { result = it }.show(screen.supportFragmentManager, "permission_request")
        idle()

        // A tap asks for the first; a grant moves on to the next.
        dialog().binding.permissionCard.performClick()
        idle()
        assertEquals(location, asked())
        answer(true)
        // Granting location moves straight on to the nearby-devices request without another tap.
        assertEquals(nearby, asked())
        // After a denial of the last one a tap asks for it again.
        answer(false)
        dialog().binding.permissionCard.performClick()
        idle()
        assertEquals(nearby, asked())
        // Granted: the result is handed on, the dialog closes and nothing more is asked.
        answer(true)
        assertEquals(true, result)
        assertNull(screen.supportFragmentManager.findFragmentByTag("permission_request"))
        // No new request was made after the last grant.
        assertEquals(nearby, asked())

        // Recreated by the system (a rotation) while shown, it comes back with its message.
        PermissionRequestFragment("Allow again", mutableListOf(location)) {}.show(screen.supportFragmentManager, "permission_request")
        idle()
        // recreate destroys and rebuilds the activity; the fragment manager restores the dialog
        // under its tag.
        val again = controller.recreate().get()
        val restored = again.supportFragmentManager.findFragmentByTag("permission_request") as PermissionRequestFragment
        // The message survives the recreation.
        assertEquals("Allow again", restored.binding.messageText.text.toString())
    }
}
