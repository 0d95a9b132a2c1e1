/*
 * Runs a native proxy binary as a child process inside an Android service. The binary gets its
 * config from a raw resource whose port placeholders are filled from FileSettingsStore.
 * onStartCommand reads the "action" extra set by createIntent and starts, restarts or stops the
 * process. startProxy may promote the service to the foreground, then runCommand launches the
 * binary, writes the config to its stdin and reads its output on an IO coroutine, broadcasting
 * "started" once the output matches and "stopped" when it ends. A "report-connected" message from
 * AppBroadcastManager restarts the process if the service port changed since the last start.
 */
package com.alsanex.mtvpn.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.util.AppBroadcastManager
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.getKoin
import unnamed.FileSettingsStore
import unnamed.LocaleWrapper
import unnamed.NotificationFactory
import unnamed.Preferences

class NetShareService : Service() {

    companion object {
        /**
         * Restart wins over start, so start=false with restart=true still yields "restart"; with
         * both false the action is "stop".
         */
        fun createIntent(context: Context, start: Boolean, restart: Boolean = false, showNotification: Boolean = true): Intent {
            val intent = Intent(context, NetShareService::class.java)
            intent.putExtra("action", if (restart) "restart" else if (start) "start" else "stop")
            intent.putExtra("show_notification", showNotification)
            return intent
        }
    }

