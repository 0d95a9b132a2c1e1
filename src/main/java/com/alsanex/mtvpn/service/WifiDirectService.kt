/*
 * Runs a started service that creates a Wi-Fi Direct group and keeps it in the foreground with a
 * notification. It starts NetShareService once the group is confirmed and stops it on shutdown.
 * The companion keeps the P2P manager, channel, status string and client count for the whole
 * process, so static callers and the running service see the same values. Callers use
 * enableSharing, disableSharing and requestStatus, which send START or STOP commands or query
 * group info; status changes are broadcast as SEND_STATUS with the client count. A receiver
 * registered in onCreate answers GET_STATUS and STOP broadcasts and refreshes status from system
 * P2P broadcasts.
 */
package com.alsanex.mtvpn.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.alsanex.mtvpn.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.FileSettingsStore
import unnamed.LocaleWrapper
import unnamed.NotificationFactory
import unnamed.Preferences
import unnamed.SsidGenerator

/**
 * START runs startSharing, which creates the group and then enters the foreground. STOP, sent as a
 * command or as a broadcast, runs shutdown; any other action changes nothing.
 */
class WifiDirectService : Service() {

    /**
     * These fields outlive each service instance and are shared with static callers; only
     * removeP2pGroup's success callback clears the manager and channel.
     */
    companion object ServiceControl {
        /**
         * A null manager is read as "not running" by the receiver's STOP branch and by
         * checkGroupStatus.
         */
        private var p2pManager: WifiP2pManager? = null

        private var p2pChannel: WifiP2pManager.Channel? = null

        private var statusReceiver: BroadcastReceiver? = null
        private var statusFilter: IntentFilter? = null

        private val maxClients = 8

        /**
         * Takes "undefined" until the first check, "in-action" while a START or STOP is handled,
         * then "ready", "running" or "failed". It is sent as the "status" extra.
         */
        private var status = "undefined"

        /**
         * Stays -1 until a peers-changed broadcast returns a group with a client list; a null
         * group or null list keeps the previous value.
         */
        private var clientCount = -1

        /**
         * Called 10 s after group creation succeeds. A non-null group marks the share running,
         * broadcasts that and starts NetShareService; a null group only sets "ready", without a
         * broadcast.
         */
        private fun onGroupInfoReceived(service: WifiDirectService, group: WifiP2pGroup?) {
            if(group == null) {
                status = "ready"
            } else {
                Log.w(service.tag, "Group created successfully.")
                Log.w(service.tag, "Info: ${group.networkName} : ${group.passphrase}")
                status = "running"
                sendStatus(service)
                service.enableNetShare()
            }
        }

        /**
         * If permissions are missing, ensureManagerAndRequest sets "ready" and this broadcasts
         * that without querying the system.
         */
        fun requestStatus(context: Context) {
            ensureManagerAndRequest(context) {
                sendStatus(context)
            }
        }

        /**
         * A fresh service runs onCreate's group-info request, whose answer arrives on the main
         * looper after onStartCommand has set "in-action". With no group yet, that answer sets
         * "ready", so after 2 s START is sent once more.
         */
        fun enableSharing(context: Context) {
            val wifiServiceIntent = Intent(context, WifiDirectService::class.java)
            wifiServiceIntent.action = "com.alsanex.wifidirectproxy.action.START"
            context.startService(wifiServiceIntent)
            CoroutineScope(Dispatchers.Main).launch {
                delay(2000)
                if(status == "ready") {
                    val wifiServiceIntentSecond = Intent(context, WifiDirectService::class.java)
                    wifiServiceIntentSecond.action = "com.alsanex.wifidirectproxy.action.START"
                    context.startService(wifiServiceIntentSecond)
                }
            }
        }

        /**
         * Arrives through onStartCommand, which runs shutdown.
         */
        fun disableSharing(context: Context) {
            val wifiServiceIntent = Intent(context, WifiDirectService::class.java)
            wifiServiceIntent.action = "com.alsanex.wifidirectproxy.action.STOP"
            context.startService(wifiServiceIntent)
        }

        /**
         * The broadcast names no package or component; receivers match it by action alone.
         */
        private fun sendStatus(context: Context) {
            val sendStatusIntent = Intent()
                .apply {
                    action = "com.alsanex.wifidirectproxy.action.SEND_STATUS"
                    putExtra("status", status)
                    putExtra("clientCount", clientCount)
                }
            context.sendBroadcast(sendStatusIntent)
        }

        /**
         * Maps group presence to status, then always runs onDone, with or without a group.
         */
        private fun onGroupInfo(onDone: () -> Unit, group: WifiP2pGroup?) {
            if(group == null) {
                status = "ready"
                onDone()
            } else {
                status = "running"
                onDone()
            }
        }

        /**
         * Creates the manager and channel once, from the first caller's context. Later calls reuse
         * them until removeP2pGroup clears them. onDone runs synchronously when permissions are
         * missing; otherwise it runs later, from the group-info callback.
         */
        fun ensureManagerAndRequest(context: Context, onDone: () -> Unit) {
            if(p2pManager == null) {
                p2pManager = context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
                // The channel is bound to the main looper, so its listener callbacks and onDone
                // run on the main thread.
                p2pChannel = p2pManager!!.initialize(context, context.mainLooper, null)
            }

            // Fine location is always required; NEARBY_WIFI_DEVICES only from API 33, since &&
            // binds tighter than ||.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.NEARBY_WIFI_DEVICES
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                status = "ready"
                onDone()
                return
            }

            p2pManager!!.requestGroupInfo(p2pChannel, object : WifiP2pManager.GroupInfoListener {
                override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
                    onGroupInfo(onDone, group)
                }
            })
        }
    }

    private val tag = "WifiDirectService"

    /**
     * Wraps the base context in the language saved in Preferences, so getString and the
     * notification use that locale; a null base is passed through unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase?.also { base ->
            val wrapper = LocaleWrapper(base)
            val preferences = Preferences(base)
            super.attachBaseContext(wrapper.wrap(preferences.getLanguage()))
        } ?: super.attachBaseContext(newBase)
    }

    override fun onCreate() {

        // Prepares the manager and channel and seeds status; the empty callback means nothing is
        // broadcast here.
        ServiceControl.ensureManagerAndRequest(this) {}

        // Takes the app's own STOP and GET_STATUS actions plus the four system P2P broadcasts;
        // START is handled only as a service command.
        statusFilter = IntentFilter().apply {
            addAction("com.alsanex.wifidirectproxy.action.STOP")
            addAction("com.alsanex.wifidirectproxy.action.GET_STATUS")
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }

        statusReceiver = WiFiDirectBroadcastReceiver()

        // From API 33 a runtime receiver for non-system actions must state its export flag; this
        // one is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, statusFilter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(statusReceiver, statusFilter)
        }

        super.onCreate()

    }

    /**
     * Only the receiver is released; the companion's manager, channel and status stay as they are.
     */
    override fun onDestroy() {
        statusReceiver?.let {
            unregisterReceiver(it)
            statusReceiver = null
        }

    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Recreates the manager and channel when a prior successful group removal cleared them, so a
     * later START has them. A null intent, as on a sticky restart, falls through to
     * START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val serviceAction = intent?.action
        Log.w(tag, "Service with action $serviceAction called.")
        if(p2pManager == null) {
            p2pManager = getSystemService(WIFI_P2P_SERVICE) as WifiP2pManager
        }
        if(p2pChannel == null) {
            p2pChannel = p2pManager!!.initialize(this, mainLooper, null)
        }

        if (serviceAction == "com.alsanex.wifidirectproxy.action.START") {
            status = "in-action"
            return startSharing()
        } else if (serviceAction == "com.alsanex.wifidirectproxy.action.STOP") {
            status = "in-action"
            return shutdown()
        }

        return START_NOT_STICKY

    }

    /**
     * Only API 26+ has channels; creating a channel with an existing id does not add a second one.
     */
    private fun ensureNotificationChannel(notificationChannelId: String) {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                notificationChannelId,
                "VPN Sharing Service",
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Group creation is asynchronous, so the service enters the foreground with notification id 2
     * whether or not creation later succeeds. START_STICKY asks the system to restart the service
     * if it is killed.
     */
    fun startSharing(): Int {
        createP2pGroup()
        val channelId = "net_share"
        ensureNotificationChannel(channelId)

        val notification = NotificationFactory.build(this, channelId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(2, notification)
        }
        return START_STICKY
    }

    /**
     * Status is set to "ready" and broadcast at once, before the asynchronous group removal
     * reports back. On success, removeP2pGroup broadcasts again and sends a second disable to
     * NetShareService.
     */
    private fun shutdown(): Int {
        Log.w(tag, "Stopping service.")
        status = "ready"
        disableNetShare()
        removeP2pGroup()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        sendStatus(this)
        stopSelf()
        return START_NOT_STICKY
    }

    /**
     * enableNetShare and disableNetShare differ only in the first flag passed to createIntent.
     */
    private fun enableNetShare() {
        startService(NetShareService.createIntent(this, true, false))
    }

    private fun disableNetShare() {
        startService(NetShareService.createIntent(this, false, false))
    }

    /**
     * Does nothing when the manager is already null. Success clears the manager and channel, so
     * later STOP broadcasts only log. Failure sets "failed" without a broadcast and keeps both, so
     * a retry can reach the same group.
     */
    private fun removeP2pGroup() {
        if(p2pManager != null) {
            p2pManager!!.removeGroup(p2pChannel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    status = "ready"
                    Log.w(tag, "Group stopped successfully.")
                    p2pManager = null
                    p2pChannel = null
                    sendStatus(this@WifiDirectService)
                    disableNetShare()
                }

                override fun onFailure(reason: Int) {
                    status = "failed"
                    Log.w(tag, "Failed to stop group. r=$reason")
                }
            })
        }
    }

    /**
     * The name joins "DIRECT-", the app name with spaces removed and uppercased, and a suffix. For
     * an app named "My App" and a saved suffix "ab12", this gives "DIRECT-MYAPP-ab12".
     */
    private fun createP2pGroup() {
        val settings = FileSettingsStore(this)
        val wifiEntry = settings.wifiEntry
        val appName = getString(R.string.app_name).replace(" ", "").uppercase()
        // A generated suffix is not saved here, unlike the passphrase below.
        val netwName = "DIRECT-$appName-" + (wifiEntry.first ?: SsidGenerator(this).generate())
        // With no saved passphrase a random one is made, as the sharing screen's default, and saved so
        // that the screen shows it.
        val passwd = wifiEntry.second ?: SsidGenerator(this).passphrase()
            .also { settings.saveHotspot(Pair(wifiEntry.first, it)) }
        // Builds a non-persistent group on the 2.4 GHz band.
        val groupConfig = WifiP2pConfig.Builder()
            .setNetworkName(netwName)
            .setPassphrase(passwd)
            .enablePersistentMode(false)
            .setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_2GHZ)
            .build()

        // Comparing != PERMISSION_DENIED works as a "granted" check here. Both permissions are
        // needed from API 33; below that, only fine location is needed.
        val hasPrivilegedNetworkPermissions = run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.NEARBY_WIFI_DEVICES
                ) != PackageManager.PERMISSION_DENIED &&
                    ContextCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_DENIED
            } else {
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_DENIED
            }
        }

        // Returns without creating a group; startSharing still enters the foreground, and status
        // keeps "in-action".
        if (!hasPrivilegedNetworkPermissions) {
            Toast.makeText(this@WifiDirectService, "Missing permissions.", Toast.LENGTH_SHORT).show()
            return
        }

        p2pManager!!.createGroup(p2pChannel!!,
            groupConfig,
            object: WifiP2pManager.ActionListener {
            override fun onSuccess() {
                // Give the group time to come up before querying its info on the main thread
                CoroutineScope(Dispatchers.IO).launch {
                    delay(10000)
                    withContext(Dispatchers.Main) {
                        // Permissions are checked again because they can be revoked during the 10
                        // s wait.
                        val hasPrivilegedNetworkPermissions = run {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                ContextCompat.checkSelfPermission(
                                    applicationContext,
                                    Manifest.permission.NEARBY_WIFI_DEVICES
                                ) != PackageManager.PERMISSION_DENIED &&
                                    ContextCompat.checkSelfPermission(
                                        applicationContext,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                    ) != PackageManager.PERMISSION_DENIED
                            } else {
                                ContextCompat.checkSelfPermission(
                                    applicationContext,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) != PackageManager.PERMISSION_DENIED
                            }
                        }

                        if (!hasPrivilegedNetworkPermissions) {
                            return@withContext
                        }

                        // A stop within these 10 s removed the group and cleared the manager: nothing is
                        // queried then.
                        p2pManager?.requestGroupInfo(p2pChannel, object : WifiP2pManager.GroupInfoListener {
                            override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
                                onGroupInfoReceived(this@WifiDirectService, group)
                            }
                        })
                        onFailure(WifiP2pManager.NO_SERVICE_REQUESTS)
                    }
                }
            }

            override fun onFailure(reason: Int) {
                // Every failure to create the group (error, busy, unsupported) reports it; the
                // NO_SERVICE_REQUESTS call after the group check above is none.
                if(reason != WifiP2pManager.NO_SERVICE_REQUESTS) {
                    status = "failed"
                    sendStatus(this@WifiDirectService)
                }
            }
        })
    }

    /**
     * An inner class, so it reads the service's tag and calls its shutdown.
     */
    private inner class WiFiDirectBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.alsanex.wifidirectproxy.action.GET_STATUS" -> {
                    // 接收到 GET_STATUS 广播后，发送当前状态
                    sendStatus(context)
                }
                "com.alsanex.wifidirectproxy.action.STOP" -> {
                    // A STOP after a successful removal finds the manager null and only logs.
                    if(p2pManager != null) {
                        shutdown()
                    } else {
                        Log.e(tag, "onReceive: service not running")
                    }
                }
                // checkGroupStatus updates status without broadcasting; the next sendStatus
                // carries the new value.
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {checkGroupStatus()}
                // Refreshes status, then queries again to count clients and broadcast. A group
                // with 3 clients sets clientCount to 3. Missing permissions end the branch before
                // any broadcast.
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    checkGroupStatus()
                    if(p2pManager != null && p2pChannel != null) {

                        if (ContextCompat.checkSelfPermission(
                                this@WifiDirectService,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED ||
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                this@WifiDirectService,
                                Manifest.permission.NEARBY_WIFI_DEVICES
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            return
                        }
                        p2pManager!!.requestGroupInfo(p2pChannel, WifiP2pManager.GroupInfoListener { group ->
                            // Update your sharing status here
                            clientCount = if(group == null || group.clientList == null) {
                                clientCount
                            } else {
                                group.clientList.size
                            }
                            sendStatus(context)
                        })
                    }
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {checkGroupStatus()}
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {checkGroupStatus()}
            }
        }

        /**
         * A null manager counts as "ready", as do missing permissions; otherwise the asynchronous
         * answer sets "ready" or "running" by whether a group exists.
         */
        private fun checkGroupStatus() {
            if(p2pManager == null) {
                status = "ready"
                return
            }
            if (ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.NEARBY_WIFI_DEVICES
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                status = "ready"
                return
            }
            p2pManager!!.requestGroupInfo(p2pChannel, object : WifiP2pManager.GroupInfoListener {
                override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
                    if(group == null) {
                        status = "ready"
                    } else {
                        status = "running"
                    }
                }
            })
        }
    }
}
