/*
 * Describes a ping endpoint decoded by Moshi: a URL plus a header map that renames the client IP
 * and location headers.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PingTarget(
    @Json(name = "url") val url: String? = null,
    @Json(name = "headers") val headers: Map<String, String>? = null
){


    /**
     * Uses the name mapped under client-ip, or client-ip itself when the map, the entry or its
     * value is missing or blank; {"client-ip": "X-Addr"} gives X-Addr.
     */
    fun ipHeaderName(): String =
        headers?.get(KEY_CLIENT_IP)?.takeIf { it.isNotBlank() } ?: KEY_CLIENT_IP

    fun locationHeaderName(): String =
        headers?.get(KEY_CLIENT_LOCATION)?.takeIf { it.isNotBlank() } ?: KEY_CLIENT_LOCATION
    companion object {
        // ثابت‌ها: پیش‌فرض کلیدها و URL
        const val KEY_CLIENT_IP = "client-ip"
        const val KEY_CLIENT_LOCATION = "client-location"

        /**
         * Maps each key to itself, so both name methods return the key.
         */
        val DEFAULT = PingTarget(
            url = "https://ping.example/PING_TARGET_ID",
            headers = mapOf(
                KEY_CLIENT_IP to KEY_CLIENT_IP,
                KEY_CLIENT_LOCATION to KEY_CLIENT_LOCATION
            )
        )
    }
}
