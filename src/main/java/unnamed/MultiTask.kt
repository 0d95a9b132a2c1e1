package unnamed

/**
 * Counts tasks handed out by [nextTask]; the [onDone] action runs once, when every task handed out
 * is complete (at once if they already are).
 */
class MultiTask {
    private var count = 0
    private val completed = mutableSetOf<Int>()
    private var done: (() -> Unit)? = null
    private var fired = false

    fun nextTask(): Int = count++

    /** Completing a task twice counts once. */
    fun complete(task: Int) {
        completed += task
        fireIfDone()
    }

    fun onDone(action: () -> Unit) {
        done = action
        fireIfDone()
    }

    private fun fireIfDone() {
        val action = done ?: return
        if (fired || completed.size < count) return
        fired = true
        action()
    }
}
