package unnamed

import android.content.Context
import android.util.Log
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/** Takes a prepared core command: its command line, environment, the ports and its stdin. */
typealias ProcessRunner = (String, Map<String, String>, List<Int>, String?) -> Unit

/**
 * A core executable of the native library folder. A subclass (XrayProcess) turns a server
 * command's content into the command line, environment and stdin that CommandManager runs, and
 * hands them to the ProcessRunner of execute.
 */
abstract class CoreProcess(
    val tag: String,
    private val executableName: String,
    protected val context: Context,
    protected val randomPorts: List<Int>,
) {
    protected val environment = mutableMapOf<String, String>()

    protected val executablePath: String
        get() = File(context.applicationInfo.nativeLibraryDir, executableName).absolutePath

    open fun execute(args: String, port: Int, onComplete: ProcessRunner) = log("execute on port $port")

    protected fun log(message: String) {
        Log.d(tag, message)
    }

    /** The content as a config template: `[socksPort]` becomes the port the core serves. */
    protected fun buildCommand(args: String, port: Int) = args.replace("[socksPort]", "$port")

    companion object {
        /** `to - from` free local TCP ports, all different (each is held until all are picked). */
        fun freePorts(from: Int, to: Int): List<Int> {
            val sockets = (from until to).map { ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")) }
            return sockets.map { it.localPort }.also { sockets.forEach(ServerSocket::close) }
        }
    }
}
