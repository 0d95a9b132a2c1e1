/*
 * Runs the VPN as an Android VpnService driven by intents whose action is "action-status",
 * "action-connect" or "action-disconnect", some of which arrive through a broadcast receiver or
 * VpnController orders and are fed straight into onStartCommand. A connect starts a
 * CommandManager, and only its ping callback goes on to register the network callback, establish
 * the tunnel descriptor, start the process from VpnController and bring the service to the
 * foreground. Progress is kept in the reportState string, and setReportState is the one place that
 * changes it after construction, mirroring it to the store and two broadcast channels. The tunnel
 * descriptor lives in the shared TunnelHolder, so every teardown path closes and nulls it there.
 */
package com.alsanex.mtvpn.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.util.AppBroadcastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import unnamed.AppContext
import unnamed.CommandManager
import unnamed.FileSettingsStore
import unnamed.LocaleWrapper
import unnamed.NetworkRepository
import unnamed.NotificationFactory
import unnamed.Preferences
import unnamed.StatusBroadcaster
import unnamed.Strings
import unnamed.TunnelHolder
import unnamed.VpnController

class VPNService : VpnService() {

    private val store by lazy { createStore(this) }
    private val networkRepository: NetworkRepository by inject()
    /**
     * One of "report-connecting", "report-connected", "report-disconnecting",
     * "report-disconnected" or "report-low-mem-called".
     */
    private var reportState = "report-disconnected"
    private val tunnelHelper = VpnController(this, store)
    /**
     * setReportState broadcasts through the same manager, so report actions come back here;
     * dropping them keeps them out of onStartCommand, where an unknown action throws.
     */
    private val broadcastReceiver = AppBroadcastManager.getBroadcastReceiver { action: String ->
        sendActionIfNotReport(
            this,
            action
        )
    }

    private val networkRequest by lazy { createNetworkRequest() }

    private val connectivityManager by lazy { getConnectivity(this) }


    /**
     * One instance serves every register and unregister call, so unregistering matches what was
     * registered.
     */
    private val networkCallback by lazy { createNetworkCallback(this) }

    private var running = false

    /**
     * Refreshed from the "toast" extra of each start intent; it gates every toast.
     */
    private var showToast = false


    companion object {
        /**
         * Matches only networks that offer internet and are not restricted.
         */
        private fun createNetworkRequest(): NetworkRequest {
            return NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).build()
        }

        private fun createNetworkCallback(service: VPNService): ServiceNetworkCallback {
            return ServiceNetworkCallback(service)
        }

        private fun createStore(service: VPNService): FileSettingsStore {
            return FileSettingsStore(service)
        }

        /**
         * No-op onFinished for connects started by intent.
         */
        private fun ignoreBoolean(boolean: Boolean) = Unit

        private fun getConnectivity(service: VPNService): ConnectivityManager {
            return service.getSystemService(
                Context.CONNECTIVITY_SERVICE,
            ) as ConnectivityManager

        }

        /**
         * Calls onStartCommand directly with zero flags and startId, so the action runs at once on
         * the caller's thread.
         */
        fun sendAction(service: VPNService, action: String) {
            service.onStartCommand(Intent().setAction(action), 0, 0)
        }

