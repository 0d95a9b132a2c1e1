package unnamed

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Delay
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Coroutine of one timed block: a child job of the caller's that run() cancels with a TimeoutException.
 */
class TimeoutCoroutine private constructor(
    @JvmField val time: Long,
    @JvmField val uCont: Continuation<Nothing>,
    private val job: CompletableJob
) : Job by job, CoroutineScope, Runnable {
    constructor(time: Long, uCont: Continuation<Nothing>) : this(time, uCont, Job(uCont.context[Job]))

    val context: CoroutineContext = uCont.context + job

    override val coroutineContext: CoroutineContext
        get() = context

    override fun run() {
        job.cancel(TimeoutException("Timed out waiting for $time ms", this))
    }

    fun disposeOnCompletion(handle: DisposableHandle): DisposableHandle = invokeOnCompletion { handle.dispose() }

    /**
     * Runs [block] in this thread up to its first suspension. Once the block and its children end,
     * its result is returned or resumes the caller; a value it returns before first suspending is
     * kept even if this timeout already fired.
     */
    fun <T> startUndispatchedOrReturnIgnoreTimeout(receiver: CoroutineScope, block: suspend CoroutineScope.() -> T): Any? {
        @Suppress("UNCHECKED_CAST")
        val caller = uCont as Continuation<Any?>
        val result = runCatching {
            block.startCoroutineUninterceptedOrReturn(receiver, Continuation(context) { finish(it, false) { r -> caller.intercepted().resumeWith(r) } })
        }
        if (result.getOrNull() === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        // Whichever of finish (when the job completes) and this thread comes second delivers the result.
        val outcome = AtomicReference<Any?>()
        finish(result, job.isCancelled) { r -> if (!outcome.compareAndSet(null, r)) caller.intercepted().resumeWith(r) }
        return if (outcome.compareAndSet(null, COROUTINE_SUSPENDED)) COROUTINE_SUSPENDED else (outcome.get() as Result<*>).getOrThrow()
    }

    // A timeout that fired before the block returned (ignoreTimeout) does not replace its result.
    private fun finish(result: Result<Any?>, ignoreTimeout: Boolean, onDone: (Result<Any?>) -> Unit) {
        if (result.isSuccess) job.complete() else job.cancel()
        job.invokeOnCompletion { cause ->
            val keep = cause == null || result.isFailure || (ignoreTimeout && cause is TimeoutException && cause.job === this)
            onDone(if (keep) result else Result.failure(cause!!))
        }
    }
}

/**
 * Delay of this context: its dispatcher when that is a Delay, else one shared scheduler thread.
 */
@OptIn(InternalCoroutinesApi::class)
val CoroutineContext.delay: Delay
    get() = get(ContinuationInterceptor) as? Delay ?: fallbackDelay

@OptIn(InternalCoroutinesApi::class)
private val fallbackDelay: Delay by lazy {
    Executors.newSingleThreadScheduledExecutor { Thread(it, "timeouts").apply { isDaemon = true } }.asCoroutineDispatcher() as Delay
}
