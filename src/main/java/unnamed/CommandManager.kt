package unnamed

import android.content.Context
import android.util.Log
import com.alsanex.mtvpn.models.Command
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.Collections

/**
 * Runs the core commands that TunnelStarter stored (commands.dat) as processes: each is fed its
 * stdin and watched until its output has matched every activation pattern. A core that ends is
 * logged with its output, and run again after its restart time (seconds) when that is above 0.
 * It measures no ping: its callers ping through the proxy when it reports -9.
 */
class CommandManager(@Suppress("UNUSED_PARAMETER") networkRepository: NetworkRepository) {
    private val tag = "CommandManager"
    private val processes = mutableListOf<Process>()

    @Volatile
    private var running = false

    /**
     * Starts the stored commands. Once they are up, [onPing] gets -9 on the main thread (no ping
     * measured: the caller pings through the proxy); it gets null when no core came up.
     */
    fun start(context: Context, onPing: (Int?) -> Unit) = launch(context) { ping ->
        withContext(Dispatchers.Main) { onPing(ping) }
    }

    /** As start, for the ping test: [onReady] runs on the worker thread and gets -1 for no core. */
    fun startForPing(context: Context, onReady: (Int) -> Unit) = launch(context) { onReady(it ?: -1) }

    /** Stops this manager's processes; CoreCleaner.stopAll does it for every manager. */
    fun stopAll() {
        running = false
        managers.remove(this)
        synchronized(processes) {
            processes.forEach { it.destroy() }
            processes.clear()
        }
    }

    private fun launch(context: Context, onResult: suspend (Int?) -> Unit) {
        running = true
        managers.add(this)
        val commands = FileSettingsStore(context).getCommands().orEmpty().filterNotNull()
        CoroutineScope(Dispatchers.IO).launch {
            val up = commands.map { async { run(context, it) } }.awaitAll().count { it }
            if (running) onResult(if (up > 0) -9 else null)
        }
    }

    /** True once the core's output matched its activation patterns, false when it ended first. */
    private suspend fun run(context: Context, command: Command): Boolean {
        val process = try {
            ProcessBuilder(command.cmd.split(Regex("\\s+")))
                .directory(context.filesDir)
                .redirectErrorStream(true)
                .apply { environment().putAll(command.variables) }
                .start()
        } catch (e: IOException) {
            Log.e(tag, "${command.name}: ${e.message}")
            return false
        }
        synchronized(processes) {
            if (!running) process.destroy() else processes.add(process)
        }
        val activated = CompletableDeferred<Boolean>()
        CoroutineScope(Dispatchers.IO).launch {
            val pending = command.activation.map(::Regex).toMutableList()
            process.inputStream.bufferedReader().forEachLine { line ->
                Log.v(tag, "[${command.name}] $line")
                pending.removeAll { it.containsMatchIn(line) }
                if (pending.isEmpty()) activated.complete(true)
            }
            activated.complete(false)
            synchronized(processes) { processes.remove(process) }
            Log.w(tag, "${command.name} ended with exit code ${process.waitFor()}")
            if (running && command.restartTime > 0) {
                delay(command.restartTime * 1000)
                if (running) run(context, command)
            }
        }
        try {
            process.outputStream.use { it.write(command.stdin.orEmpty().toByteArray()) }
        } catch (e: IOException) {
            Log.e(tag, "${command.name} stdin: ${e.message}")
        }
        return activated.await()
    }

    companion object {
        internal val managers: MutableSet<CommandManager> = Collections.synchronizedSet(mutableSetOf())
    }
}

/** Stops the core processes of every CommandManager. */
object CoreCleaner {
    @Suppress("UNUSED_PARAMETER")
    fun stopAll(context: Context) = CommandManager.managers.toList().forEach { it.stopAll() }
}
