/*
 * Models an operator category read through a Moshi-generated adapter, with defaults so that
 * missing keys stay null, or zero for sortOrder. localizedTitle uses the same fallback order as
 * messages: locale, "en", then any non-blank title.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import unnamed.ColorProfileStore

@JsonClass(generateAdapter = true)
data class OperatorCategory(
    @Json(name = "slug")
    val slug: String? = null,

    @Json(name = "title")
    val title: Map<String, String>? = null,

    @Json(name = "icon")
    val icon: String? = null,

    @Json(name = "color")
    val color: String? = null,

    @Json(name = "sort_order")
    val sortOrder: Int? = 0
) {
    fun localizedTitle(locale: String): String {
        if (title.isNullOrEmpty()) return ""
        return title[locale]?.takeIf { it.isNotBlank() }
            ?: title["en"]?.takeIf { it.isNotBlank() }
            ?: title.values.firstOrNull { it.isNotBlank() }
            ?: ""
    }

    /**
     * Passes the raw color string, which may be null, to ColorProfileStore.getContrastColor to get
     * the integer colour.
     */
    fun colorInt(): Int = ColorProfileStore.getContrastColor(color)
}
