package unnamed

/** The name the about screen gives the screens' switches. */
typealias AppFlags = Flags
