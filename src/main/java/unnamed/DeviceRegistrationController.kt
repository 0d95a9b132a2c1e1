package unnamed

import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeviceRegistrationController(
    private val preferences: Preferences,
    val networkRepository: NetworkRepository,
    private val sessionRepository: SessionRepository
) : BaseController() {
    suspend fun authenticate(appState: AppStateHolder, user: User, callback: Function0<*>) = sessionRepository.authenticate(appState, user, callback)

    // Registers the device at the given gateway in the background; the outcome is reported through result.
    fun registerDevice(gateway: String, code: String, deviceInfo: DeviceInfo, result: Callback) {
        // A fresh scope is created on every call and never cancelled here, so registration keeps
        // running even if this controller is discarded.
        CoroutineScope(hl0.b()).launch {
            // Only the device id and name are sent; the third Device field is always empty.
            networkRepository.loginUser(gateway, code, Device(deviceInfo.deviceId, deviceInfo.deviceName, ""), result, false)
        }
    }

    fun isEnabled(): Boolean = preferences.isEnabled()
}
