package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * this is device data class use it for deserializing devices stuff
 */
@JsonClass(generateAdapter = true)
data class Device(
    @Json(name="name")
    val name: String?,
    @Json(name="uid")
    val uid: String?,
    @Json(name="date")
    val date: String?
)
