package unnamed

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.models.User

/**
 * Home's controller (its UI controller calls it the view model): the gateway requests, the stores
 * and the session the home screen works with.
 */
class HomeController(
    val gatewayRepository: NetworkRepository,
    val fileStore: FileSettingsStore,
    val preferences: Preferences,
    private val assetBootstrap: AssetBootstrap,
) : BaseController() {

    /** Whether a freemium account may use the service now (kept by VpnPermissionCoordinator). */
    val access = Access()

    /** The last connect error. */
    val logs = MutableLiveData<String>()

    /** How long the cores of the server being connected take to start. */
    var startupDelay = 1_000L
        private set

    fun setStartupDelay(delay: Long) {
        startupDelay = delay
    }

    /** Publishes the stored server list, and the stored selection when the list still holds it. */
    fun loadServers(appState: AppStateHolder) {
        val servers = fileStore.getServers()?.filterNotNull()
        appState.servers.value = servers
        appState.selectedServer.value = fileStore.getServer()?.takeIf { server -> servers?.any { it.id == server.id } == true }
    }

    /** The background refresh: gateways, config, assets, then the account and its servers. */
    suspend fun refresh(appState: AppStateHolder) = assetBootstrap.refresh(appState)

    /** A stored active account with an access code of its own (not freemium). */
    fun hasPremium(): Boolean {
        val user = fileStore.getProfile() ?: return false
        return user.active == 1 && !gatewayRepository.isFreemiumCode(user.code.orEmpty())
    }


    class Access {
        val grants = MutableLiveData(false)

        fun isGranted() = grants.value == true
    }
}

/**
 * Keeps Home's access [grants] in step with the account: an account with its own code is granted,
 * a freemium one only while the gateway's last word allows freemium.
 */
class VpnPermissionCoordinator(
    private val activity: Activity,
    private val lifecycleOwner: LifecycleOwner,
    private val appState: AppStateHolder,
    private val networkRepository: NetworkRepository,
    private val grants: MutableLiveData<Boolean>,
) {
    fun start() {
        update(appState.user.value)
        appState.user.observe(lifecycleOwner, ::update)
    }

    private fun update(user: User?) {
        grants.value = user != null && (!networkRepository.isFreemiumCode(user.code.orEmpty()) || Preferences(activity).isEnabled())
    }
}
