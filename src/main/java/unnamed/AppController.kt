package unnamed

import android.content.Context

/** The devices screen's controller: the stored state to start from, the gateway, and the session refresh. */
class AppController(
    private val context: Context,
    val networkRepository: NetworkRepository,
    private val sessionRepository: SessionRepository,
) : BaseController() {

    @Volatile
    private var refreshing = false

    /** Publishes what the files hold (account, gateway, servers). */
    fun load(appState: AppStateHolder) = appState.init(context)

    /** Reads the account and its servers from the gateway again. */
    suspend fun refresh(appState: AppStateHolder): SessionRepository.Outcome {
        refreshing = true
        try {
            return sessionRepository.updateState(appState)
        } finally {
            refreshing = false
        }
    }

    fun getIsRefreshing() = refreshing
}