        /**
         * A null result means the proxy ping failed; otherwise it is stored as the latest ping and
         * as the current server's ping.
         */
        private fun showPingResult(service: VPNService, ms: Long?) {
            if (ms == null) {
                Toast.makeText(
                    service,
                    Strings.connection_failed,
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            val ping = ms.toInt()
            service.store.savePing(ping)
            service.store.putServerPing(service.store.getServer()?.id, ping)
            Toast
                .makeText(
                    service,
                    service.getString(Strings.ping, "${ms}ms"),
                    Toast.LENGTH_SHORT
                )
                .show()
        }

        private fun sendActionIfNotReport(service: VPNService, action: String) {
            if (action.contains("report")) {
                return
            }
            sendAction(service, action)
        }

        /**
         * A null ping stops here, so no tunnel is built. Other values are saved; only non-negative
         * ones are stored for the server. With toasts on, -9 shows the checking toast and starts a
         * proxy ping whose results reach showPingResult, while any other value is shown, e.g. 42
         * as "42ms". The network and tunnel steps run for every non-null ping.
         */
        private fun handlePingResult(service: VPNService, onFinished: (Boolean) -> Unit, ping: Int?) {
            if (ping == null) return
            service.store.savePing(ping)
            if (ping >= 0) {
                service.store
                    .putServerPing(service.store.getServer()?.id, ping)
            }
            if (service.showToast) if (ping == -9) {
                Toast.makeText(
                    service,
                    Strings.connection_checking, Toast.LENGTH_SHORT
                ).show()

                // The observer runs showPingResult for each value set on this LiveData, which
                // pingViaProxy gets on the IO dispatcher along with the service port.
                MutableLiveData<Long?>()
                    .apply {
                        observeForever { showPingResult(service, it) }
                        CoroutineScope(Dispatchers.IO).launch {
                            service.networkRepository.pingViaProxy(this@apply, FileSettingsStore(service).getServicePort())
                        }
                    }
            } else Toast.makeText(
                service,
                service.getString(Strings.ping, "${ping}ms"), Toast.LENGTH_SHORT
            ).show()
            // A connect while connected: the callback's earlier registration goes first.
            try {
                service.connectivityManager.unregisterNetworkCallback(service.networkCallback)
            } catch (_: Exception) {
            }
            // Keeps ServiceNetworkCallback updating the underlying network while connected.
            service.connectivityManager.requestNetwork(
                service.networkRequest, service.networkCallback
            )
            Log.d("VpnService", "startVpnService: calling establishVpnTunnel")
            service.establishTunnel(
                service.tunnelHelper, onFinished
            )
        }
    }

    private var process: Process? = null

    private var commandManager: CommandManager? = null


    private var usageManager: DataUsageManager? = null

    /**
     * Replaces any earlier CommandManager; the tunnel is set up later from its ping callback, not
     * here.
     */
    private fun connect(onFinished: (Boolean) -> Unit): Int {
        setReportState("report-connecting")
        if (showToast) Toast.makeText(
            this,
            Strings.connecting, Toast.LENGTH_SHORT
        ).show()
        commandManager?.stopAll()
        commandManager = CommandManager(networkRepository).apply {
            start(this@VPNService) { ping ->
                handlePingResult(this@VPNService, onFinished, ping)
            }
        }
        return START_NOT_STICKY
    }


    /**
     * Silent mode skips the state reports and toasts. From N on, only the foreground notification
     * is removed; stopSelf runs only below N.
     */
    private fun disconnect(silent: Boolean = false): Int {
        if (!silent) setReportState("report-disconnecting")
        if (!silent && showToast) Toast.makeText(
            this,
            Strings.disconnecting, Toast.LENGTH_SHORT
        ).show()
        TunnelHolder.descriptor?.close()
        TunnelHolder.descriptor = null
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
        }
        process?.destroy()
        process = null
        commandManager?.stopAll()
        usageManager?.stop()
        tunnelHelper.stop()
        if (!silent) {
            setReportState("report-disconnected")
            if (showToast) Toast.makeText(
                this,
                Strings.disconnected,
                Toast.LENGTH_SHORT
            ).show()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(
            STOP_FOREGROUND_REMOVE
        )
        else stopSelf()
        return START_NOT_STICKY
    }

    /**
     * Applies the stored language to the service context; a null base is passed through.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(
            newBase?.let { LocaleWrapper(it).wrap(Preferences(it).getLanguage()) }
                ?: newBase
        )
    }

    private fun establishTunnel(helper: VpnController, onFinished: (Boolean) -> Unit) {
        Log.d("VpnService", "establishVpnTunnel: called")
        protect(store.getServicePort())
        // A descriptor from an earlier connect is closed once the new one replaces it.
        val earlier = TunnelHolder.descriptor
        // establish returns null when the user has not granted VPN consent.
        TunnelHolder.descriptor = helper.configureBuilder(
            sessionName = "/MTVpnPerAppSession",
            builder = Builder()
        ).establish()
        earlier?.close()
        // Without VPN consent no descriptor is established: the connect fails and is torn down.
        if (TunnelHolder.descriptor == null) {
            disconnect()
            return
        }
        // A reconnect reuses a running process rather than starting a second one.
        if (process == null) {
            process = helper.startTun2Socks()
        }

        // If the state left connecting meanwhile, this returns without reporting connected,
        // tracking usage or showing the notification.
        if (reportState != "report-connecting") {
            return
        }

        // A null process means it could not be started, so the tunnel is torn down.
        if (process != null) {
            usageManager?.stop()
            usageManager = DataUsageManager().apply {
                start(this@VPNService, networkRepository)
            }
            setReportState("report-connected")
            onFinished(true)
            showForegroundNotification()
        } else {
            disconnect()
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppBroadcastManager.registerReceiver(this, broadcastReceiver)
    }

    /**
     * The steps share one catch; unregistering is last because it throws when the callback was
     * never registered and would skip anything after it.
     */
    override fun onDestroy() {
        try {
            tunnelHelper.stop()
            commandManager?.stopAll()
            usageManager?.stop()
            process?.destroy()
            process = null
            TunnelHolder.descriptor?.close()
            TunnelHolder.descriptor = null
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
        }
        super.onDestroy()
        AppBroadcastManager.unregisterReceiver(this, broadcastReceiver)
        running = false
    }

    /**
     * Records and reports the low-memory call but does not stop the tunnel.
     */
    override fun onLowMemory() {
        store.saveLowMemoryStatus("killed-extra")
        setReportState("report-low-mem-called")
        super.onLowMemory()
    }

    /**
     * Consent was withdrawn: tears down like disconnect but leaves tunnelHelper running, shows no
     * toasts and keeps the foreground state.
     */
    override fun onRevoke() {
        super.onRevoke()
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
        }
        process?.destroy()
        process = null
        commandManager?.stopAll()
        usageManager?.stop()
        TunnelHolder.descriptor?.close()
        TunnelHolder.descriptor = null
        setReportState("report-disconnected")
    }

