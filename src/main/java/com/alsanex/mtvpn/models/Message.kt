/*
 * Holds a message decoded with Moshi, with title and content held as maps from locale keys to text
 * and with scheduling fields that decide when it is due. isDue works out a start time, and
 * localizedTitle and localizedContent share one fallback lookup: the requested locale, then "en",
 * then any non-blank value, else an empty string.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json

data class Message(
    @param:Json(name = "id")
    val id: Int?,

    @param:Json(name = "sender")
    val sender: Int?,

    @param:Json(name = "title")
    val title: Map<String, String>?,

    @param:Json(name = "content")
    val content: Map<String, String>?,

    @param:Json(name = "buttons")
    val buttons: List<MessageButton>?,

    @param:Json(name = "banner")
    val banner: String?,

    @param:Json(name = "type")
    val type: String?, // "alert" or "notification"

    @param:Json(name = "date")
    val date: Long?,

    @param:Json(name = "expire")
    val expire: Long?,

    @param:Json(name = "active")
    val active: Int?,

    @param:Json(name = "date_gregorian")
    val dateGregorian: String?,

    @param:Json(name = "date_christian")
    val dateChristian: String?,

    // Read status (defaults to false)
    @param:Json(name = "read")
    val read: Boolean? = false,

    // Scheduling support
    @param:Json(name = "repeat_mode")
    val repeatMode: String? = "once",

    @param:Json(name = "repeat_interval")
    val repeatInterval: Long? = 0L,

    @param:Json(name = "trigger_event")
    val triggerEvent: String? = "immediate",

    @param:Json(name = "schedule_delay")
    val scheduleDelay: Long? = 0L, // Delay after date in ms

    @param:Json(name = "inactivity_duration")
    val inactivityDuration: Long? = 0L,

    @param:Json(name = "show_at")
    val showAt: Long? = null // Exact timestamp when show should start
) {
    /**
     * showAt, when set, replaces the derived start. For example, date 1000, scheduleDelay 500 and
     * showAt null give a start of 1500, so nowMs 1499 is not due and 1500 is. With all three null
     * the start is 0.
     */
    fun isDue(nowMs: Long = System.currentTimeMillis()): Boolean {
        val start = showAt ?: ((date ?: 0L) + (scheduleDelay ?: 0L))
        return nowMs >= start
    }

    fun isAlert(): Boolean = type == "alert"
    fun isStatusNotification(): Boolean = type == "notification"
    /**
     * A null read counts as unread, the same as false.
     */
    fun isUnread(): Boolean = read != true

    fun localizedTitle(locale: String): String =
        localized(title, locale)

    fun localizedContent(locale: String): String =
        localized(content, locale)

    /**
     * Blank strings are skipped at each step, so a blank entry for the requested locale falls
     * through to English.
     */
    private fun localized(translations: Map<String, String>?, locale: String): String {
        if (translations.isNullOrEmpty()) return ""
        return translations[locale]?.takeIf { it.isNotBlank() }
            ?: translations["en"]?.takeIf { it.isNotBlank() }
            ?: translations.values.firstOrNull { it.isNotBlank() }
            ?: ""
    }
}
