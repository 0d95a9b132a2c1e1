/*
 * Holds one server as decoded by Moshi, with every field nullable so a missing JSON key becomes
 * null. It is Serializable, which also needs each nested ServerCommand to be Serializable.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class Server(
    @Json(name = "id") val id: Int?,
    @Json(name = "name") val name: String?,
    @Json(name = "ip") val ip: String?,
    @Json(name = "categories") val categories: List<String>?,
    @Json(name = "operators") val operators: List<String>?,
    @Json(name = "service_type") val type: String?,
    @Json(name = "location") val location: String?,
    @Json(name = "mtu") val mtu: Int?,
    @Json(name = "ping") val ping: String?,
    @Json(name = "check") val checkType: String?,
    @Json(name = "commands") val commands: List<ServerCommand>?
): Serializable
