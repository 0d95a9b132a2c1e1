/*
 * A Moshi-mapped, Serializable gateway with a locale, a type and two endpoints, read through the
 * api endpoint.
 */
package com.alsanex.mtvpn.models

import java.io.Serializable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Gateway(
    @Json(name = "locale") val locale: String? = null,
    @Json(name = "type") val type: String? = null,
    @Json(name = "api") val api: GatewayEndpoint? = null,
    @Json(name = "configs") val configs: GatewayEndpoint? = null
) : Serializable {

    /**
     * Null when api or its address is absent; configs is never read here.
     */
    val dest get() = api?.address

    fun getIp() = api?.ip
}
