/*
 * Drives a Quick Settings tile that shows the VPN service's state and toggles the connection from
 * it. The service reports its state as string broadcasts, and stateReceiver stores each report in
 * lastState and paints it through applyState, which also sets the busy flag that gates onClick.
 * onStartListening registers the receiver and seeds the state, either directly when the service is
 * stopped or by asking the running service for its status. A tap while disconnected picks two free
 * ports, starts a TunnelStarter and, through its callback, launches VPNService; a tap while
 * connected hands disconnection to VpnConnector.
 */
package com.alsanex.mtvpn.service

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.models.Server
import com.alsanex.mtvpn.ui.splash.SplashActivity
import com.alsanex.mtvpn.util.AppBroadcastManager
import org.koin.android.ext.android.inject
import unnamed.CoreProcess
import unnamed.FileSettingsStore
import unnamed.NetworkRepository
import unnamed.TunnelStarter
import unnamed.VpnConnector
import unnamed.Strings
import unnamed.ZipUtils

class VPNServiceTile : TileService() {

    val networkRepository: NetworkRepository by inject()
    /**
     * Lazy because a Service's applicationContext is not available until the system has attached
     * it, after construction.
     */
    val fileStore: FileSettingsStore by lazy { FileSettingsStore( applicationContext) }

    /**
     * onClick acts only when this is exactly "report-connected" or "report-disconnected", so null
     * or any other report makes taps do nothing.
     */
    var lastState: String? = null
    /**
     * True while a transition is in progress or no server is stored, and onClick ignores taps
     * until applyState receives "report-connected" or "report-disconnected".
     */
    var busy: Boolean = false

    // Only state reports update the tile; action broadcasts are ignored.
    var stateReceiver: BroadcastReceiver = AppBroadcastManager.getBroadcastReceiver {
        // containsMatchIn matches the substring anywhere, so the "action-status" request sent by
        // onStartListening is skipped too; any other string becomes lastState even if applyState
        // has no branch for it.
        if ("action".toRegex().containsMatchIn(it)) return@getBroadcastReceiver
        lastState = it
        applyState(it)
    }

    val vpnConnector : VpnConnector by lazy { VpnConnector(this) }

    fun startSplashActivity() {
        // From API 34 the Intent overload of startActivityAndCollapse is deprecated, so the launch
        // is wrapped in a PendingIntent, which needs a mutability flag such as FLAG_IMMUTABLE from
        // API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val intent = Intent()
            intent.component = ComponentName(
                "com.alsanex.mtvpn",
                "com.alsanex.mtvpn.ui.splash.SplashActivity"
            )
            // NEW_TASK is required when starting an activity from a service context; CLEAR_TASK
            // makes the splash screen start a fresh task instead of stacking on an existing one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

            startActivityAndCollapse(
                PendingIntent.getActivity(
                    applicationContext,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(Intent(this, SplashActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }

    fun connectWithPorts(
        server: Server, servicePort: Int, outboundPort: Int
    ) {
        // Without a stored gateway an empty string is handed to TunnelStarter.
        val gateway: String = fileStore.getGateway()?.dest ?: ""
        // startVpnConnection is passed as the callback to start, so VPNService is launched by
        // TunnelStarter rather than directly here.
        TunnelStarter(server, this, gateway, networkRepository).start(
            servicePort,
            outboundPort
        ) { startVpnConnection() }
    }

    private fun startVpnConnection() {
        val i = Intent(applicationContext, VPNService::class.java)
        // Same action string and "toast" extra that VPNService receives for a connect request.
        i.action = "action-connect"
        i.putExtra("toast", true)

        // From API 26 a background app must use startForegroundService, and the service then has
        // to call startForeground promptly or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(i)
        } else applicationContext.startService(i)
    }

    @SuppressLint("NewApi")
    fun applyState(state: String) {

        // qsTile is null while the tile is not bound, so broadcasts arriving then change lastState
        // but not the display.
        val tile = qsTile ?: return

        // On API 29 and later the tile has a subtitle, so the app name goes in the label and the
        // status below it; older versions show the status as the label. Strings with no branch
        // leave the tile unchanged.
        when (state) {
            "report-connected" -> {
                tile.state = Tile.STATE_ACTIVE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.subtitle = getString(Strings.connected)
                    tile.label = getString(Strings.app_name)
                } else {
                    tile.label = getString(Strings.connected)
                }
                tile.icon = android.graphics.drawable.Icon.createWithResource(
                    this,
                    R.drawable.ic_tile_connect
                )
                busy = false
                tile.updateTile()
            }

            "report-connecting" -> {
                tile.state = Tile.STATE_INACTIVE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.subtitle = getString(Strings.connecting)
                    tile.label = getString(Strings.app_name)
                } else {
                    tile.label = getString(Strings.connecting)
                }
                tile.icon = android.graphics.drawable.Icon.createWithResource(
                    this,
                    R.drawable.ic_logo
                )
                busy = true
                tile.updateTile()
            }

            "report-disconnected" -> {
                tile.state = Tile.STATE_INACTIVE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.subtitle = getString(Strings.disconnected)
                    tile.label = getString(Strings.app_name)
                } else {
                    tile.label = getString(Strings.disconnected)
                }
                tile.icon = android.graphics.drawable.Icon.createWithResource(
                    this,
                    R.drawable.ic_logo
                )
                busy = false
                tile.updateTile()
            }

            "report-disconnecting" -> {
                tile.state = Tile.STATE_INACTIVE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.subtitle = getString(Strings.disconnecting)
                    tile.label = getString(Strings.app_name)
                } else {
                    tile.label = getString(Strings.disconnecting)
                }
                tile.icon = android.graphics.drawable.Icon.createWithResource(
                    this,
                    R.drawable.ic_logo
                )
                busy = true
                tile.updateTile()
            }

            "wait" -> {
                tile.state = Tile.STATE_INACTIVE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.subtitle = getString(Strings.please_wait)
                    tile.label = getString(Strings.app_name)
                } else {
                    tile.label = getString(Strings.please_wait)
                }
                tile.icon = android.graphics.drawable.Icon.createWithResource(
                    this,
                    R.drawable.ic_logo
                )
                busy = true
                tile.updateTile()
            }

