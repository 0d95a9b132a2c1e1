package unnamed

import androidx.lifecycle.ViewModel

/** The language screen's view model: the preferences the chosen language is stored in. */
class AppViewModel(private val preferences: Preferences) : ViewModel() {
    fun getPreferences() = preferences
}

/** The about screen's view model; the screen asks it for nothing. */
class AboutViewModel : ViewModel()

/** The per-app screen's view model; the screen keeps its list in the file store. */
class AppListViewModel : ViewModel()

/** The Wi-Fi sharing screen's view model: the stored UI language, for the help page. */
class ShareViewModel(private val preferences: Preferences) : ViewModel() {
    fun getLanguage() = Language(preferences.getLanguage())

    /** A UI language; [code] is its tag ("en", "fa", ...). */
    class Language(val code: String)
}

/** The permission dialog's view model; the dialog asks it for nothing. */
class PermissionViewModel : ViewModel()

/** The server list's view model: the repository its ping test runs through and the store a pick is kept in. */
class ServerListViewModel(val networkRepository: NetworkRepository, val store: FileSettingsStore) : ViewModel()

/** The permission screen's view model: the account and servers the start loaded, which it routes by. */
class PermissionScreenViewModel(private val state: AppStateHolder) : ViewModel() {
    fun user() = state.user
    fun servers() = state.servers
}
