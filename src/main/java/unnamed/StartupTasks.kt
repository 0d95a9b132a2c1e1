package unnamed

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** What the start hands its last tasks: the gateway it picked and the account code it loaded. */
data class StartupData(val dest: String?, val code: String?)

/** The tasks the start runs once the account is loaded. */
object StartupTasks : KoinComponent {
    /**
     * Registers the push token under the loaded code unless it is registered for that code: the
     * token may have arrived (onNewToken) before any code was stored.
     */
    fun run(context: Context, data: StartupData) {
        val code = data.code?.takeIf { it.isNotBlank() } ?: return
        val dest = data.dest?.takeIf { it.isNotBlank() } ?: return
        if (TokenRegistrationState.isRegistered(code)) return
        val messaging = try {
            FirebaseMessaging.getInstance()
        } catch (e: IllegalStateException) {
            Log.i("StartupTasks", "no Firebase app: push token not registered")
            return
        }
        val device = DeviceInfo(context).deviceId
        val networkRepository: NetworkRepository = get()
        messaging.token.addOnSuccessListener { token ->
            CoroutineScope(Dispatchers.IO).launch {
                if (networkRepository.submitDeviceInfo(dest, code, device, token)) TokenRegistrationState.markRegistered(code)
            }
        }
    }
}
