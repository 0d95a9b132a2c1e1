/*
 * Runs DirectConnectionService under Robolectric with the native library folder pointed at
 * stubs/core, and checks both its SOCKS proxy on port 1080 and its broadcasts. A receiver appends
 * each broadcast action to reports in arrival order. command builds service intents, and await
 * idles the main looper until enough reports arrive. The test starts the service and pulls a real
 * TCP download through the proxy. It then starts it again, asks for status and stops it, and
 * finally checks that Phone lists no remaining processes.
 */
package com.alsanex.mtvpn.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.Phone
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** Direct access: the local SOCKS proxy on 1080 run by the core stand-in of stubs/core, with its status broadcasts. */
@RunWith(RobolectricTestRunner::class)
class DirectConnectionServiceTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun startServesSocksOn1080ReportsItsStatusAndStopEndsIt() {
        val app = RuntimeEnvironment.getApplication()
        // Set before the service starts, so the core it launches is taken from stubs/core.
        app.applicationInfo.nativeLibraryDir = File("stubs/core").absolutePath
        val reports = mutableListOf<String>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { reports += intent.action!! }
        }, IntentFilter("start-service-broadcast").apply { addAction("stop-service-broadcast") }, Context.RECEIVER_NOT_EXPORTED)
        fun command(action: String) = Intent(app, DirectConnectionService::class.java).setAction(action)
        // Polls for up to 15 s and returns quietly on timeout, leaving the following assertEquals
        // to report the failure.
        fun await(count: Int) {
            val end = System.currentTimeMillis() + 15_000
            while (reports.size < count && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }

        // Flags 0 and startId 1; each later command uses the next startId.
        val service = Robolectric.buildService(DirectConnectionService::class.java, command("start-service")).create().startCommand(0, 1)
        await(1)
        assertEquals(listOf("start-service-broadcast"), reports)
        // Port 0 picks a free port with a backlog of 1. The accept thread writes 3000 zero bytes
        // and closes, so readBytes through the proxy ends at EOF with exactly 3000.
        val received = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { target ->
            thread { target.accept().use { it.getOutputStream().write(ByteArray(3000)) } }
            Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 1080))).use {
                it.connect(InetSocketAddress("127.0.0.1", target.localPort), 5_000)
                it.getInputStream().readBytes().size
            }
        }
        assertEquals(3000, received)

        // Started again while it runs: the running proxy stays the one that stop ends.
        service.withIntent(command("start-service")).startCommand(0, 2)
        // The second start and the status command together add exactly one
        // start-service-broadcast, as the final list checks.
        service.withIntent(command("status-service")).startCommand(0, 3)
        await(2)
        service.withIntent(command("stop-service")).startCommand(0, 4)
        await(3)
        assertEquals(listOf("start-service-broadcast", "start-service-broadcast", "stop-service-broadcast"), reports)
        // isStoppedBySelf shows the stop command ended the service through stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // A fresh Phone is used here only to list the remaining processes, waiting up to 5 s for
        // the list to empty.
        val phone = Phone()
        phone.await(5_000) { phone.standIns().isEmpty() }
        assertEquals(emptyList<String>(), phone.standIns())
    }
}
