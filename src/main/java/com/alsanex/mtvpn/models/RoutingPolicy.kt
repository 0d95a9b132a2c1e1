/*
 * Routing rule decoded by Moshi: a type plus a list of entries, both nullable.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RoutingPolicy(
    @Json(name = "type") val type: String?,
    @Json(name = "list") val list: List<String>?
)
