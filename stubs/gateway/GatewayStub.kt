// Stand-in for the app's gateway server (which can't be had here), run in-process on 127.0.0.1 by
// tests; it is test support, not product code.
package stubs.gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Serves the gateway list, the app config and the gateway API from the state in [dataFile], kept
 * in memory. The text `{base}` in the data file stands for [baseUrl]. Paths:
 * - GET `/gateways.json`: `{result, message, data: [Gateway]}`, with the locales to keep in
 *   `access-control-expose-headers`;
 * - GET `/configs`: the app config as `{result, message, data: [AppConfig]}`;
 * - POST `/api`: a request body `{request, un, ...}`, answered `{result, status, message, data}`;
 * - GET `/assets/NAME`: an asset named in the app config (zipped when its type is zip);
 * - GET `/ping`: the ping target, 204 with the caller's address in a header.
 */
class GatewayStub(dataFile: File = File("stubs/gateway/data.json")) {

    private val data = JSONObject(dataFile.readText())
    private val accounts = data.getJSONArray("accounts").objects().map { Account.fromJson(it) }.associateBy { it.code }
    private val status = data.getJSONObject("app_config").getJSONObject("Status")
    private val tokenByCode = mutableMapOf<String, String>()
    private val readIdsByCode = mutableMapOf<String, MutableSet<Int>>()
    private val requestLog = mutableListOf<String>()
    private var server: HttpServer? = null

    /** Whether the code "freemium" is let in. */
    @Volatile
    var freemiumEnabled = data.optBoolean("freemium_enabled")

    /** The versionCode of every update element; above the app's own, the app offers an update. */
    var versionCode: Int
        get() = status.getJSONArray("elements").getJSONObject(0).getInt("versionCode")
        set(value) = status.getJSONArray("elements").objects().forEach { it.put("versionCode", value) }

    /** The push token last sent for each code (by `register_fcm_token` or `device`). */
    val tokens: Map<String, String> get() = tokenByCode

    /** The message ids each code has marked read. */
    val readIds: Map<String, Set<Int>> get() = readIdsByCode

