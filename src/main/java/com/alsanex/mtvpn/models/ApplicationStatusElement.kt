/*
 * Moshi model for one entry of the status elements list, carrying a type, its filters, a version
 * code and name, and an output file, any of which may be null.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApplicationStatusElement(
    @Json(name = "type")
    val type: String?,
    @Json(name = "filters")
    val filters: List<ApplicationStatusElementFilter>?,
    @Json(name = "versionCode")
    val versionCode: Int?,
    @Json(name = "versionName")
    val versionName: String?,
    @Json(name = "outputFile")
    val outputFile: String?
)
