package unnamed

import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

/** Plays an animated vector drawable in an image view, once (then the onEnd action) or in a loop. */
class AnimationHelper {
    private var endAction: (() -> Unit)? = null

    fun onEnd(action: () -> Unit) = apply { endAction = action }

    /** Starts [previewDelay] ms after the drawable is shown. Without an animated drawable it ends at once. */
    fun play(resId: Int, view: ImageView, loop: Boolean = false, previewDelay: Int = 0) {
        val drawable = view.context.getDrawable(resId) as? AnimatedVectorDrawable
        view.setImageDrawable(drawable)
        if (drawable == null) {
            endAction?.invoke()
            return
        }
        drawable.registerAnimationCallback(object : Animatable2.AnimationCallback() {
            override fun onAnimationEnd(d: Drawable) {
                if (loop) view.post { drawable.start() } else endAction?.invoke()
            }
        })
        view.postDelayed({ drawable.start() }, previewDelay.toLong())
    }
}
