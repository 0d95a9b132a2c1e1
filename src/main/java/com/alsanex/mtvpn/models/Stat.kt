/*
 * One named statistic from JSON, with its value kept as a nullable string.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Stat(
    @Json(name = "name") val name: String?,
    @Json(name = "value") val value: String?,
)
