/*
 * Checks the Quick Settings tile against the real VPNService under Robolectric. ShadowVpnBuilder
 * supplies a tun descriptor and ShadowQsTileService supplies the tile. setUp starts the phone and
 * stores a gateway at its address. Each test builds tiles, and any services, into lists that
 * tearDown destroys, tiles first and then services. After that CoreCleaner stops the cores, the
 * phone stops, and teardown waits up to 5 s for every child process of the JVM to end. The tile's
 * lastState follows broadcast reports, and a tap either starts VPNService or opens the app.
 */
package com.alsanex.mtvpn.service

import android.content.Intent
import android.service.quicksettings.Tile
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.GatewayEndpoint
import com.alsanex.mtvpn.models.Server
import com.alsanex.mtvpn.models.ServerCommand
import com.alsanex.mtvpn.ui.splash.SplashActivity
import com.alsanex.mtvpn.util.AppBroadcastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import start.Phone
import unnamed.CoreCleaner
import unnamed.FileSettingsStore
import unnamed.Strings

/** The Quick Settings tile: its state follows VPNService's reports; a tap connects, disconnects or opens the app. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowQsTileService::class])
class VPNServiceTileTest {

    private val phone = Phone()
    /**
     * A getter, so phone.app is read on each use rather than captured at construction.
     */
    private val app get() = phone.app
    private lateinit var store: FileSettingsStore
    /**
     * Collected so tearDown can destroy every created service and tile, even when an assertion
     * fails midway.
     */
    private val services = mutableListOf<ServiceController<VPNService>>()
    private val tiles = mutableListOf<VPNServiceTile>()

    @Before
    fun setUp() {
        phone.start()
        store = FileSettingsStore(app)
        store.saveGateway(Gateway(api = GatewayEndpoint("127.0.0.1", phone.dest)))
    }

    @After
    fun tearDown() {
        tiles.forEach { it.onDestroy() }
        services.forEach { it.destroy() }
        CoreCleaner.stopAll(app)
        phone.stop()
        // Waits until no descendant process of this JVM is alive, so core processes from one test
        // never reach the next.
        phone.await(5_000) { ProcessHandle.current().descendants().noneMatch { it.isAlive } }
    }

    /**
     * create() runs onCreate, and the tile is recorded for teardown before it is returned.
     */
    private fun tile() = Robolectric.buildService(VPNServiceTile::class.java).create().get().also { tiles += it }

    @Test
    fun withAStoredServerATapConnectsThroughVpnServiceAndTheNextDisconnects() {
        val link = "link://vless://6f1c2a3e-0d4b-4c5e-9f10-2b3c4d5e6f70@127.0.0.1:9?type=tcp&encryption=none#local"
        store.saveServer(Server(1, "Local", "127.0.0.1", null, null, "vless", "de", 1400, "proxy", "tcp", listOf(ServerCommand("xtls", "proxy", link, 0))))
        val tile = tile()
        tile.onStartListening()
        // With no VPN running, onStartListening leaves lastState at report-disconnected.
        assertEquals("report-disconnected", tile.lastState)

        tile.onClick()
        var start: Intent? = null
        // nextStartedService hands each started intent out once, so the condition keeps it in
        // start the moment it appears.
        assertTrue(phone.await { shadowOf(app).nextStartedService?.also { start = it } != null })
        assertEquals("action-connect", start!!.action)
        assertEquals(true, start!!.getBooleanExtra("toast", false))
        // The tap also stored the server's one command for the service to run.
        assertEquals(1, store.getCommands()?.size)

        // The service started as asked reports connected, and the tile shows it; a tap disconnects.
        services += Robolectric.buildService(VPNService::class.java, start).create().startCommand(0, 1)
        assertTrue(phone.await { tile.lastState == "report-connected" })
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        assertTrue(phone.await { tile.lastState == "report-disconnected" })
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun withoutAServerTheTileIsUnavailableAndATapOpensTheApp() {
        val tile = tile()
        tile.onStartListening()
        // With no stored server the tile is unavailable, and the first tap starts no activity.
        assertEquals(Tile.STATE_UNAVAILABLE, tile.qsTile.state)
        tile.onClick()
        assertNull(shadowOf(app).nextStartedActivity)

        // Once the VPN reports disconnected, a tap finds no server and opens the app.
        AppBroadcastManager.sendBroadcast(app, "report-disconnected")
        // The await result is ignored here; the assertions below fail if the state never arrived.
        phone.await(1_000) { tile.lastState == "report-disconnected" }
        tile.onClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        assertEquals(app.getString(Strings.no_active_server_start_app), ShadowToast.getTextOfLatestToast())
    }
}