    /**
     * Without a descriptor, a transitional state such as "report-connecting" is re-broadcast and
     * the service stays sticky, while "report-connected" or "report-disconnected" becomes a silent
     * disconnect. With a descriptor, connected is reported.
     */
    private fun handleStatus(): Int = if (TunnelHolder.descriptor == null) {
        if (reportState != "report-connected" && reportState != "report-disconnected") {
            setReportState(reportState)
            START_STICKY
        } else {
            setReportState("report-disconnected")
            disconnect(true)
        }
    } else {
        setReportState("report-connected")
        START_STICKY
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The system restarts a sticky service with a null intent; then anything not already
        // disconnected is torn down silently.
        if (intent == null) {
            if (reportState != "report-disconnected") {
                return disconnect(silent = true)
            }
            return START_NOT_STICKY
        }

        showToast = intent.getBooleanExtra("toast", false)
        // Orders from the controller are fed back in as actions; the observer is attached only
        // while the controller is not running.
        if (!tunnelHelper.isRunning()) {
            tunnelHelper.observeOrders { sendAction(this, it) }
        }


        return when (intent.action) {
            "action-status" -> handleStatus()
            "action-connect" -> connect(::ignoreBoolean)
            "action-disconnect" -> disconnect()
            else -> throw NoSuchFieldException("Action '${intent.action}' is not defined.")
        }

    }

    /**
     * The store's connected flag is true only for "report-connected".
     */
    private fun setReportState(report: String) {
        reportState = report
        store.setVpnConnected(report == "report-connected")
        StatusBroadcaster.send(AppContext.get(), report)
        AppBroadcastManager.sendBroadcast(this, report)
    }

    private var notification: Notification? = null

    /**
     * Built once; tapping it sends "action-disconnect" to this service.
     */
    private fun showForegroundNotification() {
        if (notification == null) {
            notification = NotificationFactory.build(this, "vpn_service", Intent(this, VPNService::class.java).apply {
                this.action = "action-disconnect"
            }
            )
        }
        val notificationService =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id makes repeated calls replace the same notification.
        val notificationId = 1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel("vpn_service", "VPN Controls", NotificationManager.IMPORTANCE_LOW)
            notificationService.createNotificationChannel(
                channel
            )
        }
        // From API 34 the foreground type must be passed; special use is used here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(notificationId, notification!!, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(notificationId, notification)
    }
}
