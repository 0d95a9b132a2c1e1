package unnamed

/** The flag image of a country, by its two-letter code (a server's location, a language's country). */
object FlagUrls {
    fun forLocation(code: String?): String = "https://flagcdn.com/w80/${code.orEmpty().lowercase()}.png"
}
