@file:OptIn(InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

fun createTimeoutException(
    timeMillis: Long,
    delay: Delay,
    job: Job
): TimeoutException {
    val message = "Timed out waiting for $timeMillis ms"
    return TimeoutException(message, job)
}

/**
 * Schedules the timeout on the delay of the caller's context, disposes it once the
 * coroutine completes and then runs the block undispatched.
 */
fun <T> startTimeout(
    coroutine: TimeoutCoroutine,
    block: suspend CoroutineScope.() -> T
): Any? {
    // Disposing on completion stops the timer once the block finishes, so it can't fire later and
    // cancel a coroutine that is already done.
    coroutine.disposeOnCompletion(
        coroutine.uCont.context.delay.invokeOnTimeout(coroutine.time, coroutine, coroutine.context)
    )
    return coroutine.startUndispatchedOrReturnIgnoreTimeout(coroutine, block)
}

suspend fun <T> withTimeoutOrNullRaw(
    timeMillis: Long,
    block: suspend CoroutineScope.() -> T
): T? {
    // Handle zero or negative timeout immediately
    if (timeMillis <= 0L) return null

    // 'coroutine' is defined outside the try block, so the catch block can see it
    var coroutine: TimeoutCoroutine? = null

    try {
        // The coroutine is stored before the block starts so that the catch can compare identity.
        return suspendCoroutineUninterceptedOrReturn { uCont ->
            val timeoutCoroutine = TimeoutCoroutine(timeMillis, uCont)
            coroutine = timeoutCoroutine
            startTimeout(timeoutCoroutine, block)
        }
    } catch (e: TimeoutException) {
        // Only the timeout scheduled by this call turns into null. A TimeoutException from another
        // (outer) timeout has a different job, so it is rethrown. It is also rethrown if no
        // coroutine was created yet.
        if (e.job === coroutine) {
            // If this specific timeout triggered the exception, return null
            return null
        } else {
            // If a different timeout caused it, re-throw to the parent
            throw e
        }
    }
}
