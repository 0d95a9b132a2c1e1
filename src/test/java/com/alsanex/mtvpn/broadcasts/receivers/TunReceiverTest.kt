/*
 * Checks under Robolectric that TunReceiver maps each action string to its own callback, in the
 * order the broadcasts arrive. It also checks that a toast is shown for every broadcast, including
 * an action that has no callback.
 */
package com.alsanex.mtvpn.broadcasts.receivers

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The tunnel receiver, registered for its actions: each broadcast is toasted and runs its own callback. */
@RunWith(RobolectricTestRunner::class)
class TunReceiverTest {

    /**
     * Clears any global Koin context after the test so that a later test can start one again.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun eachActionRunsItsCallbackAndEveryOneIsToasted() {
        val app = RuntimeEnvironment.getApplication()
        val ran = mutableListOf<String>()
        val receiver = TunReceiver().apply {
            connectingAction = { ran += "connecting" }
            connectedAction = { ran += "connected" }
            disconnectedAction = { ran += "disconnected" }
            connectAction = { ran += "connect" }
            disconnectAction = { ran += "disconnect" }
        }
        val actions = listOf("action:connect", "action:connecting", "action:connected", "action:disconnect", "action:disconnected", "action:other")
        // The filter also takes action:other, so the receiver sees an action that has no callback.
        app.registerReceiver(receiver, IntentFilter().apply { actions.forEach(::addAction) }, Context.RECEIVER_NOT_EXPORTED)

        actions.forEach { app.sendBroadcast(Intent(it).setPackage(app.packageName)) }
        // Broadcasts are delivered through the main looper; idling it runs every queued onReceive
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("connect", "connecting", "connected", "disconnect", "disconnected"), ran)
        assertEquals(actions.size, ShadowToast.shownToastCount())
        // action:other was sent last, so the latest toast carries the raw action text.
        assertEquals("action:other", ShadowToast.getTextOfLatestToast())
    }
}
