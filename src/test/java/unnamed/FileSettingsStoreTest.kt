/*
 * Checks that FileSettingsStore writes the profile and gateway to profile.dat and gateway.dat in
 * the app's files directory as text that is not plain JSON, and reads them back. Every call uses a
 * new store, so the values must come from the files and not from an instance's memory. Saving the
 * gateway also publishes it in GatewayHolder.current. A damaged file must read as null without
 * throwing, and assigning null to user must leave no profile behind.
 */
package unnamed

import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.GatewayEndpoint
import com.alsanex.mtvpn.models.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileSettingsStoreTest {

    @After
    fun stopApp() = stopKoin()

    @Test
    fun sealedFilesRoundTripAndHoldNoPlainJson() {
        val app = RuntimeEnvironment.getApplication()
        val user = User(7, "Ann", 1000, 12, 0, 0, 30, 1700000000L, 2, "CODE-42",
            listOf(Device("Pixel", "uid-1", "2024-01-01")), 1, null, 1, 0, 1)
        val gateway = Gateway("ir", "api", GatewayEndpoint("10.0.0.1", "https://gw.test/api"), GatewayEndpoint(null, "https://gw.test/config"))

        FileSettingsStore(app).saveProfile(user)
        FileSettingsStore(app).saveGateway(gateway)

        // A fresh store (and the names callers use) reads the same values back.
        assertEquals(user, FileSettingsStore(app).getProfile())
        assertEquals(user, FileSettingsStore(app).profile)
        assertEquals(gateway, FileSettingsStore(app).gateway)
        // Saving the gateway also sets the process-wide holder, equal to the saved value.
        assertEquals(gateway, GatewayHolder.current)

        // The raw text must hold neither a saved field value nor a leading brace, so the file is
        // neither plain JSON nor holds the strings verbatim.
        for (name in listOf("profile.dat", "gateway.dat")) {
            val raw = File(app.filesDir, name).readText()
            assertFalse(raw.contains("CODE-42") || raw.contains("gw.test") || raw.trimStart().startsWith("{"))
        }

        // A damaged file reads like a missing one; null clears the profile.
        File(app.filesDir, "gateway.dat").writeText("not sealed")
        assertNull(FileSettingsStore(app).getGateway())
        // user is another name for the profile; assigning null makes the next read return null.
        FileSettingsStore(app).user = null
        assertNull(FileSettingsStore(app).getProfile())
    }
}
