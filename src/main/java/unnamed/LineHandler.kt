package unnamed

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alsanex.mtvpn.models.MTResponseBody

/** Hands the text of a gateway answer (its first data item; null for no answer) to [onLine]. */
class LineHandler(private val onLine: (String?) -> Unit) : Observer<MTResponseBody<*>?> {
    override fun onChanged(value: MTResponseBody<*>?) = onLine(value?.data?.firstOrNull()?.toString())
}

/** Sends this callback's answers to [handler]; registered on the main thread, where LiveData observes. */
fun MutableLiveData<MTResponseBody<*>?>.addLineHandler(handler: LineHandler) {
    Handler(Looper.getMainLooper()).post { observeForever(handler) }
}
