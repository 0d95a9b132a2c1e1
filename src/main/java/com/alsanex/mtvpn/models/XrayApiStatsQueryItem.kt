/*
 * One named counter from a stats query reply, as a name and a Long value, both nullable.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class XrayApiStatsQueryItem(
    @Json(name = "name") val name: String?,
    @Json(name = "value") val value: Long?
)
