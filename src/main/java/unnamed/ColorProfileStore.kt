/*
 * Keeps one color profile, a slug plus an uppercase #RRGGBB color, as JSON in a file in the app's
 * files directory, and derives theme colors from it. Nothing is cached: every getter reads the
 * file again through loadProfile. That method falls back to slug "global" and #00B4D8 when the
 * file is missing, blank or unparseable.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import java.io.File

import org.json.JSONObject

class ColorProfileStore(private val appContext: Context) {

    fun createBackgroundDrawable(): Drawable {
        // Layer 1 must be a GradientDrawable; both mutate calls keep these color changes off other
        // users of the same resource.
        val drawable = ContextCompat.getDrawable(appContext, R.drawable.bg_app_gradient)!!.mutate() as LayerDrawable
        val gradient = drawable.getDrawable(1).mutate() as GradientDrawable
        // Fades from alpha 38 of 255, about 15%, down to fully transparent.
        gradient.colors = intArrayOf(ColorUtils.setAlphaComponent(getColor(), 38), ColorUtils.setAlphaComponent(getColor(), 0))

        return drawable
    }

    fun saveProfile(slug: String, colorHex: String) {
        // A blank slug is stored as "global".
        writeProfile(Stored(if (slug.isBlank()) "global" else slug, normalizeHex(colorHex)))
    }

    fun getColor(): Int = parseColor(loadProfile().color)

    @get:JvmName("color") val color: Int get() = getColor()

    fun getContrastColor(): Int = contrastTextColor(getColor())

    fun getProfileFile(): File = File("${appContext.filesDir}/color-profile.dat")

    fun getSlug(): String = loadProfile().slug

    fun loadProfile(): Stored {
        val raw = try { getProfileFile().readText() } catch (_: Exception) { "" }

        if (raw.isBlank()) return Stored("global", "#00B4D8")

        val value = raw.trim().toString()
        // Older files hold only the slug as plain text
        if (!value.startsWith("{")) {
            return Stored(value, "#00B4D8")
        }

        return try {
            val json = JSONObject(value)
            // A present but blank slug also becomes "global".
            val slug = json.optString("slug", "global").let { if (it.isBlank()) "global" else it }
            val color = normalizeHex(json.optString("color", "#00B4D8"))
            Stored(slug, color)
        } catch (_: Exception) {
            Stored("global", "#00B4D8")
        }
    }

    fun writeProfile(profile: Stored) {
        val json = JSONObject().apply {
            put("slug", profile.slug)
            put("color", profile.color)
        }
        // Replaces the whole file.
        getProfileFile().writeText(json.toString())
    }

    data class Stored(
        val slug: String,
        val color: String
    )

    companion object {
        /**
         * For example, #00B4D8 has a luminance of about 0.38, so its text is black.
         */
        fun contrastTextColor(color: Int): Int =
            if (ColorUtils.calculateLuminance(color) >= 0.179) Color.BLACK else Color.WHITE

        /**
         * For example, "80ff0000" gains a "#", matches eight digits, loses "80" and becomes
         * "#FF0000".
         */
        private fun normalizeHex(input: String?): String {
            val trimmed = input?.trim()?.toString().orEmpty()
            if (trimmed.isEmpty()) return "#00B4D8"
            val clean = if (!trimmed.startsWith("#")) "#$trimmed" else trimmed
            if (Regex("#[0-9A-Fa-f]{6}").matches(clean)) return clean.uppercase()
            // Drop the alpha byte of #AARRGGBB
            if (Regex("#[0-9A-Fa-f]{8}").matches(clean)) return "#${clean.substring(3)}".uppercase()
            // Any other length or character gives the default color.
            return "#00B4D8"
        }

        fun parseColor(color: String): Int = Color.parseColor(normalizeHex(color))

        fun getContrastColor(color: String?): Int = contrastTextColor(parseColor(color.orEmpty()))
    }
}
