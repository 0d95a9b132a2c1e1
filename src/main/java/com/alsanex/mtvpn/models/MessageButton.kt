/*
 * Describes a message button. localizedTitle tries the requested locale's title, then "en", then
 * any non-blank entry, and returns an empty string when titles is null, empty or all blank.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json

data class MessageButton(
    @param:Json(name = "titles")
    val titles: Map<String, String>?,

    @param:Json(name = "type")
    val type: String?,

    @param:Json(name = "content")
    val content: String?
) {
    fun localizedTitle(locale: String): String {
        if (titles.isNullOrEmpty()) return ""
        return titles[locale]?.takeIf { it.isNotBlank() }
            ?: titles["en"]?.takeIf { it.isNotBlank() }
            ?: titles.values.firstOrNull { it.isNotBlank() }
            ?: ""
    }
}
