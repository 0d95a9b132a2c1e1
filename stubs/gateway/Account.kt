// Part of the stand-in for the app's gateway server (test support, not product code): one account.
package stubs.gateway

import org.json.JSONArray
import org.json.JSONObject

/** A device registered on an account; [date] is when it was added. */
data class StubDevice(val name: String, val uid: String, val date: String)

/**
 * One access code's account, held live: the stand-in changes it as the app reports usage or adds
 * and removes devices, and a test may change it too. Units follow the app's User model: [flow] is
 * the limit in GB (the app compares `flow * 1024` with [usedFlow]), [usedFlow] is in MB, [expire]
 * is a day count from [firstLogin] (seconds), and -1 means unlimited for flow, expire and
 * [maxConnections].
 */
class Account(
    val code: String,
    var id: Int,
    var name: String,
    var active: Int,
    var flow: Int,
    var usedFlow: Int,
    var emFlow: Int,
    var emUsedFlow: Int,
    var emergency: Int,
    var expire: Int,
    var firstLogin: Long?,
    var maxConnections: Int,
    var level: Int,
    var message: String,
    val devices: MutableList<StubDevice>,
) {

    fun isOverFlow() = flow != UNLIMITED && usedFlow >= flow * 1024

    fun isExpired(nowSeconds: Long): Boolean {
        val start = firstLogin ?: return false
        return expire != UNLIMITED && nowSeconds >= start + expire * 86400L
    }

    fun hasRoomForDevice() = maxConnections == UNLIMITED || devices.size < maxConnections

    /** Turns an active account off once its flow is used up or its days are over. */
    fun enforceLimits(nowSeconds: Long) {
        if (active != 1) return
        when {
            isOverFlow() -> deactivate("flow limit reached.")
            isExpired(nowSeconds) -> deactivate("account expired.")
        }
    }

    private fun deactivate(reason: String) {
        active = 0
        message = reason
    }

    /** The account as the app's User JSON, listing [devices]. */
    fun toJson(freemiumEnabled: Boolean, devices: List<StubDevice> = this.devices): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("flow", flow)
        .put("used_flow", usedFlow)
        .put("em_flow", emFlow)
        .put("em_used_flow", emUsedFlow)
        .put("expire", expire)
        .put("first_login", firstLogin ?: JSONObject.NULL)
        .put("max_connections", maxConnections)
        .put("un", code)
        .put("devices", JSONArray(devices.map { JSONObject().put("name", it.name).put("uid", it.uid).put("date", it.date) }))
        .put("level", level)
        .put("message", message)
        .put("active", active)
        .put("emergency", emergency)
        .put("freemium_enabled", if (freemiumEnabled) 1 else 0)

    companion object {
        const val UNLIMITED = -1

        fun fromJson(json: JSONObject) = Account(
            code = json.getString("un"),
            id = json.getInt("id"),
            name = json.getString("name"),
            active = json.optInt("active", 1),
            flow = json.optInt("flow", UNLIMITED),
            usedFlow = json.optInt("used_flow"),
            emFlow = json.optInt("em_flow"),
            emUsedFlow = json.optInt("em_used_flow"),
            emergency = json.optInt("emergency"),
            expire = json.optInt("expire", UNLIMITED),
            firstLogin = if (json.isNull("first_login")) null else json.getLong("first_login"),
            maxConnections = json.optInt("max_connections", UNLIMITED),
            level = json.optInt("level"),
            message = json.optString("message", "active."),
            devices = json.optJSONArray("devices").objects()
                .map { StubDevice(it.getString("name"), it.getString("uid"), it.getString("date")) }
                .toMutableList(),
        )
    }
}

/** The objects of a JSON array; a null array has none. */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
