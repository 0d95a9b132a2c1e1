/*
 * One command of a Server, decoded by Moshi; Serializable so a Server holding a list of these
 * stays serializable.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ServerCommand(
    @Json(name = "core") val core: String?,
    @Json(name = "type") val type: String?,
    @Json(name = "content") val content: String?,
    @Json(name = "restart_on") val restartOn: Long?
): Serializable
