package unnamed

/** Build-time switches of the screens. */
object AppFlags {
    /** ic_logo is a full-colour image: tinting it with the theme colour would flatten it to a silhouette. */
    const val tintLogo = false
}
