/*
 * Wraps the app's server API and its proxy latency probes in suspend calls that either return a
 * value or post it into a MutableLiveData. Requests either fetch a URL or send an MTRequestBody
 * through apiService. parseBody or readBody decodes each reply from a JSON envelope, and some
 * results are also saved to local stores such as FileSettingsStore or TeapotStore. Failures go
 * through executeSafely, which shows a toast and runs a fallback. When checkNetwork is set, it
 * opens one no-connection dialog, guarded by the shared dialogShown and noConnectionDialog fields.
 * Latency comes either from OkHttp's request and response timestamps or from a stopwatch around a
 * request sent over a ProxyTunnelConnector socket.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.BaseApplication
import com.alsanex.mtvpn.models.AppConfig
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
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Response
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.system.exitProcess

/**
 * Type of the one-argument bodies below. When such a body runs as a suspend () -> Unit, the single
 * argument it receives is the caller's continuation.
 */
typealias OnResultCallback = (Any) -> Any?

class NetworkRepository(
    private val apiService: ApiService,
    private val context: Context
) {

    // Set before a no-connection dialog is requested, and cleared when that dialog is dismissed or
    // no live activity is available. While it is true, executeSafely skips both the toast and the
    // fallback for every later failure, so callers waiting for a posted null get none.
    private var dialogShown = false
    // The dialog now shown, kept so showNoConnectionDialog can dismiss it before showing a new
    // one. onDialogDismissed sets it back to null.
    private var noConnectionDialog: AlertDialog? = null

    // Fetches url through fetchUrl and posts the envelope's data list; key only travels on to
    // fetchIntoLiveData. On failure null is posted from the main thread. checkNetwork defaults to
    // false here, so a failure only shows a toast.
    suspend fun callWithFallback(
        key: String,
        url: String,
        callback: MutableLiveData<Any?>,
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
            callback.postValue(null)
        },
        checkNetwork = checkNetwork
    )

    // Posts whatever pingUrlInternal returns, which is null on any failure, so each call posts
    // exactly one value.
    suspend fun pingUrlAsync(
        target: String,
        cb: MutableLiveData<List<Gateway>?>,
        checkNetwork: Boolean = true
    ) = cb.postValue(
        pingUrlInternal(target, checkNetwork)
    )

    // Loads the gateway list through fetchGateways inside executeSafely and returns it directly
    // instead of posting it to LiveData.
    suspend fun pingUrlInternal(
        target: String,
        checkNetwork: Boolean
    ): List<Gateway>? {
        var result: List<Gateway>? = null

        executeSafely(
            task = {
                result = fetchGateways(
                    target
                )
            },
            fallback = {
                result = null
            },
            checkNetwork = checkNetwork
        )

        // executeSafely returns as soon as the task throws, and the fallback runs later on the
        // main thread. So on failure this returns the initial null, which the task never replaced.
        return result
    }


    // Runs the same task and null-posting fallback as callWithFallback. The only difference is
    // that checkNetwork defaults to true, so a failure can open the no-connection dialog or,
    // without a BaseApplication context, end the process.
    suspend fun fetchWithFallback(
        key: String,
        url: String,
        callback: MutableLiveData<Any?>,
        checkNetwork: Boolean = true
    ) = executeSafely(
        task = {
            fetchIntoLiveData(
                callback,
                apiService.fetchUrl(url),
                key
            )
        },
        fallback = {
            callback.postValue(null)
        },
        checkNetwork = checkNetwork
    )

    // Posts the round trip in milliseconds from OkHttp's raw response timestamps; for example,
    // sent at 1000 and received at 1120 gives 120. There is no fallback, so nothing is posted on
    // failure, and checkNetwork keeps its default of true.
    suspend fun measurePing(
        callback: MutableLiveData<Long?>,
        target: String = "http://google.com/generate_204"
    ) = executeSafely(
        task = {
            val response = apiService.fetchUrl(target)
            callback.postValue(
                response.raw().receivedResponseAtMillis - response.raw().sentRequestAtMillis
            )
        }
    )

    // Measures latency through a local proxy on the IO dispatcher, then both posts and returns the
    // value. Exceptions are not caught here, so a failed connection reaches the caller and nothing
    // is posted.
    suspend fun pingViaProxy(
        milliseconds: MutableLiveData<Long?>,
        port: Int = 4456,
        host: String = "127.0.0.1",
        targetUrl: String? = null,
        type: Proxy.Type = Proxy.Type.SOCKS
    ) = withContext(Dispatchers.IO) {
        (
            if (type == Proxy.Type.SOCKS) {
                // A null targetUrl becomes an empty string, which measureSocketLatencyMs replaces
                // with the saved ping target.
                measureSocketLatencyMs(host, port, targetUrl.orEmpty())
            } else {
                // When no URL is given, the non-SOCKS branch uses the fixed default URL, not the
                // saved ping target.
                measureProxyLatencyMs(host, port, targetUrl ?: "http://google.com/generate_204", type)
            }
        ).also { milliseconds.postValue(it) }
    }

    // Sends an MTRequestBody whose request name is key itself, then posts the decoded data list. A
    // failure posts null, and checkNetwork defaults to true.
    suspend fun sendWithFallback(
        key: String,
        url: String,
        callback: MutableLiveData<Any?>,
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
            callback.postValue(null)
        },
        checkNetwork = checkNetwork
    )

    // Posts the raw result of apiService.post without decoding it as an envelope. checkNetwork is
    // fixed to false, so a failure only shows a toast and posts null.
    suspend fun postWithFallback(
        url: String,
        callback: MutableLiveData<Any?>,
        data: Any = ""
    ) = executeSafely(
        task = {
            callback.postValue(
                apiService.post(url, data)
            )
        },
        fallback = {
            callback.postValue(null)
        },
        checkNetwork = false
    )

    // Sends a "register" request with the code, plus the device's uid and name and a message id
    // when they are given, and returns the first decoded User. With no fallback, a failure leaves
    // the initial null, and an empty data list also gives null through firstOrNull.
    suspend fun registerDevice(
        url: String,
        code: String,
        device: Device?,
        messageID: String? = null
    ): User? {
        var result: User? = null
        executeSafely(
            task = {
                result = parseBody(
                    apiService.send(
                        url,
                        mtRequestBody = MTRequestBody.Builder()
                            .apply {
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
                    ), User::class.java
                )?.firstOrNull()
            }
        )
        return result
    }

    // Posts whatever fetchUser returns, including null.
    suspend fun loginUser(
        baseUrl: String,
        code: String,
        device: Device?,
        callback: MutableLiveData<User?>,
        checkNetwork: Boolean
    ) = callback.postValue(
        fetchUser(
            url = baseUrl,
            code = code,
            device = device,
            checkNetwork = checkNetwork
        )
    )

    // Runs task in the caller's coroutine. On an Exception it prints the trace and returns at
    // once, while reporting runs in a new coroutine on Dispatchers.Main. That coroutine shows the
    // exception's class name in a toast and runs fallback. With checkNetwork set, it also marks
    // dialogShown. It then shows the no-connection dialog through a BaseApplication context, or,
    // for any other context, shows a toast and ends the process.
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
                // dialogShown is still set from an earlier failure, so this failure produces no
                // toast and its fallback never runs.
                if (dialogShown) return@launch

                Toast.makeText(
                    /* context = */ context,
                    /* text = */ e::class.java.name,
                    /* duration = */ Toast.LENGTH_SHORT
                ).show()

                // The fallback runs after executeSafely has returned, so a fallback that assigns a
                // local variable cannot change a value its caller has already returned.
                fallback(e)

                // Without checkNetwork the failure is handled here, after the toast and the
                // fallback.
                if (!checkNetwork) {
                    return@launch
                }

                // Set before the dialog exists, so failures that arrive while runWithActivity is
                // pending are already suppressed.
                dialogShown = true

                // showNoConnectionDialog clears dialogShown itself if the context it receives is
                // not a live Activity.
                if (context is BaseApplication) {
                    context.runWithActivity { activity ->
                        showNoConnectionDialog(activity)
                    }
                } else {
                    Toast.makeText(
                        context,
                        context.getString(Strings.no_connection),
                        Toast.LENGTH_SHORT
                    ).show()

                    // After the toast, the coroutine waits two seconds and then exitProcess(0)
                    // ends the process; dialogShown stays true in the meantime.
                    delay(2_000)
                    exitProcess(0)
                }
            }
        }
    }

    fun buildRequestPath(url: HttpUrl): String {
        val path = url.encodedPath.ifEmpty { "/" }
        val query = url.encodedQuery
        return if (query.isNullOrEmpty()) path else "$path?$query"
    }

    // Decodes the fetched body as an MTResponseBody with String data and posts the whole envelope,
    // not just its data. Each call builds a fresh Moshi instance, and a failure posts null.
    suspend fun fetchResponseBody(
        url: String,
        callback: MutableLiveData<MTResponseBody<*>?>,
        checkNetwork: Boolean = true
    ) = executeSafely(
        task = {
            callback.postValue(
                Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                    .adapter<Any>(
                        Types.newParameterizedType(
                            MTResponseBody::class.java,
                            String::class.java
                        )
                    )
                    .fromJson(
                        apiService.fetchUrl(url)
                            .body()
                            .toString()
                    ) as MTResponseBody<*>?
            )
        },
        fallback = {
            callback.postValue(null)
        },
        checkNetwork = checkNetwork
    )

    // Matches "freemium" in any letter case, so "Freemium" and "FREEMIUM" both take the local
    // freemium paths.
    fun isFreemiumCode(code: String): Boolean = code.equals("freemium", ignoreCase = true)

    // A user counts only with a non-blank code plus either a non-blank name or a non-null id. Code
    // "a1" with name "" and id 5 gives true; code "a1" with a null name and null id gives false. A
    // blank code gives false whatever else is set.
    fun hasValidAccount(user: User?): Boolean {
        return when {
            user == null -> false
            user.code.isNullOrBlank() -> false
            !user.name.isNullOrBlank() || user.id != null -> true
            else -> false
        }
    }

    // Fetches the gateway list and filters it by the lowercase names listed in the
    // Access-Control-Expose-Headers response header. With no such names every gateway is kept.
    // Otherwise a gateway stays only if its trimmed, lowercased locale is one of those names. This
    // is not wrapped in executeSafely, so failures reach the caller.
    fun fetchGateways(url: String): List<Gateway> {
        val response = apiService.fetchUrl(url)
        val activeLocales = parseExposedHeaders(response)
        val gateways = parseBody<Gateway>(
            response = response,
            type = Gateway::class.java
        ) ?: emptyList()
        // An empty set turns filtering off; this is the only case in which a gateway with a null
        // locale is kept.
        if (activeLocales.isEmpty()) return gateways
        // With names {"de", "fr"}, a locale of " DE " becomes "de" and is kept, while a null or
        // blank locale becomes "" and is dropped.
        return gateways.filter { gateway ->
            val locale = gateway.locale?.trim()?.lowercase().orEmpty()
            locale.isNotEmpty() && locale in activeLocales
        }
    }

    // Builds a User from fixed values, among them the lowercase "freemium" string and a single
    // Device made from DeviceInfo's name and id. resolveUserAfterFailure uses it when no cached
    // freemium profile exists.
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
                    deviceInfo.deviceName,
                    deviceInfo.deviceId,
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

    // Reads every Access-Control-Expose-Headers line, splits each on commas, trims and lowercases
    // the parts, and drops empty ones; the set removes duplicates. For "A, b,,B" the result is
    // {"a", "b"}. OkHttp matches the header name in any case.
    private fun parseExposedHeaders(response: Response<*>): Set<String> {
        return response.headers()
            .values("access-control-expose-headers")
            .flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    // Reports message ids as read for a code and returns whether that worked. Freemium codes are
    // only recorded locally and never sent. Other codes send a "mark" request, which succeeds only
    // when the reply's status equals "success" in any case.
    suspend fun submitIdsForCode(
        url: String,
        code: String,
        ids: Collection<Int>,
        checkNetwork: Boolean = false,
    ): Boolean {
        // Keeps only positive ids, so [0, 3, -1, 7] becomes [3, 7]; if every id is zero or
        // negative, the method returns false below.
        val validIds = ids.toList()
            .filter { it > 0 }
        if (validIds.isEmpty() || code.isBlank()) return false

        // This check comes before the url check, so freemium ids are stored even when url is
        // blank.
        if (isFreemiumCode(code)) {
            FileSettingsStore(context).addLocalReadMessages(validIds)
            return true
        }

        if (url.isBlank()) return false

        var result = false
        // On failure the fallback's false arrives after the method has returned, so the value
        // returned is the initial false.
        executeSafely(
            task = {
                result = readBody(apiService.send(
                    url,
                    mtRequestBody = MTRequestBody.Builder()
                        .request("mark")
                        .code(code)
                        .ids(validIds)
                        .build()
                ))?.status?.equals("success", ignoreCase = true) == true
            },
            fallback = {
                result = false
            },
            checkNetwork = checkNetwork
        )
        return result
    }

    // Decodes the response body as an MTResponseBody whose data elements use the adapter for type,
    // and returns that data as a List<T>. It returns null when the body decodes to null or has no
    // data, and malformed JSON throws to the caller. Each call builds a new Moshi instance.
    @Suppress("UNCHECKED_CAST")
    private fun <T> parseBody(
        response: Response<String>,
        type: Class<T>
    ): List<T>? = (Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter<Any>(
            Types.newParameterizedType(
                MTResponseBody::class.java,
                type
            )
        )
        .fromJson(response.body().toString()) as MTResponseBody<*>?)
        ?.data as List<T>?

    /**
     * The envelope alone, for requests answered only by their status.
     */
    private fun readBody(response: Response<String>): MTResponseBody<*>? = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter<MTResponseBody<*>>(Types.newParameterizedType(MTResponseBody::class.java, Any::class.java))
        .fromJson(response.body().toString())

    // Result of one ping-target probe: the latency in milliseconds, plus the client IP and
    // location read from the response headers that the PingTarget names. Either of the last two
    // may be null.
    data class PingProbe(
        val pingMs: Long,
        val clientIp: String?,
        val clientLocation: String?,
    )

    // Times one request through an HTTP or SOCKS proxy with a new OkHttp client, using OkHttp's
    // send and receive timestamps. Connect, read and write time out after 5, PING_TIMEOUT_SECONDS
    // and 10 seconds. Redirects are followed, and use closes the response before the value is
    // returned.
    private fun measureProxyLatencyMs(
        host: String,
        port: Int,
        targetUrl: String,
        type: Proxy.Type
    ): Long {
        val proxy = Proxy(type, InetSocketAddress(host, port))
        val client = OkHttpClient.Builder()
            .proxy(proxy)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(PING_TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        return client.newCall(
            Request.Builder()
                .url(targetUrl)
                .get()
                .build()
        ).execute().use { response ->
            response.receivedResponseAtMillis - response.sentRequestAtMillis
        }
    }

    // Times a request over a SOCKS tunnel built by ProxyTunnelConnector. A blank targetUrl falls
    // back to the saved ping target's url, then to the default URL. When the resolved url equals
    // the saved target's url, pingSocksSync does the work. Otherwise the same steps run here,
    // without reading the IP or location headers.
    private fun measureSocketLatencyMs(host: String, port: Int, targetUrl: String): Long {
        val target = Preferences(context).pingTarget()
        val resolvedUrl = targetUrl.ifBlank { target.url ?: "http://google.com/generate_204" }
        if (resolvedUrl == target.url) {
            return pingSocksSync(host, port, target.copy(url = resolvedUrl)).pingMs
        }
        val parsedUrl = resolvedUrl.toHttpUrl()
        val socket = if (parsedUrl.isHttps)
            // HTTPS targets get a TLS socket and plain HTTP targets a SOCKS5 tunnel; both reach
            // the target's host and port through host:port.
            ProxyTunnelConnector.upgradeToTls(host, port, parsedUrl.host, parsedUrl.port)
        else ProxyTunnelConnector.openSocks5Tunnel(host, port, parsedUrl.host, parsedUrl.port)
        return socket.use {
            // The clock starts after the socket is obtained, so the time to open it is not
            // counted. Only writing the request and reading the response head are measured.
            val start = System.currentTimeMillis()
            ProxyTunnelConnector.writeRequest(
                socket.getOutputStream(),
                parsedUrl.host,
                buildRequestPath(parsedUrl)
            )
            ProxyTunnelConnector.readResponseHead(socket.getInputStream())
            System.currentTimeMillis() - start
        }
    }

    // Probes the saved ping target through a local proxy up to three times and posts both the
    // latency and the client IP info. The first attempt at or under 1000 ms is posted at once. If
    // none qualifies, the lowest of the three is posted. An exception in any attempt makes both
    // posted values null, even if an earlier attempt worked.
    suspend fun probePingTargetProxy(
        ping: MutableLiveData<Long?>,
        clientIp: MutableLiveData<IpApi?>,
        port: Int = 4456,
        host: String = "127.0.0.1",
        type: Proxy.Type = Proxy.Type.SOCKS
    ) = withContext(Dispatchers.IO) {
        val target = Preferences(context).pingTarget()
        // This url appears only in the failure log; each probe resolves its own url from target in
        // the same way.
        val url = target.url?.takeIf { it.isNotBlank() } ?: "http://google.com/generate_204"
        try {
            val attempts = 3
            var bestPing: Long? = null
            var resolvedIp: IpApi? = null
            repeat(attempts) { attempt ->
                val result = if (type == Proxy.Type.SOCKS) {
                    pingSocksSync(host, port, target)
                } else {
                    pingHttpViaProxySync(host, port, target, type)
                }
                // For example, attempts of 1500, 1300 and 1200 ms never reach the early exit, so
                // bestPing ends at 1200. Attempts of 1500 then 800 exit on the second attempt with
                // 800.
                bestPing = if (bestPing == null) result.pingMs else minOf(bestPing!!, result.pingMs)
                // A later attempt with a non-blank IP replaces an earlier one, while an attempt
                // without one keeps the earlier value.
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
                // Every earlier attempt was above 1000 ms, so the value posted here is also the
                // best seen so far.
                if (result.pingMs <= 1_000L) {
                    ping.postValue(result.pingMs)
                    resolvedIp?.let { clientIp.postValue(it) } ?: clientIp.postValue(null)
                    return@withContext
                }
                Log.i("NetworkRepository", "PingTarget ${result.pingMs}ms > 1000ms (attempt ${attempt + 1})")
            }
            ping.postValue(bestPing)
            resolvedIp?.let { clientIp.postValue(it) } ?: clientIp.postValue(null)
        } catch (e: Exception) {
            Log.w("NetworkRepository", "probePingTargetProxy failed (${url}): ${e.message}")
            ping.postValue(null)
            clientIp.postValue(null)
        }
    }

    // Uses the same timing as measureProxyLatencyMs for the saved target. It also returns the
    // headers named by ipHeaderName and locationHeaderName, which OkHttp matches in any case; a
    // missing header gives null.
    private fun pingHttpViaProxySync(host: String, port: Int, target: PingTarget, type: Proxy.Type): PingProbe {
        val url = target.url?.takeIf { it.isNotBlank() } ?: "http://google.com/generate_204"
        val proxy = Proxy(type, InetSocketAddress(host, port))
        val client = OkHttpClient.Builder()
            .proxy(proxy)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(PING_TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        client.newCall(
            Request.Builder()
                .url(url)
                .get()
                .build()
        ).execute().use { response ->
            val ping = response.receivedResponseAtMillis - response.sentRequestAtMillis
            val ip = response.header(target.ipHeaderName(), null)
            val location = response.header(target.locationHeaderName(), null)
            return PingProbe(ping, ip, location)
        }
    }

    // SOCKS counterpart of pingHttpViaProxySync. It opens a tunnel to the target through the proxy
    // and times writing the request and reading the response head. It returns that time with the
    // IP and location headers, and use closes the socket afterwards.
    private fun pingSocksSync(host: String, port: Int, target: PingTarget): PingProbe {
        val url = target.url?.takeIf { it.isNotBlank() } ?: "http://google.com/generate_204"
        val parsedUrl = url.toHttpUrl()
        val socket = if (parsedUrl.isHttps)
            ProxyTunnelConnector.upgradeToTls(host, port, parsedUrl.host, parsedUrl.port)
        else ProxyTunnelConnector.openSocks5Tunnel(host, port, parsedUrl.host, parsedUrl.port)
        return socket.use {
            val start = System.currentTimeMillis()
            ProxyTunnelConnector.writeRequest(
                socket.getOutputStream(),
                parsedUrl.host,
                buildRequestPath(parsedUrl)
            )
            val response = ProxyTunnelConnector.readResponseHead(socket.getInputStream())
            val ping = System.currentTimeMillis() - start
            // The header names are lowercased before the lookup in the parsed head's header map,
            // so they only match keys stored in lowercase.
            val ip = response.headers[target.ipHeaderName().lowercase()]
            val location = response.headers[target.locationHeaderName().lowercase()]
            Log.d("NetworkRepository", "PingTarget SOCKS status=${response.statusCode} ping=${ping}ms ip=$ip")
            PingProbe(ping, ip, location)
        }
    }

    // Sends a "device" request with the code, device and token, and returns true only for a status
    // of "success" in any case. If any argument is blank it returns false without sending a
    // request. On failure the value returned is the initial false.
    suspend fun submitDeviceInfo(
        url: String,
        code: String,
        device: String,
        token: String,
        checkNetwork: Boolean = false,
    ): Boolean {
        if (url.isBlank() || code.isBlank() || device.isBlank() || token.isBlank()) return false
        var result = false
        executeSafely(
            task = {
                result = readBody(apiService.send(
                    url,
                    mtRequestBody = MTRequestBody.Builder()
                        .request("device")
                        .code(code)
                        .device(device)
                        .token(token)
                        .build()
                ))?.status?.equals("success", ignoreCase = true) == true
            },
            fallback = {
                result = false
            },
            checkNetwork = checkNetwork
        )
        return result
    }

    // Shows the non-cancelable no-connection dialog on a live activity; its only button ends the
    // process. The lifecycle callbacks and the dismiss listener together dismiss the dialog along
    // with its activity and reset dialogShown, noConnectionDialog and the callbacks once it
    // closes.
    private fun showNoConnectionDialog(context: Context) {
        // With no usable activity the flag is cleared, so a later failure can try again.
        if (context !is Activity || context.isFinishing || context.isDestroyed) {
            dialogShown = false
            return
        }

        // The old dialog's listener is removed first, so dismissing it does not run
        // onDialogDismissed and clear the state the new dialog is about to take over.
        noConnectionDialog?.apply {
            setOnDismissListener(null)
            if (isShowing) dismiss()
        }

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

            override fun onActivityDestroyed(activity: Activity) {
                // Only the activity that owns this dialog matters. Unregistering here stops later
                // destroy events, and the dismiss that follows still runs onDialogDismissed.
                if (activity === context) {
                    application.unregisterActivityLifecycleCallbacks(this)
                    if (dialog.isShowing) dialog.dismiss()
                }
            }
        }

        application.registerActivityLifecycleCallbacks(callbacks)

        // Runs whenever this dialog is dismissed, except by a newer dialog that has first removed
        // this listener.
        dialog.setOnDismissListener { onDialogDismissed(application, callbacks, it) }

        dialog.show()
    }

    // Dismisses the dialog and then ends the process with status 0.
    private fun exitApp(dialog: DialogInterface) {
        dialog.dismiss()
        exitProcess(0)
    }

    // Clears both fields, so the next failure with checkNetwork can show a new dialog, and removes
    // the lifecycle callbacks registered with this dialog.
    private fun onDialogDismissed(
        application: Application,
        callbacks: Application.ActivityLifecycleCallbacks,
        dialog: DialogInterface?
    ) {
        dialogShown = false
        noConnectionDialog = null
        application.unregisterActivityLifecycleCallbacks(callbacks)
    }

    // For freemium codes only, marks a message as read when its id is in the locally stored read
    // set or it is already read. Other codes, a null or empty list, and an empty local set all
    // return the list unchanged. For example, with local ids {4}, a message with id 4 and read
    // false becomes read true, while a message with a null id never changes.
    fun markMessagesRead(code: String, messages: List<Message>?): List<Message>? {
        if (messages.isNullOrEmpty()) return messages
        if (!isFreemiumCode(code)) return messages
        val localRead = FileSettingsStore(context).getLocalReadMessages()
        if (localRead.isEmpty()) return messages
        return messages.map { message ->
            val id = message.id
            if (id != null && (message.read == true || localRead.contains(id))) {
                message.copy(read = true)
            } else {
                message
            }
        }
    }

    companion object {
        /**
         * Read timeout in seconds for both OkHttp proxy probes.
         */
        private const val PING_TIMEOUT_SECONDS = 8
    }

    // Loads the gateway's app config inside executeSafely; on failure the initial null is
    // returned.
    suspend fun pingGateway(
        gateway: Gateway,
        checkNetwork: Boolean
    ): AppConfig? {
        var result: AppConfig? = null
        executeSafely(
            task = {
                result = loadAppConfig(gateway)
            },
            fallback = {
                result = null
            },
            checkNetwork = checkNetwork
        )
        return result
    }

    // Sends a "categories" request and saves the decoded list. If the stored color profile's slug
    // matches one of the categories and that category has a non-blank color, the color is saved
    // again under that slug. A null list saves nothing, while an empty list is still saved. Errors
    // reach the caller.
    fun fetchOperatorCategories(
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
            FileSettingsStore(context).saveCategories(it)
            val colorStore = ColorProfileStore(context)
            // Refresh the color of the previously selected category
            val selected = it.firstOrNull { item -> item.slug == colorStore.getSlug() }
            val selectedColor = selected?.color
            // Only a category matched by slug with a non-blank color rewrites the profile; a
            // missing or blank color leaves the stored one unchanged.
            if (selected != null && !selectedColor.isNullOrBlank()) {
                colorStore.saveProfile(
                    slug = selected.slug ?: colorStore.getSlug(),
                    colorHex = selectedColor
                )
            }
        }

        return categories
    }

    // Sends a "messages" request, applies the local read marks, and passes the marked list to
    // NotificationScheduler and to removeInboxMessages before returning it. Because the marks are
    // applied first, both of those calls see the read flags from markMessagesRead, not the raw
    // server flags.
    fun fetchMessages(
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
        val readMessages = markMessagesRead(code, messages)
        NotificationScheduler.updateStatusNotifications(context, readMessages)
        FileSettingsStore(context).removeInboxMessages(readMessages)
        return readMessages
    }

    // Sends a "servers" request and stores the decoded list. A non-empty list also replaces the
    // selected server with its fresh copy by id and records the sync time. An empty list stores an
    // empty list, and a null result stores nothing. Errors reach the caller.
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

        if (!servers.isNullOrEmpty()) {
            FileSettingsStore(context).apply {
                saveServers(servers)
                // If the selected server is no longer in the list, firstOrNull gives null and
                // saveServer(null) is called.
                val selectedId = getServer()?.id
                if (selectedId != null) {
                    val updatedServer = servers.firstOrNull { it.id == selectedId }
                    saveServer(updatedServer)
                }
                saveSessionSync(System.currentTimeMillis())
            }
        } else if (servers != null) {
            FileSettingsStore(context).saveServers(emptyList())
        }

        return servers
    }

    // Returns the current user for a code. Freemium codes are sent directly, outside
    // executeSafely, and recover through resolveUserAfterFailure. Every other code goes through
    // the FetchUser body inside executeSafely, which returns null on failure.
    suspend fun fetchUser(
        url: String,
        code: String,
        device: Device?,
        checkNetwork: Boolean = true
    ): User? {
        val simpleStore = TeapotStore(context)
        val settingsPreference = OpenPreference(context)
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
                // A failed freemium request never shows the no-connection dialog; the result
                // depends only on the stored freemium setting.
                return resolveUserAfterFailure(settingsPreference, simpleStore)
            }

            // The server's answer decides the stored freemium setting, and a missing user counts
            // as disabled.
            val serverFreemiumEnabled = user?.isServerFreemiumEnabled() == true
            settingsPreference.setFreemiumEnabled(serverFreemiumEnabled)
            // If freemium is disabled or the user has no code, any cached freemium profile is
            // removed and null is returned; a cached profile with another code is kept.
            if (!serverFreemiumEnabled || user?.code.isNullOrBlank()) {
                val cachedUser = simpleStore.getProfile()
                if (isFreemiumCode(cachedUser?.code.orEmpty())) {
                    simpleStore.saveProfile(null)
                }
                return null
            }

            // Keep the locally tracked usage of a cached freemium profile
            simpleStore.getProfile()
                ?.takeIf { isFreemiumCode(it.code.orEmpty()) }
                ?.also {
                    user.usedFlow = it.usedFlow
                    user.emergencyUsedFlow = it.emergencyUsedFlow
                }
            simpleStore.saveProfile(user)
            return user
        }

        var result: User? = null
        // The private fetchUser overload runs the FetchUser body directly, so its exceptions land
        // in this executeSafely. The fallback's null arrives after return, so a failure returns
        // the initial null.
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

    // Decides the freemium user after a failed request. If freemium is enabled in the stored
    // settings, the cached freemium profile, or a new one from createFreemiumUser, is saved and
    // returned. Otherwise a cached freemium profile is deleted and null is returned.
    private fun resolveUserAfterFailure(
        settingsPreference: OpenPreference,
        simpleStore: TeapotStore
    ): User? {
        return if (settingsPreference.isFreemiumEnabled) {
            // Fall back to the cached freemium profile or a fresh default one
            val cached = simpleStore.getProfile()
            val user = cached?.takeIf { isFreemiumCode(it.code.orEmpty()) }
                ?: createFreemiumUser()
            simpleStore.saveProfile(user)
            user
        } else {
            // Drop a cached freemium profile
            val cached = simpleStore.getProfile()
            if (isFreemiumCode(cached?.code.orEmpty())) {
                simpleStore.saveProfile(null)
            }
            null
        }
    }

    // Reports usage for serverId through the private callWithFallback. That call has its own
    // executeSafely, so exceptions raised inside it are caught there rather than by this one.
    suspend fun startPing(
        url: String,
        code: String,
        serverId: Int,
        mJson: MutableLiveData<User?>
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

    // Posts the result of pingGateway, which is null on failure.
    suspend fun pingGatewayAsync(
        gateway: Gateway,
        cb: MutableLiveData<AppConfig?>,
        checkNetwork: Boolean = true
    ) = cb.postValue(
        pingGateway(gateway, checkNetwork)
    )

    // Sends a "terminate_device" request through TerminateDeviceRequest and posts the User it
    // returns; the fallback posts null. checkNetwork keeps its default of true.
    suspend fun terminateDevice(
        url: String,
        device: Device,
        code: String,
        terminateId: String,
        result: MutableLiveData<User?>
    ) = executeSafely(
        task = TerminateDeviceRequest(code, device, terminateId, this, url, result.asAny(), null).asTask(),
        fallback = ClearLiveDataOnFailure(result.asAny(), null).asFallback()
    )

    // LiveData form of fetchOperatorCategories. It posts the list, or, when the request throws,
    // ClearValueOnError posts null.
    suspend fun fetchOperatorCategories(
        url: String,
        code: String,
        result: MutableLiveData<List<OperatorCategory>?>
    ) = executeSafely(
        task = FetchCategoriesIntoLiveData(result.asAny(), this, url, code, null).asTask(),
        fallback = ClearValueOnError(result.asAny(), null).asFallback()
    )

    // LiveData form of fetchMessages with the same behavior; ClearLiveDataOnError posts null on
    // failure.
    suspend fun fetchMessages(
        url: String,
        code: String,
        result: MutableLiveData<List<Message>?>
    ) = executeSafely(
        task = FetchMessagesIntoLiveData(result.asAny(), this, url, code, null).asTask(),
        fallback = ClearLiveDataOnError(result.asAny(), null).asFallback()
    )

    /**
     * The "flow" report: adds the used megabytes to the account and publishes the user the
     * server answers with.
     */
    private suspend fun callWithFallback(
        key: String,
        apiService: ApiService,
        url: String,
        id: Int,
        callback: MutableLiveData<User?>
    ) = executeSafely(
        task = SendFlowRequest(key, id, this, url, callback.asAny(), null).asTask(),
        fallback = ClearValueOnError(callback.asAny(), null).asFallback(),
        checkNetwork = false
    )

    // Runs the FetchUser body at once in the current coroutine and reads the user it leaves in a
    // new ValueHolder. Nothing is caught here, so exceptions go to the caller's executeSafely.
    private suspend fun fetchUser(
        apiService: ApiService,
        url: String,
        code: String,
        device: Device?,
        preferences: Preferences,
        store: FileSettingsStore
    ): User? = ValueHolder().also {
        // Invoking the body passes this coroutine's continuation to invoke, which builds a fresh
        // FetchUser through create and runs invokeSuspend to the end.
        FetchUser(code, device, this, url, it, preferences, store, null).asTask()()
    }.value as User?

    private suspend fun loadAppConfig(gateway: Gateway): AppConfig? = ValueHolder().also {
        // Same pattern for LoadAppConfig. If the gateway has no config address, the holder is left
        // untouched.
        LoadAppConfig(gateway, this, it, null).asTask()()
    }.value as AppConfig?

    /**
     * Posts the data list of the response; key is the request it answers.
     */
    private fun fetchIntoLiveData(callback: MutableLiveData<Any?>, response: Response<String>, key: String) =
        callback.postValue(parseBody(response, Any::class.java))

    // Unchecked cast that lets the body classes, which hold MutableLiveData<Any?>, post into
    // LiveData of any element type; nothing is checked at runtime.
    @Suppress("UNCHECKED_CAST")
    private fun <T> MutableLiveData<T>.asAny() = this as MutableLiveData<Any?>

    /** A one-argument body below, run as the task of executeSafely. */
    @Suppress("UNCHECKED_CAST")
    private fun SuspendLambda.asTask() = this as suspend () -> Unit

    /** A two-argument body below, run as the fallback of executeSafely. */
    @Suppress("UNCHECKED_CAST")
    private fun SuspendLambda.asFallback() = this as suspend (Exception) -> Unit

    // Two-argument error body that sets flag's value to false. invoke receives the exception and
    // the continuation, and create copies flag into a new instance bound to that continuation
    // before invokeSuspend runs.
    class ClearFlagOnError(
        val flag: ValueHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            flag.value = false
            return Unit
        }

        /**
         * Casts the arguments in the order a suspend (Exception) -> Unit receives them: the
         * exception first, then the continuation.
         */
        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: Continuation<Unit>): Any? = (create(e, completion) as ClearFlagOnError).invokeSuspend(Result.success(Unit))
        /**
         * The value argument, the exception, is not kept, and the body never reads it.
         */
        override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ClearFlagOnError(flag, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // Two-argument error body that sets the holder's value to null.
    class ClearUserOnError(
        val holder: ValueHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            holder.value = null
            return Unit
        }

        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: Continuation<Unit>): Any? = (create(e, completion) as ClearUserOnError).invokeSuspend(Result.success(Unit))
        override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ClearUserOnError(holder, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // Two-argument error body that posts null to the LiveData; postValue hands it to observers on
    // the main thread.
    class ClearLiveDataOnError(
        val result: MutableLiveData<Any?>,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        /**
         * this.result is the LiveData field; the parameter named result is the coroutine result
         * and is not read.
         */
        override fun invokeSuspend(result: Result<Any?>): Any? {
            this.result.postValue(null)
            return Unit
        }

        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: Continuation<Unit>): Any? = (create(e, completion) as ClearLiveDataOnError).invokeSuspend(Result.success(Unit))
        override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ClearLiveDataOnError(result, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // Lifecycle callbacks that, when the activity identical to context is destroyed, dismiss the
    // dialog and then unregister themselves. Other activities and other events are ignored.
    class DialogDismissOnDestroy(
        val context: Context,
        val dialog: AlertDialog,
        val application: Application
    ) : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityDestroyed(activity: Activity) {
            if (activity === context) {
                if (dialog.isShowing) dialog.dismiss()
                application.unregisterActivityLifecycleCallbacks(this)
            }
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
    }
    // Error body that posts null to the LiveData; terminateDevice uses it as its fallback.
    class ClearLiveDataOnFailure(
        val result: MutableLiveData<Any?>,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            this.result.postValue(null)
            return Unit
        }

        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: Continuation<Unit>): Any? = (create(e, completion) as ClearLiveDataOnFailure).invokeSuspend(Result.success(Unit))
        override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ClearLiveDataOnFailure(result, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // Error body that sets flag's value to false.
    class ResetFlagOnError(
        val flag: ValueHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            flag.value = false
            return Unit
        }

        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: Continuation<Unit>): Any? = (create(e, completion) as ResetFlagOnError).invokeSuspend(Result.success(Unit))
        override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ResetFlagOnError(flag, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // One-argument body that posts fetchOperatorCategories(url, code) to the LiveData and throws
    // whatever that call throws.
    class FetchCategoriesIntoLiveData(
        val result: MutableLiveData<Any?>,
        val repo: NetworkRepository,
        val url: String,
        val code: String,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            this.result.postValue(repo.fetchOperatorCategories(url, code))
            return Unit
        }

        /**
         * The single argument is the caller's continuation. create builds a fresh instance bound
         * to it, and invokeSuspend runs the body without suspending.
         */
        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as FetchCategoriesIntoLiveData).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = FetchCategoriesIntoLiveData(result, repo, url, code, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // Error body that sets the holder's value to null.
    class ResetConfigOnError(
        val holder: ValueHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            holder.value = null
            return Unit
        }

        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: Continuation<Unit>): Any? = (create(e, completion) as ResetConfigOnError).invokeSuspend(Result.success(Unit))
        override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ResetConfigOnError(holder, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // Error body that posts null to the LiveData; it serves as the fallback for the category fetch
    // and for the flow report.
    class ClearValueOnError(
        val value: MutableLiveData<Any?>,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            value.postValue(null)
            return Unit
        }
        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as kotlin.coroutines.Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: kotlin.coroutines.Continuation<Unit>): Any? = (create(e, completion) as ClearValueOnError).invokeSuspend(Result.success(Unit))
        /**
         * this.value is needed because the parameter named value shadows the field.
         */
        override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<Unit> = ClearValueOnError(this.value, completion as kotlin.coroutines.Continuation<Any?>) as kotlin.coroutines.Continuation<Unit>
    }
    // One-argument body that fetchMessages runs with its url and code when it posts into LiveData.
    class FetchMessagesIntoLiveData(
        val result: MutableLiveData<Any?>,
        val repo: NetworkRepository,
        val url: String,
        val code: String,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        /**
         * Same pattern as FetchCategoriesIntoLiveData, for messages; a null fetch result is published as
         * is.
         */
        override fun invokeSuspend(result: Result<Any?>): Any? {
            this.result.postValue(repo.fetchMessages(url, code))
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as FetchMessagesIntoLiveData).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = FetchMessagesIntoLiveData(result, repo, url, code, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // Error body that sets the holder's value to null.
    class ClearConfigOnError(
        val holder: ValueHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            holder.value = null
            return Unit
        }
        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as kotlin.coroutines.Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: kotlin.coroutines.Continuation<Unit>): Any? = (create(e, completion) as ClearConfigOnError).invokeSuspend(Result.success(Unit))
        override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<Unit> = ClearConfigOnError(holder, completion as kotlin.coroutines.Continuation<Any?>) as kotlin.coroutines.Continuation<Unit>
    }
    // One-argument body that sends a "mark_messages_read" request with the given message ids to
    // path, then sets flag to true.
    class MarkMessagesRead(
        val code: String,
        val messages: Collection<Int>,
        val repo: NetworkRepository,
        val path: String,
        val flag: ValueHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        /**
         * The response is ignored. Only a send that returns without throwing counts as
         * success.
         */
        override fun invokeSuspend(result: Result<Any?>): Any? {
            val body = MTRequestBody.Builder()
                .request("mark_messages_read")
                .code(code)
                .messageIds(messages)
                .build()
            repo.apiService.send(path, body)
            // Set only after the request returns. If send throws, this line is skipped and
            // the flag keeps its old value.
            flag.value = true
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as MarkMessagesRead).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = MarkMessagesRead(code, messages, repo, path, flag, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // One-argument body behind the non-freemium fetchUser. It sends a "user" request with the code
    // and, if given, the device uid and name. The first decoded user goes into result only if
    // hasValidAccount accepts it; otherwise result gets null.
    class FetchUser(
        val code: String,
        val device: Device?,
        val repo: NetworkRepository,
        val path: String,
        val result: ValueHolder,
        val preferences: Preferences,
        val store: FileSettingsStore,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            val builder = MTRequestBody.Builder().request("user").code(code)
            device?.let {
                builder.deviceID(it.uid)
                builder.deviceName(it.name)
            }
            val body = builder.build()
            val response = repo.apiService.send(path, body)
            val user = repo.parseBody(response, User::class.java)?.firstOrNull()
            // For example, a user with code "a1" but a null name and null id is rejected here, so
            // nothing is saved and null is returned.
            if (!repo.hasValidAccount(user)) {
                this.result.value = null
                return Unit
            }
            user!!.let {
                // The freemium setting is written only when the user has a freemiumEnabled value;
                // a null value leaves the stored setting unchanged.
                it.freemiumEnabled?.let { value -> preferences.setFreemiumEnabled(user.isServerFreemiumEnabled()) }
                // The profile is saved before result is set, so a caller reading result finds the
                // store already updated.
                store.saveProfile(it)
                this.result.value = it
            }
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as FetchUser).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = FetchUser(code, device, repo, path, result, preferences, store, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // One-argument body that loads the AppConfig from the gateway's config address and stores the
    // first decoded item in holder.
    class LoadAppConfig(
        val gateway: Gateway,
        val repo: NetworkRepository,
        val holder: ValueHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            val url = gateway.configs?.address?.trim().orEmpty()
            // A missing or blank address, after trimming, ends the body without selecting the
            // gateway or setting holder.
            if (url.isEmpty()) return Unit
            // Selection happens before the fetch, so the gateway stays selected even if
            // fetchUrl throws.
            GatewayHolder.update(gateway)
            val response = repo.apiService.fetchUrl(url)
            // An empty or null data list stores null.
            val config = repo.parseBody(response, AppConfig::class.java)?.firstOrNull()
            holder.value = config
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as LoadAppConfig).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = LoadAppConfig(gateway, repo, holder, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // One-argument body that stores the filtered gateway list from fetchGateways in holder.
    class FetchIntoHolder(
        val holder: ValueHolder,
        val repo: NetworkRepository,
        val url: String,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            holder.value = repo.fetchGateways(url)
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as FetchIntoHolder).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = FetchIntoHolder(holder, repo, url, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // One-argument body that sends a "register_fcm_token" request with the code, device id and
    // token, then sets flag to true.
    class RegisterFcmToken(
        val code: String,
        val deviceId: String,
        val fcmToken: String,
        val repo: NetworkRepository,
        val path: String,
        val flag: ValueHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            val body = MTRequestBody.Builder()
                .request("register_fcm_token")
                .code(code)
                .deviceID(deviceId)
                .fcmToken(fcmToken)
                .build()
            repo.apiService.send(path, body)
            // Set only after send returns. A thrown error leaves the flag unchanged here.
            flag.value = true
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as RegisterFcmToken).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = RegisterFcmToken(code, deviceId, fcmToken, repo, path, flag, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // One-argument body for the "flow" request: it sends the code and flow id and posts the first
    // decoded User.
    class SendFlowRequest(
        val code: String,
        val flowId: Int,
        val repo: NetworkRepository,
        val path: String,
        val result: MutableLiveData<Any?>,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            val body = MTRequestBody.Builder()
                .request("flow")
                .code(code)
                .flow(flowId)
                .build()
            val response = repo.apiService.send(path, body)
            // get(0) throws on an empty data list, and the caller's fallback then posts null; a
            // null list posts null directly.
            val user = repo.parseBody(response, User::class.java)?.get(0)
            this.result.postValue(user)
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as SendFlowRequest).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = SendFlowRequest(code, flowId, repo, path, result, completion as Continuation<Any?>) as Continuation<Unit>
    }
    // One-argument body that sends a "terminate_device" request with the code, the device's name
    // and uid, and the id to terminate, then posts the first decoded User.
    class TerminateDeviceRequest(
        val code: String,
        val device: Device,
        val terminateId: String,
        val repo: NetworkRepository,
        val path: String,
        val result: MutableLiveData<Any?>,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            val body = MTRequestBody.Builder()
                .request("terminate_device")
                .code(code)
                .deviceName(device.name)
                .deviceID(device.uid)
                .terminateID(terminateId)
                .build()
            val response = repo.apiService.send(path, body)
            // As in SendFlowRequest, an empty data list throws here and the fallback posts null.
            val user = repo.parseBody(response, User::class.java)?.get(0)
            this.result.postValue(user)
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as TerminateDeviceRequest).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = TerminateDeviceRequest(code, device, terminateId, repo, path, result, completion as Continuation<Any?>) as Continuation<Unit>
    }
}
