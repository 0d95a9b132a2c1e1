package unnamed

/**
 * The flag image of a country, by its two-letter code (a server's location, a language's country).
 * No flag art ships with the app: every country shows the bundled placeholder.
 */
object FlagUrls {
    fun forLocation(code: String?): String = "android.resource://com.alsanex.mtvpn/${R.drawable.img_flag}"
}
