/*
 * Measures the ping of each server in turn. For each one it starts a tunnel and a core on fresh
 * local ports, then reads the delay the core reports when it is ready, or polls a proxy ping if
 * that report is missing or unusable. testServers drives the loop, saves each result in the
 * settings store and passes it to the callback on the IO dispatcher. testServer writes the service
 * port and server to the store before starting, and in its finally block stops the core and waits
 * half a second.
 */
package unnamed

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.models.Server
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Tests server ping times, using the core's ready callback and a proxy-based ping as fallback.
 */
class ServerPingTester(
    private val context: Context,
    private val networkRepository: NetworkRepository
) {
    private val store = FileSettingsStore(context)

    /**
     * Tries the proxy ping up to five times, one second apart, so it gives up after about five
     * seconds of null results.
     */
    private suspend fun pollPing(port: Int): Int? {
        repeat(5) { attempt ->
            val ping = networkRepository.pingViaProxy(MutableLiveData<Long?>(), port)
            Log.i("ServerPingTester", "pollPing attempt=$attempt port=$port -> $ping")
            if (ping != null) return ping.toInt()
            delay(1000)
        }
        return null
    }

    /**
     * Test ping times for the given servers
     */
    suspend fun testServers(
        servers: List<Server>,
        onResult: (serverId: Int?, ping: Int) -> Unit
    ) {
        servers.forEach { server ->
            val ping = testServer(server)
            store.putServerPing(server.id, ping)
            withContext(Dispatchers.IO) {
                onResult(server.id, ping)
            }
        }
    }

    /**
     * Tests a single server and returns its ping, or -1 on failure
     */
    private suspend fun testServer(server: Server): Int {
        // Two free ports are split into a service port and an outbound port, and the service port
        // is later used for polling.
        val (servicePort, outboundPort) = CoreProcess.freePorts(0, 2)
        // Falls back to an empty gateway when the store holds none.
        val gateway = store.gateway?.dest ?: ""
        Log.i("ServerPingTester", "testOne id=${server.id} name=${server.name} servicePort=$servicePort outboundPort=$outboundPort gateway='$gateway' commands=${server.commands?.size}")
        store.saveServicePort(servicePort)
        store.saveServer(server)

        val commandManager = CommandManager(networkRepository)

        try {
            // The tunnel setup has 20 seconds to call its done callback, and the isActive check
            // avoids resuming a coroutine that the timeout has already cancelled.
            val prepared = withTimeoutOrNull(20000L) {
                withContext(Dispatchers.IO) {
                    suspendCancellableCoroutine<Unit> { cont ->
                        TunnelStarter(
                            server = server,
                            context = context,
                            gatewayDest = gateway,
                            networkRepository = networkRepository
                        ).start(servicePort, outboundPort, false) {
                            Log.i("ServerPingTester", "prepare onDone id=${server.id}")
                            if (cont.isActive) cont.resume(Unit)
                        }
                    }
                }
            }

            Log.i("ServerPingTester", "prepared=${prepared != null} id=${server.id} cmds=${store.getCommands()?.size}")

            if (prepared == null) {
                return -1
            }

            // Only the first ready value is kept if the callback fires more than once.
            val ready = CompletableDeferred<Int>()
            withContext(Dispatchers.IO) {
                commandManager.startForPing(context) { readyPing ->
                    Log.i("ServerPingTester", "core onReady=$readyPing id=${server.id}")
                    if (!ready.isCompleted) ready.complete(readyPing)
                }
            }
            val readyPing = withTimeoutOrNull(25000L) { ready.await() }
            Log.i("ServerPingTester", "core readyPing=$readyPing id=${server.id}")

            // A readyPing of 120 returns 120. A value of -9 or a 25-second timeout falls back to
            // polling, and the result is -1 if all five polls fail.
            val finalPing = if (readyPing != null && readyPing != -9) readyPing.also {
                Log.i("ServerPingTester", "result id=${server.id} ping=$it (from onReady)")
            } else {
                if (readyPing == null) Log.w("ServerPingTester", "core ready timed out id=${server.id}, falling back to poll")
                (pollPing(servicePort) ?: -1).also { Log.i("ServerPingTester", "result id=${server.id} ping=$it") }
            }

            return finalPing
        } catch (e: Exception) {
            // Any exception turns into -1 for this server instead of stopping the whole loop.
            Log.e("ServerPingTester", "testOne error id=${server.id}: ${e.message}", e)
            return -1
        } finally {
            // Runs on every exit, including the early -1 return, so no core is left running before
            // the next server starts.
            commandManager.stopAll()
            delay(500)
        }
    }
}
