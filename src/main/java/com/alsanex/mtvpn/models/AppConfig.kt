/*
 * Holds the app configuration read from JSON by Moshi, where every field is optional and defaults
 * to null when its key is absent.
 */
package com.alsanex.mtvpn.models

import android.util.Base64
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppConfig(
    @Json(name = "AppRoutingPolicy")
    val appRoutingPolicy: RoutingPolicy? = null,
    @Json(name = "Assets")
    val assets: List<Asset>? = null,
    @Json(name = "Status")
    val status: ApplicationStatus? = null,
    @Json(name = "RoutingBase64")
    val routingBase64: String? = null,
    @Json(name = "PingTarget")
    val pingTarget: PingTarget? = null
) {
    /**
     * Decodes routingBase64 on every read, trimming surrounding whitespace first. Null, blank or
     * undecodable input yields null instead of throwing. The decoded bytes become a String in the
     * platform default charset.
     */
    val routingJson: String?
        get() {
            val packed = routingBase64?.trim().orEmpty()
            if (packed.isEmpty()) return null
            return try {
                String(Base64.decode(packed, Base64.DEFAULT))
            } catch (e: Exception) {
                null
            }
        }
}