            "no-server" -> {
                // STATE_UNAVAILABLE greys the tile, and busy stays true until onStartListening
                // finds a stored server and seeds a new state.
                tile.state = Tile.STATE_UNAVAILABLE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.subtitle = getString(Strings.no_active_server)
                    tile.label = getString(Strings.app_name)
                } else {
                    tile.label = getString(Strings.no_active_server)
                }
                tile.icon = android.graphics.drawable.Icon.createWithResource(
                    this,
                    R.drawable.ic_logo
                )
                busy = true
                tile.updateTile()
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    override fun onClick() {
        // Checked before anything else, so repeated taps during "wait", a transition or
        // "no-server" have no effect.
        if (busy) return
        super.onClick()
        if (lastState == "report-connected") {
            vpnConnector.disconnect()
            return
        } else if (lastState == "report-disconnected") {
            // applyState does not touch lastState, so it stays "report-disconnected"; if no server
            // is stored, the tile remains in wait with busy set until a later state is applied.
            applyState("wait")

            val server = fileStore.getServer()
            if(server == null){
                Toast.makeText(this, Strings.no_active_server_start_app, Toast.LENGTH_SHORT).show()
                startSplashActivity()
                return
            }

            // First port is the service port, second the outbound port.
            (CoreProcess.freePorts(0, 2)).let {
                // Only the service port is persisted; the outbound port is passed straight on to
                // the tunnel.
                val sp = FileSettingsStore(this)
                sp.saveServicePort(it[0])

                connectWithPorts(
                    server = server,
                    it[0], it[1]
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onStartListening.
        AppBroadcastManager.unregisterReceiver(this, stateReceiver)
    }

    override fun onStartListening() {
        super.onStartListening()
        // Registered before the state is seeded so the reply to "action-status" below reaches the
        // receiver.
        AppBroadcastManager.registerReceiver(this, stateReceiver)

        if(FileSettingsStore(this).getServer() == null){
            applyState("no-server")
            return
        }

        val serviceStopped = !(ZipUtils.isServiceRunning(
            this,
            VPNService::class.java
        ))

        if (serviceStopped) {
            applyState("report-disconnected")
            lastState = "report-disconnected"
        } else {
            // Clearing lastState keeps taps inert until the running service answers
            // "action-status" with a report that the receiver stores.
            lastState = null
            AppBroadcastManager.sendBroadcast(this, "action-status")
        }
    }

    override fun onTileAdded() {
        super.onTileAdded()
        // Only paints the tile; lastState is left for onStartListening to set.
        applyState("report-disconnected")
    }
}
