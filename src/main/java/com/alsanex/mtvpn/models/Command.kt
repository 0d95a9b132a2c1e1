/*
 * Moshi-parsed description of one command, with its variables, activation list and restart time.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The generated adapter reads the JSON key restart-time into restartTime, and stdin defaults to
 * null.
 */
@JsonClass(generateAdapter = true)
data class Command(
    @Json(name="name")
    val name: String,
    @Json(name="cmd")
    val cmd: String,
    @Json(name="variables")
    val variables: Map<String, String>,
    @Json(name="activation")
    val activation: List<String>,
    @Json(name="restart-time")
    val restartTime: Long,
    @Json(name="stdin")
    val stdin: String? = null
)
