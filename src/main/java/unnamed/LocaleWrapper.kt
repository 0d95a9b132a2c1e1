package unnamed

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Gives a context whose resources are in the given language (the stored UI language). */
class LocaleWrapper(private val context: Context) {
    fun wrap(language: String): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(language))
        return context.createConfigurationContext(configuration)
    }
}
