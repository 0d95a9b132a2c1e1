package unnamed

import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceRegistrationController(
    private val preferences: Preferences,
    val networkRepository: NetworkRepository,
    private val sessionRepository: SessionRepository
) : BaseController() {
    suspend fun authenticate(appState: AppStateHolder, user: User, callback: Function0<*>) = sessionRepository.authenticate(appState, user, callback)

    // Registers the device at the given gateway in the background; the outcome is reported through liveData.
    fun registerDevice(url: String, code: String, devInfo: DeviceInfo, liveData: MutableLiveData<User?>) {
        // A fresh scope is created on every call and never cancelled here, so registration keeps
        // running even if this controller is discarded.
        CoroutineScope(Dispatchers.IO).launch {
            // Only the device name and id are sent; the third Device field is always empty.
            networkRepository.loginUser(url, code, Device(devInfo.deviceName, devInfo.deviceId, ""), liveData, false)
        }
    }

    fun isEnabled(): Boolean = preferences.isEnabled()
}