    /**
     * The running child or null; onStartCommand starts only when null, and restartIfPortChanged
     * acts only when non-null.
     */
    private var process: Process? = null
    private var notification: Notification? = null
    private var receiver: BroadcastReceiver? = null
    private val tag = "NetShareService"
    private val preferences: Preferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get(Preferences::class, null, null)
    }
    /**
     * Service port recorded by the last startProxy; -1 means none is recorded.
     */
    private var lastPort = -1
    private var showNotification = true

    override fun attachBaseContext(newBase: Context?) {
        newBase ?: return super.attachBaseContext(newBase)
        super.attachBaseContext(LocaleWrapper(newBase).wrap(Preferences(newBase).getLanguage()))
    }

    private fun onMessage(message: String) {
        when (message) {
            "report-connected" -> restartIfPortChanged()
            else -> {}
        }
    }

    private fun broadcastState(running: Boolean) {
        sendBroadcast(Intent(if (running) "started" else "stopped"))
    }

    /**
     * Each activation pattern starts unmatched; callback(true) fires once all have matched, and
     * callback(false) fires when output ends or the launch throws. With an empty list, the first
     * output line already counts as all matched.
     */
    private fun runCommand(cmd: String, stdin: String, activationRegexes: List<Regex>, callback: (Boolean) -> Unit): Process? {
        val pendingRegexStates = HashMap<Regex, Boolean>()
        activationRegexes.forEach { pendingRegexStates[it] = false }
        var callbackCalled = false
        try {
            var line = ""
            // The command is split on whitespace into arguments, and stderr is merged into stdout
            // so the single reader sees both.
            process = ProcessBuilder(Regex("\\s+").split(cmd, 0))
                .redirectErrorStream(true).start()
            // use closes stdin after the write, so the binary reads the whole config and then end
            // of input.
            process?.outputStream?.use { os ->
                os.write(stdin.toByteArray(Charsets.UTF_8))
                os.flush()
            }
            // The reader keeps this process: a restart may set the field to the next one meanwhile.
            val started = process
            CoroutineScope(Dispatchers.IO).launch {
                val br = BufferedReader(InputStreamReader(started?.inputStream))
                try {
                    while (br.readLine()?.also { line = it } != null) {
                        Log.v(tag, "[NET_SHARE_SERVICE]:\t$line")
                        if (!callbackCalled) {
                            // Mark the first pattern that matches this line
                            for (entry in pendingRegexStates.entries) {
                                // Each line marks at most one pattern, so two patterns need at
                                // least two matching lines.
                                if (entry.key.find(line) != null) {
                                    pendingRegexStates[entry.key] = true
                                    break
                                }
                            }
                            val allMatched = pendingRegexStates.values.all { it == true }
                            if (allMatched) {
                                withContext(Dispatchers.Main) { callback(true) }
                            }
                            // Once true, later lines are only logged and no longer matched.
                            callbackCalled = allMatched
                        }
                    }
                } catch (e: Exception) {
                    // A read error ends the output loop like end of stream
                } finally {
                    // Also runs after a successful start, so listeners get "stopped" when the
                    // process exits or is destroyed.
                    withContext(Dispatchers.Main) { callback(false) }
                    br.close()
                    started?.waitFor()
                }
            }
            return process
        } catch (e: Exception) {
            Log.e(tag, "exec: ${e.message}")
            // A launch failure reports false at once on the caller's thread, and startProxy then
            // stores null in process.
            callback(false)
            return null
        }
    }

    private fun loadConfig(): String {
        val proxyPorts = FileSettingsStore(this).getProxyPorts()
        val servicePort = FileSettingsStore(this).getServicePort()
        val config: String
        resources.openRawResource(R.raw.netshare).use {
            val buffer = ByteArray(it.available())
            it.read(buffer)
            config = String(buffer, Charsets.UTF_8)
        }
        // proxyPorts.second fills the SOCKS placeholder and proxyPorts.first the HTTP one.
        return config
            .replace("[socksPort]", proxyPorts.second.toString(), false)
            .replace("[httpPort]", proxyPorts.first.toString(), false)
            .replace("[servicePort]", servicePort.toString(), false)
    }

    /**
     * For example, lastPort 1080 with a stored port of 1090 records 1090 and restarts; with no
     * process running, nothing happens.
     */
    private fun restartIfPortChanged() {
        if (process != null) {
            val port = FileSettingsStore(this).getServicePort()
            if (lastPort != port) {
                lastPort = port
                stopProcess()
                startProxy()
            }
        }
    }

    private fun startForegroundNotification() {
        // Built once and reused across starts, with a stop intent from createIntent.
        notification ?: run {
            NotificationFactory.build(this, "netshare",
                createIntent(this, false)).run {
                notification = this
            }
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel id must equal the "netshare" id passed to NotificationFactory.build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel("netshare",
                "Proxy Sharing", NotificationManager.IMPORTANCE_LOW
            ).apply {
                manager.createNotificationChannel(this)
            }
        }
        // Android 14 and later need a foreground service type here; 2 is the notification id in
        // both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(2, notification!!, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(2, notification)
        }
    }

    private fun startProxy() {
        // Recorded before launch so that later port checks compare against the port this config
        // used.
        lastPort = FileSettingsStore(this).getServicePort()
        if (showNotification) {
            startForegroundNotification()
        }
        process = runCommand("${applicationInfo.nativeLibraryDir}/libxtls.so run -c stdin:", loadConfig(),
            listOf(Regex("started"))) {
            broadcastState(it)
        }
    }

    private fun stopProcess() {
        process?.destroy()
        process = null
    }

    override fun onCreate() {
        super.onCreate()
        receiver = AppBroadcastManager.getBroadcastReceiver(::onMessage)
        AppBroadcastManager.registerReceiver(this, receiver!!)
    }

    /**
     * Also called directly by onStartCommand for "stop". Clearing receiver makes a later system
     * call skip the unregister, and stopSelf lets the system destroy the service.
     */
    override fun onDestroy() {
        receiver?.let {
            AppBroadcastManager.unregisterReceiver(this, it)
            receiver = null
        }
        stopProcess()
        lastPort = -1
        sendBroadcast(Intent("stopped"))
        stopForeground(true)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system restarts a sticky service with a null intent after killing the app, and with it the
        // VPN that the proxy forwards to, so that restart stops sharing as the "stop" action does.
        val action: String = if (intent == null) "stop" else intent.getStringExtra("action") ?:
            throw IllegalStateException("Please use 'getIntent()' static function to get proper intent.")
        // A null intent, or a missing extra, defaults to showing the notification.
        val withNotification = intent?.getBooleanExtra("show_notification", true) ?: true
        if (action == "start" || action == "restart") {
            showNotification = withNotification
            if (action == "restart") {
                stopProcess()
            }
            // A plain "start" while a process runs only updates showNotification.
            if (process == null) {
                startProxy()
            }
        } else {
            stopProcess()
            onDestroy()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? { return null }
}
