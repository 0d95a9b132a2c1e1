/*
 * Translation request body; Kotlin's from and to are written as sourceLanguage and targetLanguage.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json

data class TranslateRequest(
    @Json(name = "sourceLanguage")
    val from: String,
    @Json(name = "targetLanguage")
    val to: String,
    @Json(name = "text")
    val text: String
)
