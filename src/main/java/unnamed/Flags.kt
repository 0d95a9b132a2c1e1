package unnamed

import android.animation.ValueAnimator
import android.os.Build

/** Switches of the screens (start screen, about screen). */
object Flags {
    /** The logo animates unless animations are off on the device (then the still logo shows). */
    val animated: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()

    /** ic_logo is a full-colour image: tinting it with the theme colour would flatten it to a silhouette. */
    const val tintLogo = false
}