    /** The `request` of every API call, in order. */
    val requests: List<String> get() = requestLog

    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: 0}"

    /** The live account of [code], or null. */
    fun account(code: String): Account? = accounts[code]

    /** Listens on a free port of 127.0.0.1 and returns it. */
    fun start(): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                // Fails in turn if the answer had already begun; the client then sees a cut reply.
                runCatching { send(exchange, 500, answer(false, e.toString()).toString()) }
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val get = exchange.requestMethod == "GET"
        when {
            get && path == "/gateways.json" -> {
                val locales = data.getJSONArray("locales")
                exchange.responseHeaders.add("access-control-expose-headers", (0 until locales.length()).joinToString(", ") { locales.getString(it) })
                send(exchange, 200, withBase(answer(true, "ok", data.getJSONArray("gateways"))))
            }
            get && path == "/configs" -> send(exchange, 200, answer(true, "ok", JSONArray().put(appConfig())).toString())
            exchange.requestMethod == "POST" && path == "/api" -> {
                val body = try {
                    JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                } catch (e: Exception) {
                    return send(exchange, 400, answer(false, "bad request body").toString())
                }
                send(exchange, 200, api(body).toString())
            }
            get && path.startsWith("/assets/") -> {
                val bytes = asset(path.removePrefix("/assets/")) ?: return send(exchange, 404, "")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            get && path == "/ping" -> {
                val target = appConfig().getJSONObject("PingTarget").getJSONObject("headers")
                exchange.responseHeaders.add(target.getString("client-ip"), exchange.remoteAddress.address.hostAddress)
                exchange.responseHeaders.add(target.getString("client-location"), data.getString("ping_location"))
                exchange.sendResponseHeaders(204, -1)
            }
            else -> send(exchange, 404, "")
        }
    }

    @Synchronized
    private fun api(body: JSONObject): JSONObject {
        val request = body.text("request")
        requestLog.add(request)
        val code = body.text("un")
        val account = (if (code.equals("freemium", ignoreCase = true)) accounts["freemium"]?.takeIf { freemiumEnabled } else accounts[code])
            ?: return answer(false, "unknown code")
        val now = System.currentTimeMillis() / 1000
        account.enforceLimits(now)
        return when (request) {
            "user" -> {
                if (account.firstLogin == null) account.firstLogin = now
                user(account, body)
            }
            "servers" -> answer(true, "ok", JSONArray(withBase(data.getJSONArray("servers"))))
            "categories" -> answer(true, "ok", JSONArray(withBase(data.getJSONArray("categories"))))
            "messages" -> answer(true, "ok", messagesFor(account.code))
            "flow" -> {
                account.usedFlow += body.optInt("flow").coerceAtLeast(0)
                account.enforceLimits(now)
                user(account)
            }
            "register" -> register(account, body.text("device_id"), body.text("device_name"))
            "terminate_device" -> {
                val removed = account.devices.removeIf { it.uid == body.text("terminate_id") }
                if (removed) user(account) else answer(false, "no such device")
            }
            "register_fcm_token" -> saveToken(account.code, body.text("fcm_token"))
            "device" -> saveToken(account.code, body.text("token"))
            "mark_messages_read" -> markRead(account.code, ids(body.opt("message_ids")))
            "mark" -> markRead(account.code, ids(body.opt("ids")))
            else -> answer(false, "unknown request")
        }
    }

    private fun register(account: Account, uid: String, name: String): JSONObject {
        if (uid.isEmpty()) return answer(false, "no device id")
        if (account.devices.none { it.uid == uid }) {
            if (!account.hasRoomForDevice()) return answer(false, "device limit reached")
            account.devices.add(StubDevice(name, uid, dateNow()))
        }
        return user(account)
    }

    private fun saveToken(code: String, token: String): JSONObject {
        if (token.isEmpty()) return answer(false, "no token")
        tokenByCode[code] = token
        return answer(true, "ok")
    }

    private fun markRead(code: String, ids: List<Int>): JSONObject {
        if (ids.isEmpty()) return answer(false, "no message ids")
        readIdsByCode.getOrPut(code) { mutableSetOf() }.addAll(ids)
        return answer(true, "ok")
    }

    /** Active messages, each with `read` as this code has marked it. */
    private fun messagesFor(code: String): JSONArray {
        val read = readIdsByCode[code].orEmpty()
        return JSONArray(
            JSONArray(withBase(data.getJSONArray("messages"))).objects()
                .filter { it.optInt("active", 1) == 1 }
                .map { it.put("read", it.getInt("id") in read) }
        )
    }

    /**
     * The account as the app's User. No one registers devices on freemium: its device is the one
     * that asks ([request]'s `device_id`), when it names one.
     */
    private fun user(account: Account, request: JSONObject? = null): JSONObject {
        val uid = request?.text("device_id").orEmpty()
        val devices = if (account.code == "freemium" && uid.isNotEmpty()) {
            listOf(StubDevice(request!!.text("device_name"), uid, dateNow()))
        } else {
            account.devices
        }
        return answer(true, "ok", JSONArray().put(account.toJson(freemiumEnabled, devices)))
    }

    private fun dateNow() = LocalDateTime.now().withNano(0).toString().replace('T', ' ')

    /** The app config, with the readable `routing` of the data file sent as `RoutingBase64`. */
    private fun appConfig(): JSONObject {
        val config = JSONObject(withBase(data.getJSONObject("app_config")))
        val routing = config.remove("routing").toString()
        return config.put("RoutingBase64", Base64.getEncoder().encodeToString(routing.toByteArray()))
    }

    /** The bytes of the asset [name] of the app config: a line naming it, zipped for a zip asset. */
    private fun asset(name: String): ByteArray? {
        val asset = data.getJSONObject("app_config").getJSONArray("Assets").objects().firstOrNull { it.getString("name") == name }
            ?: return null
        val content = "stand-in asset $name version ${asset.getInt("version")}\n".toByteArray()
        if (!asset.getString("type").equals("zip", ignoreCase = true)) return content
        val zipped = ByteArrayOutputStream()
        ZipOutputStream(zipped).use { zip ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(content)
            zip.closeEntry()
        }
        return zipped.toByteArray()
    }

    private fun answer(ok: Boolean, message: String, data: JSONArray = JSONArray()): JSONObject = JSONObject()
        .put("result", if (ok) "ok" else "failed")
        .put("status", if (ok) "success" else "failed")
        .put("message", message)
        .put("data", data)

    private fun withBase(json: Any) = json.toString().replace("{base}", baseUrl)

    private fun send(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    /** Message ids as a JSON list or as comma-separated text; ids of 0 or below are dropped. */
    private fun ids(value: Any?): List<Int> = when (value) {
        is JSONArray -> (0 until value.length()).map { value.optInt(it) }
        is Number -> listOf(value.toInt())
        is String -> value.split(',').mapNotNull { it.trim().toIntOrNull() }
        else -> emptyList()
    }.filter { it > 0 }

    /** A string field, trimmed; missing or null gives "". */
    private fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key).trim()
}
