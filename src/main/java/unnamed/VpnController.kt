/*
 * Configures an Android VPN interface, starts the tun2socks native binary against it and polls
 * stored settings for control orders. configureBuilder sets the address, DNS, routes and session,
 * then applies per-app exclusions through disallowApps. After the tun descriptor exists in
 * TunnelHolder, startTun2Socks launches the binary in filesDir, and sendFd passes it the
 * descriptor over a filesystem socket in that directory. observeOrders and stop share the job
 * field under the instance lock, and isRunning reports whether polling is active.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileDescriptor

class VpnController(private val context: Context, private val fileData: FileSettingsStore) {

    /**
     * Excludes apps from the tunnel by rule. The hard-coded package is disallowed first, then apps
     * named by "exclude" routing policies, then the per-app list: exclude mode disallows listed
     * apps and include mode disallows every unlisted one.
     */
    fun VpnService.Builder.disallowApps(fileData: FileSettingsStore) {
        val isPerAppExclude = fileData.isPerAppExclude
        val apps = InstalledAppLoader(context).load(fileData, true)
        val routingPolicies = RoutingPolicyLoader(context).load()
        val perAppList = fileData.perAppList
        val listOfApps: MutableList<String> = arrayListOf()
        // A null policy list, a null entry or an entry with a null list adds nothing.
        routingPolicies?.let {
            it.forEach { routingConfigModel ->
                routingConfigModel?.let { model ->
                    if (model.type == "exclude" && model.list != null) {
                        listOfApps.addAll(model.list)
                    }
                }
            }
        }

        apps.forEach { appInfoModel ->
            try {
                // A failed cast throws into the catch below, so only that app is skipped and the
                // loop goes on.
                val packageName: String = (appInfoModel.info as ApplicationInfo).packageName

                if (packageName == "com.alsanex.mtvpn") {
                    addDisallowedApplication("com.alsanex.mtvpn")
                    return@forEach
                }
                if (listOfApps.contains(packageName)) {
                    addDisallowedApplication(packageName)
                    return@forEach
                }
                // If perAppList is null this throws and is swallowed, so no per-app rule excludes
                // the app.
                val selectedApps = checkNotNull(perAppList)
                if (isPerAppExclude) {
                    if (selectedApps.contains(packageName)) {
                        addDisallowedApplication(packageName)
                    }
                } else if (!selectedApps.contains(packageName)) {
                    addDisallowedApplication(packageName)
                }
            } catch (ignored: Exception) {
            }
        }
    }

    fun configureBuilder(sessionName: String, builder: VpnService.Builder): VpnService.Builder {
        builder.setMtu(fileData.mtu)
        builder.addAddress("85.85.85.85", 30)
        builder.addDnsServer("8.8.8.8")
        // Each resource entry must look like "address/prefix": the part after "/" is parsed as the
        // route's prefix length.
        context.resources.getStringArray(R.array.bypass_private_ip_address).forEach { address ->
            val localAddress = address.split("/")
            builder.addRoute(localAddress[0], localAddress[1].toInt())
        }
        builder.setSession(sessionName)
        builder.disallowApps(fileData)
        return builder
    }

    private var job: Job? = null

    /**
     * Throws if no tun descriptor is held. Returns null if the process cannot be started.
     */
    fun startTun2Socks(): Process? {
        if (TunnelHolder.descriptor == null) {
            throw NullPointerException("VpnService ParcelFileDescriptor is null.")
        }

        val nativeLibraryDir: String? = context.applicationInfo.nativeLibraryDir
        val cmd: ArrayList<String?> = arrayListOf(
            File(nativeLibraryDir, "libtun2socks.so").absolutePath,
            "--netif-ipaddr", "85.85.85.86",
            "--netif-netmask", "255.255.255.252",
            "--socks-server-addr", "127.0.0.1:${fileData.servicePort}",
            "--tunmtu", "${fileData.mtu}",
            "--sock-path", "sock_path",
            "--enable-udprelay",
            "--loglevel", "notice",
        )

        var process: Process? = null
        try {
            val processBuilder = ProcessBuilder(cmd)
            processBuilder.redirectErrorStream(true)
            val tunProcess: Process = processBuilder.directory(context.filesDir).start()
            // Blocks an IO thread until the binary exits, so the caller isn't held. The exit code
            // is not used.
            CoroutineScope(Dispatchers.IO).launch {
                tunProcess.waitFor()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetwork: Network? = cm.activeNetwork
                    if (activeNetwork != null) {
                        // Binds this app process's own sockets to the active network. A failure is
                        // only logged.
                        cm.bindProcessToNetwork(activeNetwork)
                    }
                } catch (e: Exception) {
                    Log.e("MTVpnService", "bindProcessToNetwork: " + e.message)
                }
            }
            // Delivery runs asynchronously, so the process can be returned before the descriptor
            // arrives.
            sendFd()
            process = tunProcess
        } catch (e: Exception) {
            Log.d("com.alsanex.mtvpn", e.toString())
        }
        return process
    }

    // Hands the tun descriptor to tun2socks over its local socket, waiting longer before each retry.
    fun sendFd() {
        val absolutePath = File(context.filesDir, "sock_path").absolutePath
        CoroutineScope(Dispatchers.IO).launch {
            var i = 0
            while (true) {
                try {
                    // The delay doubles with each try: 50, 100, 200, 400, 800, 1600 and 3200 ms
                    // for i = 0 to 6.
                    Thread.sleep(50L shl i)
                    Log.d("MTVpnService", "sendFd tries: $i")
                    LocalSocket().use { localSocket ->
                        localSocket.connect(
                            LocalSocketAddress(
                                absolutePath,
                                LocalSocketAddress.Namespace.FILESYSTEM
                            )
                        )
                        // The descriptor travels as ancillary data with the single written byte.
                        localSocket.setFileDescriptorsForSend(arrayOf<FileDescriptor?>(TunnelHolder.descriptor?.fileDescriptor))
                        localSocket.outputStream.write(42)
                    }
                    break
                } catch (e: Exception) {
                    Log.d("MTVpnService", e.toString())
                    // A failure at i = 6 ends the loop, so at most seven connects are tried.
                    if (i > 5) break
                    i++
                }
            }
        }
    }

    // Takes the pending order, reports known actions on the main thread and polls again while running.
    fun observeOrders(onOrderReceived: (String) -> Unit) {
        // Each poll replaces job with a new coroutine, so stop always cancels the current link.
        job = CoroutineScope(Dispatchers.IO).launch {
            val action = fileData.vpnOrder
            // The order is cleared before dispatch, so each stored order is handled once.
            fileData.saveVpnOrder("")
            // Any other value, including the cleared empty one, is dropped without a callback.
            if (action == "action-connect" || action == "action-disconnect" || action == "action-status") {
                withContext(Dispatchers.Main) {
                    onOrderReceived(action)
                }
            }
            delay(100)
            // stop() cancels job under the same lock, which ends the 100 ms polling chain.
            synchronized(this@VpnController) {
                if (isActive) observeOrders(onOrderReceived)
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
        // Clears any order still pending so it isn't picked up by a later observeOrders.
        fileData.saveVpnOrder("")
    }

    fun isRunning() : Boolean {
        // True from observeOrders until stop, since each poll reassigns job.
        return job!= null
    }

    companion object
}
