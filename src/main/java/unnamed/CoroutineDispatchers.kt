package unnamed

import kotlinx.coroutines.Dispatchers

/** The coroutine dispatchers under the names WifiDirectService calls. */
object CoroutineDispatchers {
    fun io() = Dispatchers.IO

    fun main() = Dispatchers.Main
}
