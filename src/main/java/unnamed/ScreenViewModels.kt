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
