package unnamed

import com.alsanex.mtvpn.models.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The signed-in account and its servers: checks them against the gateway and publishes them to
 * the app state.
 */
class SessionRepository(
    private val networkRepository: NetworkRepository,
    private val fileStore: FileSettingsStore,
    private val preferences: Preferences,
) {

    /** What a check of the stored session found. */
    enum class Outcome { InvalidAccount, EmptyServers, SelectedServerMissing, Ok, Failed }

    fun isLoggedIn(): Boolean = preferences.isLoggedIn()

    /**
     * Re-reads the stored account from the gateway, then its servers and categories. [onInit]
     * marks the checks of the app's start and background refresh, where a lost connection ends in
     * the no-connection dialog as the rest of the start does.
     */
    suspend fun updateState(state: AppStateHolder, onInit: Boolean = false): Outcome {
        val dest = fileStore.getGateway()?.dest
        val code = fileStore.getProfile()?.code ?: preferences.accessCode()
        if (dest.isNullOrBlank() || code.isNullOrBlank()) return Outcome.Failed
        val user = networkRepository.fetchUser(dest, code, null, onInit)
        state.user.postValue(user ?: fileStore.getProfile())
        if (!isUsable(user)) return Outcome.InvalidAccount
        return loadServers(state, dest, code)
    }

    /**
     * Signs in with [user], the account its access code gave: it is stored and published, then
     * [callback] runs on the main thread while its servers load.
     */
    suspend fun authenticate(state: AppStateHolder, user: User, callback: Function0<*>): Outcome {
        val dest = state.gateway.value?.dest ?: fileStore.getGateway()?.dest
        val code = user.code
        if (dest.isNullOrBlank() || code.isNullOrBlank()) return Outcome.Failed
        fileStore.saveProfile(user)
        preferences.userCode = code
        state.user.postValue(user)
        if (!isUsable(user)) return Outcome.InvalidAccount
        withContext(Dispatchers.Main) { callback() }
        return loadServers(state, dest, code)
    }

    /** Active, and for freemium signed in through the code screen. */
    private fun isUsable(user: User?): Boolean =
        user != null && user.active == 1 && (!networkRepository.isFreemiumCode(user.code.orEmpty()) || isLoggedIn())

    private suspend fun loadServers(state: AppStateHolder, dest: String, code: String): Outcome {
        val selectedId = fileStore.getServer()?.id
        val servers = try {
            networkRepository.fetchServers(dest, code)
        } catch (e: Exception) {
            null
        } ?: return Outcome.Failed
        // The account's categories group its servers in the server list; a failed load keeps the
        // stored ones.
        runCatching { networkRepository.fetchOperatorCategories(dest, code) }.getOrNull()
            ?.let { state.categories.postValue(it) }
        state.servers.postValue(servers)
        if (servers.isEmpty()) return Outcome.EmptyServers
        val selected = servers.firstOrNull { it.id == selectedId }
        state.selectedServer.postValue(selected)
        state.selectedServerMissing = selectedId != null && selected == null
        return if (state.selectedServerMissing) Outcome.SelectedServerMissing else Outcome.Ok
    }
}
