package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The translated text lands in translatedText; status is compared with STATUS_OK or STATUS_FAIL.
 */
@JsonClass(generateAdapter = true)
data class TranslateResponse(
    @Json(name = "status") val status: String?,
    @Json(name = "translatedtext") val translatedText: String?
){
    companion object{
        const val STATUS_OK = "success"
        const val STATUS_FAIL = "fail"
    }
}
