package unnamed

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import androidx.core.graphics.ColorUtils
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.alsanex.mtvpn.models.Message
import com.alsanex.mtvpn.models.Server
import com.bumptech.glide.request.RequestOptions

/** Shows an animated vector drawable in an image view, tinted, and plays it when asked. */
class WaveAnimator {
    fun start(drawableId: Int, imageView: ImageView, animate: Boolean, tintColor: Int) {
        val drawable = AnimatedVectorDrawableCompat.create(imageView.context, drawableId) ?: return
        drawable.setTint(tintColor)
        imageView.setImageDrawable(drawable)
        if (animate) drawable.start()
    }
}

/** Failed ping checks in a row. */
class RetryCounter {
    var failures = 0
}

/** Whether the messages badge shows: a server list is loaded and the inbox holds an unread message. */
object MessagesBadge {
    fun isShown(servers: List<Server>?, inbox: List<Message>) = !servers.isNullOrEmpty() && inbox.any { it.isUnread() }
}

/** The server's second line: its location and service type, then the user's label if one is set. */
fun formatServerLabel(context: Context, server: Server?, userLabel: String): String =
    listOfNotNull(server?.location?.uppercase(), server?.type, userLabel.takeIf { it.isNotBlank() }).joinToString(" · ")

/** [color] moved by [ratio] towards [other] (grey by default). */
fun blend(color: Int, other: Int = Color.GRAY, ratio: Float) = ColorUtils.blendARGB(color, other, ratio)

/** How flag images are drawn. */
object ImageOptions {
    fun create(context: Context) = RequestOptions().placeholder(R.drawable.ic_logo).error(R.drawable.ic_logo)
}
