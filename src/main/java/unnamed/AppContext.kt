package unnamed

import android.app.Application
import android.content.Context

/** The application context, for code that has no context of its own. */
object AppContext {
    private lateinit var application: Application

    fun set(application: Application) {
        this.application = application
    }

    fun get(): Context = application
}
