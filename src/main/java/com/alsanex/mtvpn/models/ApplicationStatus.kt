/*
 * Moshi model for the Status object of the configuration, mapping the JSON key package to pkg,
 * with all fields nullable.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApplicationStatus(
    @Json(name = "package")
    val pkg: String?,
    @Json(name = "changeLog")
    val changeLog: String?,
    @Json(name = "baseUrl")
    val baseUrl: String?,
    @Json(name = "elements")
    val elements: List<ApplicationStatusElement>?
)
