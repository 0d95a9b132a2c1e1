/*
 * Wraps the JSON stat array as a nullable list of Stat.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StatsQuery(
    @Json(name = "stat") val statList: List<Stat>?
)
