/*
 * Runs a native proxy binary as a child process, driven by intent actions for start, stop and
 * status. startProxy puts the port into a config from a raw resource, and runProcess starts the
 * binary, feeds it that config on stdin and reads its combined output on an IO coroutine. The
 * shared process field marks whether a proxy runs: startProxy sets it, stopProxy destroys and
 * clears it, and reportStatus reads it. Results reach other components only as
 * start-service-broadcast or stop-service-broadcast intents.
 */
package com.alsanex.mtvpn.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.alsanex.mtvpn.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

class DirectConnectionService : Service() {

    private var process: Process? = null

    override fun onBind(intent: Intent?): IBinder? = null

    fun runProcess(
        cmd: String,
        stdin: String,
        activationRegexes: List<Regex>,
        onResult: (Boolean) -> Unit
    ): Process? {
        // Maps each activation pattern to whether any output line has matched it yet, and
        // activation counts only once every value is true. With an empty list, all() is true, so
        // the first line read activates.
        val activation = HashMap<Regex, Boolean>()
        var activatedFlag = false
        for (key in activationRegexes) {
            activation[key] = false
        }

        try {
            // Splits on runs of whitespace, so the proxy command becomes four arguments: the
            // binary path, run, -c and stdin:.
            val arguments = cmd.split(Regex("\\s+"))
            process = ProcessBuilder(arguments).redirectErrorStream(true).start()

            // use closes stdin after writing, so the child reads the whole config and then sees
            // end of input.
            process?.outputStream?.use {
                it.write(stdin.toByteArray())
                it.flush()
            }

            CoroutineScope(Dispatchers.IO).launch {
                val reader = BufferedReader(InputStreamReader(process?.inputStream))
                try {
                    while (true) {
                        val line = reader.readLine() ?: break
                        Log.v("DirectConnectionService", "[DIRECT_ACCESS]:\t$line")
                        if (!activatedFlag) {
                            // Marks only the first pattern in the map that matches this line, even
                            // if that pattern matched before.
                            for ((pattern, _) in activation) {
                                val matcher = pattern.find(line)
                                if (matcher != null) {
                                    activation[pattern] = true
                                    break
                                }
                            }

                            if (activation.values.all { it }) {
                                withContext(Dispatchers.Main) {
                                    onResult(true)
                                }
                                activatedFlag = true
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failed read ends the output loop; the stop is reported below.
                } finally {
                    // Runs when output ends or a read fails, so onResult(false) follows any
                    // earlier onResult(true) once the process stops.
                    withContext(Dispatchers.Main) {
                        onResult(false)
                    }
                    reader.close()
                    process?.waitFor()
                }
            }
            return process
        } catch (e: Exception) {
            Log.e("DirectConnectionService", "exec: ${e.message}")
            onResult(false)
            return null
        }
    }

    fun readConfig(
        port: Int
    ): String {
        val inputStream: InputStream = resources.openRawResource(R.raw.direct)
        val buffer = ByteArray(inputStream.available())
        inputStream.read(buffer)
        inputStream.close()
        // Each [socksPort] in the raw config becomes the port, for example 1080 for a
        // start-service intent.
        return String(buffer)
            .replace("[socksPort]", "$port")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing or unknown action falls through to START_NOT_STICKY.
        when (intent?.action) {
            "start-service" -> {
                return startProxy(1080)
            }
            "stop-service" -> {
                return stopProxy()
            }
            "status-service" -> {
                return reportStatus()
            }
        }
        return START_NOT_STICKY
    }

    fun reportStatus(): Int {
        val intent: Intent
        val result: Int
        if (process == null) {
            intent = Intent("stop-service-broadcast")
            result = START_NOT_STICKY
        } else {
            intent = Intent("start-service-broadcast")
            result = START_STICKY
        }
        sendBroadcast(intent)
        return result
    }

    fun startProxy(port: Int): Int {
        // A start while a proxy runs keeps it: a second one could not take the port and would leave
        // the first out of stop's reach.
        if (process != null) return START_STICKY
        val config: String = readConfig(port)
        val proxyProcess = runProcess(
            "${applicationInfo.nativeLibraryDir}/libxtls.so run -c stdin:",
            config,
            listOf(Regex("started"))
        ) {
            if (it) {
                sendBroadcast(Intent("start-service-broadcast"))
            } else {
                sendBroadcast(Intent("stop-service-broadcast"))
            }
        }
        // Stores null when the launch failed, so a later start tries again and a status request
        // reports stopped.
        process = proxyProcess
        return START_STICKY
    }

    fun stopProxy(): Int {
        // Clearing the field makes reportStatus answer stopped at once, and the reader coroutine
        // still sends its stop broadcast when the output ends.
        process?.destroy()
        process = null
        stopSelf()
        onDestroy()
        return START_NOT_STICKY
    }
}
