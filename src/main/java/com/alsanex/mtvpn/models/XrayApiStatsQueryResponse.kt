/*
 * Wraps the list of stat items under the JSON key "stat", and the list itself may be null.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class XrayApiStatsQueryResponse(
    @Json(name = "stat") val stat: List<XrayApiStatsQueryItem>?
)
