/*
 * Moshi-parsed country record that holds a code and the country's name in several languages.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field is nullable, so a JSON null is accepted for each one, and the extra language names
 * also default to null.
 */
@JsonClass(generateAdapter = true)
data class Country(
    @Json(name="name")
    val name: String?,
    @Json(name="name_fa")
    val nameFA: String?,
    @Json(name="code")
    val code: String?,
    @Json(name="name_zh")
    val nameZH: String? = null,
    @Json(name="name_hi")
    val nameHI: String? = null,
    @Json(name="name_es")
    val nameES: String? = null,
    @Json(name="name_fr")
    val nameFR: String? = null,
    @Json(name="name_ar")
    val nameAR: String? = null,
    @Json(name="name_ru")
    val nameRU: String? = null
)
