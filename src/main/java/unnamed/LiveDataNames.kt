package unnamed

import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.models.MTResponseBody

// Other names callers use for a MutableLiveData.
typealias Callback<T> = MutableLiveData<T>
typealias ObservableValue<T> = MutableLiveData<T>

/** What a ping through a proxy or a direct ping posts: the milliseconds it took (ServerPingTester). */
typealias PingClient = MutableLiveData<Long?>
typealias ShareLiveData<T> = MutableLiveData<T>

/** A MutableLiveData that may start empty: the permission dialog's current request. */
open class PermissionStateHolder<T>(value: T?) : MutableLiveData<T?>(value)

/** The holder MessagesActivity makes with no type: the response of a message button's request. */
fun PermissionStateHolder() = MutableLiveData<MTResponseBody<*>?>()
