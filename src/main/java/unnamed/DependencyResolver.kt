package unnamed

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import kotlin.reflect.KClass

/** Koin's get as the proxy-sharing screen calls it: the instance of [clazz] the app's Koin holds. */
object DependencyResolver {
    fun resolve(owner: ComponentCallbacks, qualifier: Qualifier?, clazz: KClass<*>, parameters: ParametersDefinition?): Any =
        owner.getKoin().get(clazz, qualifier, parameters)
}
