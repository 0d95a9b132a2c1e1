package unnamed

import android.content.Context
import android.util.Log
import com.alsanex.mtvpn.models.Command
import com.alsanex.mtvpn.models.Server

/**
 * Turns a server's commands into core commands on the given ports and stores them (commands.dat)
 * for CommandManager, which runs them. A command's `core` names its CoreProcess ("xtls":
 * XrayProcess; a command of any other core is skipped). The "proxy" command serves the service
 * port, the SOCKS port the VPN's tun2socks points at; any other serves the outbound port.
 */
class TunnelStarter(
    private val server: Server,
    private val context: Context,
    private val gatewayDest: String,
    private val networkRepository: NetworkRepository,
) {
    /**
     * [onDone] runs once every command is prepared (a `file://` one after the gateway answered).
     * [restart] false (the ping test) stores the commands without their restart time.
     */
    fun start(servicePort: Int, outboundPort: Int, restart: Boolean = true, onDone: () -> Unit) {
        val serverCommands = server.commands.orEmpty()
        val prepared = arrayOfNulls<Command>(serverCommands.size)
        var pending = serverCommands.size + 1
        val finish = {
            if (synchronized(prepared) { --pending == 0 }) {
                FileSettingsStore(context).saveCommands(prepared.filterNotNull())
                onDone()
            }
        }
        serverCommands.forEachIndexed { index, command ->
            val core = when (command.core) {
                "xtls" -> XrayProcess(context, networkRepository, gatewayDest, listOf(servicePort, outboundPort))
                else -> null
            }
            if (core == null) {
                Log.w("TunnelStarter", "server ${server.id}: no core '${command.core}', command skipped")
                finish()
                return@forEachIndexed
            }
            val port = if (command.type == "proxy") servicePort else outboundPort
            core.execute(command.content.orEmpty(), port) { cmd, environment, _, stdin ->
                val restartTime = if (restart) command.restartOn ?: 0 else 0
                prepared[index] = Command(core.tag, cmd, environment.toMap(), listOf("started"), restartTime, stdin)
                finish()
            }
        }
        finish()
    }
}
