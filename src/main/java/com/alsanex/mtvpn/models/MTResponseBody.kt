/*
 * Generic reply envelope: Moshi reads result, message and a list of T under data, and callers
 * compare result with RESULT_OK or RESULT_FAILED.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MTResponseBody<T>(
        @Json(name = "result") val result: String?,
        @Json(name = "message") val message: String?,
        @Json(name = "data") val data: List<T>?,
        @Json(name = "status") val status: String? = null
) {

    companion object {
        const val RESULT_OK = "ok"
        const val RESULT_FAILED = "failed"
    }
}
