/*
 * Holds an account record that Moshi decodes from snake_case JSON keys, with every field nullable
 * and the class Serializable. Helper methods read integer flags, treating 1 as on and -1 as
 * unlimited.
 */
package com.alsanex.mtvpn.models

import java.io.Serializable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class User(
    @Json(name = "id") val id: Int?,
    @Json(name = "name") val name: String?,

    @Json(name = "flow") val flow: Int?,
    @Json(name = "used_flow") var usedFlow: Int?,

    @Json(name = "em_flow") val emergencyFlow: Int?,
    @Json(name = "em_used_flow") var emergencyUsedFlow: Int?,

    @Json(name = "expire") val expire: Int?,
    @Json(name = "first_login") val firstLogin: Long?,

    @Json(name = "max_connections") val maxConnections: Int?,

    @Json(name = "un") val code: String?,
    @Json(name = "devices") val devices: List<Device>?,

    @Json(name = "level") val level: Int?,

    @Json(name = "message") val message: String?,

    @Json(name = "active") val active: Int?,

    @Json(name = "emergency") val emergency: Int?,

    @Json(name = "freemium_enabled") val freemiumEnabled: Int? = null,

    ) : Serializable {

    // An account that is not active but still carries a non-freemium code
    fun isKeptInactiveAccount(): Boolean {
        // A null active also counts as inactive, because only exactly 1 is active.
        if (active != 1) {
            val trimmedCode = code?.trim().orEmpty()
            // Example: the code " Freemium " trims to "Freemium", which matches
            // case-insensitively, so the result is false; the code "abc" gives true.
            return trimmedCode.isNotEmpty() && !trimmedCode.equals("freemium", ignoreCase = true)
        }
        return false
    }

    fun isServerFreemiumEnabled() = freemiumEnabled == 1

    /**
     * All three checks compare against the same -1 sentinel that UNLIMITED names, so a null field
     * is never unlimited.
     */
    fun isUnlimitedFlow() = flow == -1
    fun isUnlimitedExpire() = expire == -1
    fun isUnlimitedConnections() = maxConnections == -1

    companion object {
        @Suppress("ConstPropertyName")
        const val UNLIMITED = -1
    }
}
