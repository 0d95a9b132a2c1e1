package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens [url] in the browser as soon as it is created. */
class LinkOpener(url: String?, context: Context) {
    init {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.orEmpty())))
    }
}
