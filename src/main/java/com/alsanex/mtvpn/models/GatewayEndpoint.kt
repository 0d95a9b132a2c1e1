/*
 * A Moshi-mapped, Serializable ip and address pair, each defaulting to null.
 */
package com.alsanex.mtvpn.models

import java.io.Serializable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GatewayEndpoint(
    @Json(name = "ip") val ip: String? = null,
    @Json(name = "address") val address: String? = null
) : Serializable
