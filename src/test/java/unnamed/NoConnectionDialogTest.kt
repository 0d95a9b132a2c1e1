/*
 * Checks what happens when pingUrlInternal cannot connect: it returns null, toasts the exception's
 * class name, and shows a non-cancelable "Note" dialog on the resumed activity. The unreachable
 * URL comes from starting a GatewayStub only to learn its base URL and then stopping it. The
 * connection is therefore refused at once, which gives the ConnectException seen in the toast.
 */
package unnamed

import android.app.AlertDialog
import android.content.ContextWrapper
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.gateway.GatewayStub

/** A request that cannot reach the network ends in the no-connection dialog on the activity in front. */
@RunWith(RobolectricTestRunner::class)
class NoConnectionDialogTest {

    /**
     * Clears the global Koin context so the next test can start one again.
     */
    @After
    fun stopApp() = stopKoin()

    @Test
    fun aFailedRequestShowsTheNoConnectionDialogOnTheResumedActivity() {
        // A gateway that has gone away.
        val gateway = GatewayStub()
        gateway.start()
        val url = "${gateway.baseUrl}/gateways.json"
        gateway.stop()
        // Built and resumed before the request, so it is the activity in front when the dialog
        // appears.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

        val gateways = runBlocking { get<NetworkRepository>(NetworkRepository::class.java).pingUrlInternal(url, true) }
        // The toast and dialog are posted to the main looper; idling shows them before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(gateways)
        assertEquals("java.net.ConnectException", ShadowToast.getTextOfLatestToast())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Its window belongs to the activity in front.
        assertTrue(activity in generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext })
        assertEquals("Note", shadowOf(dialog).title.toString())
        assertEquals("No internet connection. Check your network and try again.", shadowOf(dialog).message.toString())
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // Not cancelable, so the only way out is the OK button.
        assertTrue(!shadowOf(dialog).isCancelable)
    }
}
