package unnamed

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alsanex.mtvpn.models.AppConfig
import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.Message
import com.alsanex.mtvpn.models.OperatorCategory
import com.alsanex.mtvpn.models.Server
import com.alsanex.mtvpn.models.User

/**
 * The start screen's view model: the stores it reads and writes, and the loads of the start
 * (gateways, app config, account, servers, messages), each published into the state it is given.
 */
class AppServices(
    private val networkRepository: NetworkRepository,
    private val sessionRepository: SessionRepository,
    val fileStore: FileSettingsStore,
    val settings: Preferences,
    val configStore: AssetBootstrap,
) : ViewModel() {

    /** Start problems that do not stop the start. */
    val errorLog = ErrorLog()

    private var state: AppStateHolder? = null

    /** The shared state the start fills; startupData reads it back. */
    fun init(appState: AppStateHolder) {
        state = appState
    }

    /** The account the last session signed in with (profile.dat), or null. */
    fun currentSession(): User? = fileStore.getProfile()

    /** A stored account and everything else a start needs are on disk: Home starts at once and refreshes in the background. */
    fun backgroundRefresh(): Boolean = currentSession() != null && configStore.isCacheComplete()

    /** A stored account with its servers, whose config is to be loaded again. */
    fun needsRefresh(): Boolean = currentSession() != null && !fileStore.getServers().isNullOrEmpty()

    /** The selected server failed its last ping test (-1 in server_pings.dat). */
    fun hasFailedPing(): Boolean = fileStore.getServerPing(fileStore.getServer()?.id) == -1

    suspend fun loadGateways(result: MutableLiveData<List<Gateway>?>) =
        networkRepository.pingUrlAsync(AssetBootstrap.GATEWAY_LIST_URL, result)

    suspend fun loadAppConfig(gateway: Gateway, result: MutableLiveData<AppConfig?>) =
        networkRepository.pingGatewayAsync(gateway, result)

    suspend fun validateSession(appState: AppStateHolder): SessionRepository.Outcome =
        sessionRepository.updateState(appState, onInit = true)

    suspend fun fetchUser(dest: String, code: String, device: Device): User? =
        networkRepository.fetchUser(dest, code, device)

    /** The operator categories of the account. */
    suspend fun loadAccountData(dest: String, code: String, result: MutableLiveData<List<OperatorCategory>?>) =
        networkRepository.fetchOperatorCategories(dest, code, result)

    /** Posts the account's servers, or null when they could not be had. */
    suspend fun loadServers(dest: String, code: String, result: MutableLiveData<List<Server>?>) =
        result.postValue(runCatching { networkRepository.fetchServers(dest, code) }.getOrNull())

    suspend fun loadNotifications(dest: String, code: String, result: MutableLiveData<List<Message>?>) =
        networkRepository.fetchMessages(dest, code, result)

    /** The gateway and account code the start loaded. */
    fun startupData() = StartupData(state?.gateway?.value?.dest, state?.user?.value?.code)

    class ErrorLog {
        fun record(message: String) = Log.w("AppServices", message)
    }
}
