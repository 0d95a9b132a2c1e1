package unnamed

import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

/**
 * Cancels a coroutine whose timeout ran out; [job] is the coroutine whose timeout it was.
 */
class TimeoutException(message: String, @JvmField val job: Job) : CancellationException(message)
