package unnamed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alsanex.mtvpn.models.MTResponseBody
import com.alsanex.mtvpn.models.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The messages screen's view model: its gateway requests, each one through NetworkRepository. */
class MessagesApi(
    private val repository: NetworkRepository,
    private val appState: AppStateHolder,
    private val store: FileSettingsStore
) : ViewModel() {

    /** The current gateway's api address, which message paths are relative to; empty without a gateway. */
    fun baseUrl(): String = appState.gateway.value?.dest ?: store.gateway?.dest.orEmpty()

    /** The "messages" request: the account's messages, with the local read marks. */
    fun fetchMessages(dest: String, code: String): List<Message>? = repository.fetchMessages(dest, code)

    /** The one read report ("mark"): true when the gateway took it. */
    suspend fun reportRead(dest: String, code: String, ids: List<Int>) = repository.submitIdsForCode(dest, code, ids)

    /** A `get-internal` button: GETs [path] (relative to the gateway) and posts the answer, or null, to [result]. */
    fun requestInternal(path: String, result: MutableLiveData<MTResponseBody<*>?>) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.fetchResponseBody(resolve(baseUrl(), path), result, checkNetwork = false)
        }
    }

    companion object {
        /** [path] as an absolute URL: itself when it is one, else resolved against [base]. */
        fun resolve(base: String, path: String): String = base.toHttpUrlOrNull()?.resolve(path)?.toString() ?: path
    }
}
