package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.alsanex.mtvpn.BaseApplication
import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.IpApi
import com.alsanex.mtvpn.models.MTRequestBody
import com.alsanex.mtvpn.models.MTResponseBody
import com.alsanex.mtvpn.models.Message
import com.alsanex.mtvpn.models.OperatorCategory
import com.alsanex.mtvpn.models.PingTarget
import com.alsanex.mtvpn.models.Server
import com.alsanex.mtvpn.models.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.reflect.Type
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

class NetworkRepository(
    private val apiService: ApiService,
    private val context: Context
) {

    /**
     * True from the first network failure with checkNetwork until the no-connection dialog is
     * dismissed or cannot be shown.
     */
    private var dialogShown = false
    private var noConnectionDialog: AlertDialog? = null

    /**
     * Unlike fetchWithFallback, a failure here shows no dialog by default.
     */
    suspend fun callWithFallback(
        key: String,
        url: String,
        callback: md2<Any?>,
        checkNetwork: Boolean = false
    ) = executeSafely(
        task = {
            fetchIntoLiveData(
                callback,
                apiService.fetchUrl(url),
                key
            )
        },
        fallback = {
            callback.j(null)
        },
        checkNetwork = checkNetwork
    )

    suspend fun pingUrlAsync(
        target: String,
        cb: md2<Long?>,
        checkNetwork: Boolean = true
    ) = cb.j(
        pingUrlInternal(target, checkNetwork)
    )

    private suspend fun pingUrlInternal(
        target: String,
        checkNetwork: Boolean
    ): Long? {
        var result: Long? = null

        executeSafely(
            task = {
                result = storeFetchedValue(
                    apiService.fetchUrl(target)
                )
            },
            fallback = {
                result = null
            },
            checkNetwork = checkNetwork
        )

        return result
    }


    suspend fun fetchWithFallback(
        key: String,
        url: String,
        callback: md2<Any?>,
        checkNetwork: Boolean = true
    ) = executeSafely(
        task = {
            fetchIntoLiveDataAlt(
                callback,
                apiService.fetchUrl(url),
                key
            )
        },
        fallback = {
            callback.j(null)
        },
        checkNetwork = checkNetwork
    )

    /**
     * No fallback is given, so on failure the callback is not called.
     */
    suspend fun measurePing(
        callback: md2<Long?>,
        target: String = "http://google.com/generate_204"
    ) = executeSafely(
        task = {
            val response = apiService.fetchUrl(target)
            callback.j(
                response.g().x() - response.g().z()
            )
        }
    )

    suspend fun pingViaProxy(
        milliseconds: md2<Long?>,
        port: Int = 4456,
        host: String = "127.0.0.1",
        targetUrl: String? = null,
        type: Proxy.Type = Proxy.Type.SOCKS
    ) = withContext(Dispatchers.IO) {
        milliseconds.j(
            if (type == Proxy.Type.SOCKS) {
                // SOCKS passes a blank URL through, and measureSocketLatencyMs then uses the
                // stored ping target. Other proxy types use the fixed default URL instead.
                measureSocketLatencyMs(host, port, targetUrl.orEmpty())
            } else {
                measureProxyLatencyMs(host, port, targetUrl ?: "http://google.com/generate_204", type)
            }
        )
    }

    suspend fun sendWithFallback(
        key: String,
        url: String,
        callback: md2<Any?>,
        checkNetwork: Boolean = true
    ) = executeSafely(
        task = {
            fetchIntoLiveData(
                callback,
                apiService.send(
                    url,
                    mtRequestBody = MTRequestBody.Builder()
                        .request(key)
                        .build()
                ),
                key
            )
        },
        fallback = {
            callback.j(null)
        },
        checkNetwork = checkNetwork
    )

    /**
     * checkNetwork is always false here, so a failure never shows the dialog.
     */
    suspend fun postWithFallback(
        url: String,
        callback: md2<Any?>,
        data: Any = ""
    ) = executeSafely(
        task = {
            callback.j(
                apiService.post(url, data)
            )
        },
        fallback = {
            callback.j(null)
        },
        checkNetwork = false
    )

    suspend fun registerDevice(
        url: String,
        device: Device?,
        code: String,
        messageID: String?,
        callback: md2<Any?>
    ) = executeSafely(
        task = {
            callback.j(
                apiService.send(
                    url,
                    mtRequestBody = MTRequestBody.Builder()
                        .apply {
                            // Device id and name, and the message id, are only added when they are
                            // non-null.
                            request("register")
                                .code(code)
                            device?.let {
                                deviceID(it.uid)
                                deviceName(it.name)
                            }

                            messageID?.let {
                                messageId(it)
                            }
                        }
                        .build()
                )
            )
        }
    )

    suspend fun loginUser(
        baseUrl: String,
        code: String,
        device: Device?,
        callback: md2<User?>,
        checkNetwork: Boolean
    ) = callback.j(
        fetchUser(
            url = baseUrl,
            code = code,
            device = device,
            checkNetwork = checkNetwork
        )
    )

    /**
     * Failures surface on the main thread in a new scope, so executeSafely returns before the
     * fallback has run. A result assigned only in the fallback is not yet set when the caller
     * reads it. CancellationException is an Exception, so cancelling the caller also takes this
     * path.
     */
    private suspend fun executeSafely(
        task: suspend () -> Unit,
        fallback: suspend (Exception) -> Unit = {},
        checkNetwork: Boolean = true,
    ) {
        try {
            task()
        } catch (e: Exception) {
            e.printStackTrace()

            // Ensure Toast and dialogs are on the main looper
            CoroutineScope(Dispatchers.Main).launch {
                // While a no-connection flow is running, later failures skip both the toast and
                // the fallback, so their callbacks are never called.
                if (dialogShown) return@launch

                Toast.makeText(
                    /* context = */ context,
                    /* text = */ e::class.java.name,
                    /* duration = */ Toast.LENGTH_SHORT
                ).show()

                // The fallback runs after the toast, but only when no no-connection flow is
                // active.
                fallback(e)

                // Without checkNetwork the failure ends here, with no dialog and no exit.
                if (!checkNetwork) {
                    return@launch
                }

                // Set before the dialog is shown so that failures arriving meanwhile are
                // suppressed. It is cleared again when the dialog is dismissed or cannot be shown.
                dialogShown = true

                if (context is BaseApplication) {
                    context.runWithActivity { activity ->
                        showNoConnectionDialog(activity)
                    }
                } else {
                    // Without a BaseApplication there is no activity to host a dialog, so the
                    // process exits 2 seconds after this toast.
                    Toast.makeText(
                        context,
                        context.getString(Strings.no_connection),
                        Toast.LENGTH_SHORT
                    ).show()

                    delay(2_000)
                    exitProcess(0)
                }
            }
        }
    }

    fun buildRequestPath(url: kd1): String {
        // An empty path becomes "/" and a non-empty query is appended. Path "" with no query gives
        // "/", and "/a" with "x=1" gives "/a?x=1".
        val path = url.d().ifEmpty { "/" }
        val query = url.f()
        return if (query.isNullOrEmpty()) path else "$path?$query"
    }

    suspend fun fetchResponseBody(
        url: String,
        callback: md2<MTResponseBody<*>?>,
        checkNetwork: Boolean = true
    ) = executeSafely(
        task = {
            callback.j(
                mb2.a()
                    .a(iu1())
                    .b()
                    .d<Any>(
                        z94.j(
                            MTResponseBody::class.java,
                            String::class.java
                        )
                    )
                    .b(
                        apiService.fetchUrl(url)
                            .a()
                            .toString()
                    ) as MTResponseBody<*>?
            )
        },
        fallback = {
            callback.j(null)
        },
        checkNetwork = checkNetwork
    )

    fun isFreemiumCode(code: String): Boolean = code.equals("freemium", ignoreCase = true)

    /**
     * A valid account needs a non-blank code and either a non-blank name or a non-null id.
     */
    fun hasValidAccount(user: User?): Boolean {
        return when {
            user == null -> false
            user.code.isNullOrBlank() -> false
            !user.name.isNullOrBlank() || user.id != null -> true
            else -> false
        }
    }

    /**
     * Exceptions are not caught here and reach the caller.
     */
    suspend fun fetchGateways(url: String): List<Gateway> {
        val response = apiService.fetchUrl(url)
        val activeLocales = parseExposedHeaders(response)
        val gateways = parseBody<Gateway>(
            response = response,
            type = Gateway::class.java
        ) ?: emptyList()
        // An empty locale set keeps every gateway. Otherwise only gateways whose trimmed,
        // lowercased locale is in the set remain, and gateways without a locale are dropped.
        if (activeLocales.isEmpty()) return gateways
        return gateways.filter { gateway ->
            val locale = gateway.locale?.trim()?.lowercase().orEmpty()
            locale.isNotEmpty() && locale in activeLocales
        }
    }

    private fun createFreemiumUser(): User {
        val deviceInfo = DeviceInfo(context)
        return User(
            0,
            "Freemium",
            -1,
            0,
            -1,
            0,
            -1,
            null,
            -1,
            "freemium",
            listOf(
                Device(
                    deviceInfo.name(),
                    deviceInfo.uid(),
                    null
                )
            ),
            1,
            "Enjoy the freedom freely!",
            1,
            0,
            1
        )
    }

    /**
     * Values are split at commas, trimmed, lowercased and blanks dropped. For example, " EN, De "
     * and "fr" give {"en", "de", "fr"}.
     */
    private fun parseExposedHeaders(response: fa3<*>): Set<String> {
        return response.d()
            .r("access-control-expose-headers")
            .flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    suspend fun submitIdsForCode(
        url: String,
        code: String,
        ids: Collection<Int>,
        checkNetwork: Boolean = false,
    ): Boolean {
        // Ids of zero or below are dropped. With none left, or with a blank code, nothing is sent
        // and false is returned.
        val validIds = ids.toList()
            .filter { it > 0 }
        if (validIds.isEmpty() || code.isBlank()) return false

        // Freemium codes record read ids locally and never contact the server.
        if (isFreemiumCode(code)) {
            TeapotStore(context).addLocalReadMessages(validIds)
            return true
        }

        if (url.isBlank()) return false

        var result = false
        executeSafely(
            task = {
                result = (apiService.send(
                    url,
                    mtRequestBody = MTRequestBody.Builder()
                        .request("mark")
                        .code(code)
                        .ids(validIds)
                        .build()
                ) as? MTResponseBody<*>)?.status?.equals("success", ignoreCase = true) == true
            },
            fallback = {
                result = false
            },
            checkNetwork = checkNetwork
        )
        return result
    }

    /**
     * The cast is unchecked. List elements are not checked against T until used, and a non-list
     * data value throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> parseBody(
        response: fa3<*>,
        type: Type
    ): List<T>? = (mb2.a()
        .a(iu1())
        .b()
        .d<Any>(
            z94.j(
                MTResponseBody::class.java,
                type
            )
        )
        .b(response.a().toString()) as MTResponseBody<*>?)
        ?.data as List<T>?

    data class PingProbe(
        val pingMs: Long,
        val clientIp: String?,
        val clientLocation: String?,
    )

    private fun measureProxyLatencyMs(
        host: String,
        port: Int,
        targetUrl: String,
        type: Proxy.Type
    ): Long {
        val proxy = Proxy(type, InetSocketAddress(host, port))
        val client = ij2.a()
            .N(proxy)
            .d(5, TimeUnit.SECONDS)
            .O(PING_TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
            .c(10, TimeUnit.SECONDS)
            .f(true)
            .g(true)
            .b()
        return client.a(
            n83.a()
                .p(targetUrl)
                .b()
                .a()
        ).i().use { response ->
            response.x() - response.z()
        }
    }

    private fun measureSocketLatencyMs(host: String, port: Int, targetUrl: String): Long {
        val target = OpenPreference(context).pingTarget()
        val resolvedUrl = targetUrl.ifBlank { target.url ?: "http://google.com/generate_204" }
        // When the URL is the stored ping target, the probe that also reads its IP headers is
        // used. Only the latency is kept.
        if (resolvedUrl == target.url) {
            return pingSocksSync(host, port, target.copy(url = resolvedUrl)).pingMs
        }
        val parsedUrl = kd1.k.d(resolvedUrl)
        val socket = if (parsedUrl.j())
            ProxyTunnelConnector.openTlsTunnel(host, port, parsedUrl.i(), parsedUrl.n())
        else ProxyTunnelConnector.openTunnel(host, port, parsedUrl.i(), parsedUrl.n())
        return socket.use {
            // The clock starts after the tunnel is open. The connect and any TLS setup are
            // excluded, and only the request write and the response head read are timed.
            val start = System.currentTimeMillis()
            ProxyTunnelConnector.writeRequest(
                socket.getOutputStream(),
                parsedUrl.i(),
                buildRequestPath(parsedUrl)
            )
            ProxyTunnelConnector.readResponseHead(socket.getInputStream())
            System.currentTimeMillis() - start
        }
    }

    suspend fun probePingTargetProxy(
        ping: md2<Long?>,
        clientIp: md2<IpApi?>,
        port: Int = 4456,
        host: String = "127.0.0.1",
        type: Proxy.Type = Proxy.Type.SOCKS
    ) = withContext(Dispatchers.IO) {
        val target = OpenPreference(context).pingTarget()
        // This url is only used in the failure log. Each attempt resolves the target URL itself.
        val url = target.url?.takeIf { it.isNotBlank() } ?: "http://google.com/generate_204"
        try {
            val attempts = 3
            var bestPing: Long? = null
            var resolvedIp: IpApi? = null
            // Up to 3 attempts are made. The first one at or under 1000 ms is reported at once.
            // Otherwise the smallest of the three is reported, e.g. 1400, 1200 and 1900 give 1200.
            repeat(attempts) { attempt ->
                val result = if (type == Proxy.Type.SOCKS) {
                    pingSocksSync(host, port, target)
                } else {
                    pingHttpViaProxySync(host, port, target, type)
                }
                bestPing = if (bestPing == null) result.pingMs else minOf(bestPing!!, result.pingMs)
                // A later attempt with a non-blank client IP replaces an earlier one. Blank values
                // never clear it.
                result.clientIp?.takeIf { it.isNotBlank() }?.let {
                    resolvedIp = IpApi(
                        "success",
                        null,
                        result.clientLocation,
                        null,
                        null,
                        result.clientIp
                    )
                }
                if (result.pingMs <= 1_000L) {
                    ping.j(result.pingMs)
                    resolvedIp?.let { clientIp.j(it) } ?: clientIp.j(null)
                    return@withContext
                }
                Log.i("NetworkRepository", "PingTarget ${result.pingMs}ms > 1000ms (attempt ${attempt + 1})")
            }
            ping.j(bestPing)
            resolvedIp?.let { clientIp.j(it) } ?: clientIp.j(null)
        } catch (e: Exception) {
            Log.w("NetworkRepository", "probePingTargetProxy failed (${url}): ${e.message}")
            ping.j(null)
            clientIp.j(null)
        }
    }

    private fun pingHttpViaProxySync(host: String, port: Int, target: PingTarget, type: Proxy.Type): PingProbe {
        val url = target.url?.takeIf { it.isNotBlank() } ?: "http://google.com/generate_204"
        val proxy = Proxy(type, InetSocketAddress(host, port))
        val client = ij2.a()
            .N(proxy)
            .d(5, TimeUnit.SECONDS)
            .O(PING_TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
            .c(10, TimeUnit.SECONDS)
            .f(true)
            .g(true)
            .b()
        client.a(
            n83.a()
                .p(url)
                .b()
                .a()
        ).i().use { response ->
            val ping = response.x() - response.z()
            val ip = response.m(target.ipHeaderName(), null)
            val location = response.m(target.locationHeaderName(), null)
            return PingProbe(ping, ip, location)
        }
    }

    private fun pingSocksSync(host: String, port: Int, target: PingTarget): PingProbe {
        val url = target.url?.takeIf { it.isNotBlank() } ?: "http://google.com/generate_204"
        val parsedUrl = kd1.k.d(url)
        val socket = if (parsedUrl.j())
            ProxyTunnelConnector.openTlsTunnel(host, port, parsedUrl.i(), parsedUrl.n())
        else ProxyTunnelConnector.openTunnel(host, port, parsedUrl.i(), parsedUrl.n())
        return socket.use {
            // Timing excludes tunnel setup, as in measureSocketLatencyMs.
            val start = System.currentTimeMillis()
            ProxyTunnelConnector.writeRequest(
                socket.getOutputStream(),
                parsedUrl.i(),
                buildRequestPath(parsedUrl)
            )
            val response = ProxyTunnelConnector.readResponseHead(socket.getInputStream())
            val ping = System.currentTimeMillis() - start
            // The header names are lowercased before lookup.
            val ip = response.headers[target.ipHeaderName().lowercase()]
            val location = response.headers[target.locationHeaderName().lowercase()]
            Log.d("NetworkRepository", "PingTarget SOCKS status=${response.statusCode} ping=${ping}ms ip=$ip")
            PingProbe(ping, ip, location)
        }
    }

    suspend fun submitDeviceInfo(
        url: String,
        code: String,
        device: String,
        token: String,
        checkNetwork: Boolean = false,
    ): Boolean {
        // Any blank argument returns false without a request.
        if (url.isBlank() || code.isBlank() || device.isBlank() || token.isBlank()) return false
        var result = false
        executeSafely(
            task = {
                result = (apiService.send(
                    url,
                    mtRequestBody = MTRequestBody.Builder()
                        .request("device")
                        .code(code)
                        .device(device)
                        .token(token)
                        .build()
                ) as? MTResponseBody<*>)?.status?.equals("success", ignoreCase = true) == true
            },
            fallback = {
                result = false
            },
            checkNetwork = checkNetwork
        )
        return result
    }

    private fun showNoConnectionDialog(context: Context) {
        // A finishing or destroyed activity cannot host the dialog. The flag is cleared so the
        // next failure can try again.
        if (context !is Activity || context.isFinishing || context.isDestroyed) {
            dialogShown = false
            return
        }

        // The old dialog's dismiss listener is removed first, so dismissing it cannot clear the
        // state that now belongs to the new dialog.
        noConnectionDialog?.apply {
            setOnDismissListener(null)
            if (isShowing) dismiss()
        }

        // The dialog cannot be cancelled, so OK (which ends the process) is the only way out apart
        // from the activity being destroyed.
        val dialog = AlertDialog.Builder(context)
            .setTitle(Strings.note)
            .setMessage(Strings.no_connection)
            .setCancelable(false)
            .setPositiveButton(Strings.ok) { d, _ -> exitApp(d) }
            .create()

        noConnectionDialog = dialog

        val application = context.application
        // Dismisses the dialog once its activity is destroyed
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            // Dismissing here prevents the dialog from outliving its window. The callback also
            // unregisters itself so it fires once.
            override fun onActivityDestroyed(activity: Activity) {
                if (activity === context) {
                    application.unregisterActivityLifecycleCallbacks(this)
                    if (dialog.isShowing) dialog.dismiss()
                }
            }
        }

        application.registerActivityLifecycleCallbacks(callbacks)

        // Every dismissal resets the flag, forgets the dialog and drops the lifecycle callback.
        dialog.setOnDismissListener { onDialogDismissed(application, callbacks, it) }

        dialog.show()
    }

    private fun exitApp(dialog: DialogInterface) {
        dialog.dismiss()
        exitProcess(0)
    }

    private fun onDialogDismissed(
        application: Application,
        callbacks: Application.ActivityLifecycleCallbacks,
        dialog: DialogInterface?
    ) {
        dialogShown = false
        noConnectionDialog = null
        application.unregisterActivityLifecycleCallbacks(callbacks)
    }

    fun markMessagesRead(code: String, messages: List<Message>?): List<Message>? {
        // Null and empty lists are returned as they are.
        if (messages.isNullOrEmpty()) return messages
        // Only freemium codes keep read state on the device.
        if (!isFreemiumCode(code)) return messages
        val localRead = TeapotStore(context).localReadMessages
        if (localRead.isEmpty()) return messages
        return messages.map { message ->
            val id = message.id
            // Messages without an id are left as they are, and already read messages stay read.
            if (id != null && (message.read == true || localRead.contains(id))) {
                message.copy(read = true)
            } else {
                message
            }
        }
    }

    companion object {
        /**
         * Passed to both proxy ping clients next to the fixed 5 and 10 second values.
         */
        private const val PING_TIMEOUT_SECONDS = 8
    }

    suspend fun pingGateway(
        server: Gateway,
        checkNetwork: Boolean
    ): Long? {
        var result: Long? = null
        executeSafely(
            task = {
                result = loadAppConfig(server)
            },
            fallback = {
                result = null
            },
            checkNetwork = checkNetwork
        )
        return result
    }

    suspend fun fetchOperatorCategories(
        url: String,
        code: String,
    ): List<OperatorCategory>? {
        val categories = parseBody<OperatorCategory>(
            response = apiService.send(
                url,
                mtRequestBody = MTRequestBody.Builder()
                    .request("categories")
                    .code(code)
                    .build()
            ),
            type = OperatorCategory::class.java
        )
        categories?.let {
            TeapotStore(context).saveCategories(it)
            val colorStore = SlugColorPreference(context)
            // Refresh the color of the previously selected category
            val selected = it.firstOrNull { item -> item.slug == colorStore.slug }
            val selectedColor = selected?.color
            if (selected != null && !selectedColor.isNullOrBlank()) {
                colorStore.saveProfile(
                    slug = selected.slug ?: colorStore.slug,
                    color = selectedColor
                )
            }
        }

        return categories
    }

    suspend fun fetchMessages(
        url: String,
        code: String
    ): List<Message>? {
        val messages = parseBody<Message>(
            response = apiService.send(
                url,
                mtRequestBody = MTRequestBody.Builder()
                    .request("messages")
                    .code(code)
                    .build()
            ),
            type = Message::class.java
        )
        // Scheduling and inbox cleanup both use the list that already has the local read marks.
        val readMessages = markMessagesRead(code, messages)
        NotificationScheduler.scheduleMessages(context, readMessages)
        TeapotStore(context).removeInboxMessages(readMessages)
        return readMessages
    }

    suspend fun fetchServers(url: String, code: String): List<Server>? {
        val servers = parseBody<Server>(
            response = apiService.send(
                url,
                mtRequestBody = MTRequestBody.Builder()
                    .request("servers")
                    .code(code)
                    .build()
            ),
            type = Server::class.java
        )

        // A null result leaves the stored servers untouched, while an empty list clears them.
        if (!servers.isNullOrEmpty()) {
            TeapotStore(context).apply {
                saveServers(servers)
                val selectedId = server?.id
                if (selectedId != null) {
                    // If the selected server is no longer listed, null is saved as the selected
                    // server.
                    val updatedServer = servers.firstOrNull { it.id == selectedId }
                    saveServer(updatedServer)
                }
                // The sync time is stamped only when a non-empty list arrives.
                saveSessionSync(System.currentTimeMillis())
            }
        } else if (servers != null) {
            TeapotStore(context).saveServers(emptyList())
        }

        return servers
    }

    suspend fun fetchUser(
        url: String,
        code: String,
        device: Device?,
        checkNetwork: Boolean = true
    ): User? {
        val simpleStore = TeapotStore(context)
        val settingsPreference = OpenPreference(context)
        // The freemium path is not wrapped in executeSafely. A request failure falls back to the
        // cached state instead of showing a dialog.
        if (isFreemiumCode(code)) {
            val user = try {
                val response = apiService.send(
                    url,
                    mtRequestBody = MTRequestBody.Builder()
                        .request("user")
                        .code(code)
                        .apply {
                            device?.let {
                                deviceID(it.uid)
                                deviceName(it.name)
                            }
                        }
                        .build()
                )
                val users = parseBody<User>(
                    response = response,
                    type = User::class.java
                )
                users?.firstOrNull()
            } catch (e: Exception) {
                return resolveUserAfterFailure(settingsPreference, simpleStore)
            }

            val serverFreemiumEnabled = user?.isServerFreemiumEnabled == true
            // The flag is stored before the checks below, so a later failed request follows the
            // server's latest decision.
            settingsPreference.setFreemiumEnabled(serverFreemiumEnabled)
            // When the server disables freemium or returns no code, a cached freemium profile is
            // removed, and null is returned.
            if (!serverFreemiumEnabled || user?.code.isNullOrBlank()) {
                val cachedUser = simpleStore.profile
                if (isFreemiumCode(cachedUser?.code.orEmpty())) {
                    simpleStore.saveProfile(null)
                }
                return null
            }

            // Keep the locally tracked usage of a cached freemium profile
            simpleStore.profile
                ?.takeIf { isFreemiumCode(it.code.orEmpty()) }
                ?.also {
                    // The server's record replaces the profile, but the usage counters tracked on
                    // the device are carried over.
                    user.usedFlow = it.usedFlow
                    user.emergencyUsedFlow = it.emergencyUsedFlow
                }
            simpleStore.saveProfile(user)
            return user
        }

        // Non-freemium codes go through the overload that takes apiService and the stores.
        var result: User? = null
        executeSafely(
            task = {
                result = fetchUser(
                    apiService,
                    url,
                    code,
                    device,
                    settingsPreference,
                    simpleStore
                )
            },
            fallback = {
                result = null
            },
            checkNetwork = checkNetwork
        )

        return result
    }

    private fun resolveUserAfterFailure(
        settingsPreference: OpenPreference,
        simpleStore: TeapotStore
    ): User? {
        // With freemium enabled there is always a user: the cached freemium profile, or a new
        // default one that is also saved.
        return if (settingsPreference.isFreemiumEnabled) {
            // Fall back to the cached freemium profile or a fresh default one
            val cached = simpleStore.profile
            val user = cached?.takeIf { isFreemiumCode(it.code.orEmpty()) }
                ?: createFreemiumUser()
            simpleStore.saveProfile(user)
            user
        } else {
            // Drop a cached freemium profile
            val cached = simpleStore.profile
            if (isFreemiumCode(cached?.code.orEmpty())) {
                simpleStore.saveProfile(null)
            }
            null
        }
    }

    /**
     * This calls the callWithFallback overload taking apiService and an id, not the member above.
     * Failures never show the dialog.
     */
    suspend fun startPing(
        url: String,
        code: String,
        serverId: Int,
        mJson: md2<Any?>
    ) = executeSafely(
        task = {
            callWithFallback(
                key = code,
                apiService = apiService,
                url = url,
                id = serverId,
                callback = mJson
            )
        },
        checkNetwork = false
    )

    suspend fun pingGatewayAsync(
        gateway: Gateway,
        cb: md2<Long?>,
        checkNetwork: Boolean = true
    ) = cb.j(
        pingGateway(gateway, checkNetwork)
    )

}
