/*
 * Moshi model for one filter of a status element, where the JSON key filterType maps to the
 * property type.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApplicationStatusElementFilter(
    @Json(name = "filterType")
    val type: String?,
    @Json(name = "value")
    val value: String?
)
