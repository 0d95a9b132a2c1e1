/*
 * Drives NetworkRepository's gateway calls against the gateway that Phone runs. It checks the
 * returned models and also what they leave in FileSettingsStore, Preferences and LiveData. The
 * repository and dest are read only after plugIn, because both depend on the running Phone. Tests
 * change the gateway's side directly, through freemiumEnabled, and read it back through account,
 * to check both ends of a request.
 */
package unnamed

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.Message
import com.alsanex.mtvpn.models.User
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.Phone

/**
 * The gateway requests of the app, through its own Application and Koin module, answered by the
 * gateway stand-in: the app's HTTP client is sent to 127.0.0.1 whatever host a URL names.
 */
@RunWith(RobolectricTestRunner::class)
class GatewayRequestsTest {

    /**
     * JUnit builds a new instance for each test, so each test has its own Phone and gateway.
     */
    private val phone = Phone()
    private val gateway = phone.gateway
    private lateinit var repository: NetworkRepository
    private lateinit var dest: String

    @Before
    fun setUp() {
        phone.plugIn()
        repository = get(NetworkRepository::class.java)
        // The api address the stand-in's gateway list gives.
        dest = phone.dest
    }

    @After
    fun tearDown() = phone.stop()

    /**
     * The store is looked up in Koin on each call, so it always reads the one Koin currently
     * holds.
     */
    private fun store() = get<FileSettingsStore>(FileSettingsStore::class.java)

    /**
     * Idles the paused main looper so that a postValue from the repository has landed before value
     * is read. It returns null if nothing was posted, because the LiveData starts empty.
     */
    private fun <T> MutableLiveData<T>.posted(): T? {
        shadowOf(Looper.getMainLooper()).idle()
        return value
    }

    @Test
    fun fetchUserGivesActiveAndInactiveAccountsAndNothingForAnUnknownCode() = runBlocking {
        val device = Device("Test phone", "uid-test", null)

        // A successful fetch also saves the profile, which the store check below reads back.
        val active = repository.fetchUser(dest, "PREMIUM-1", device)!!
        assertEquals(1, active.active)
        assertEquals("PREMIUM-1", store().getProfile()?.code)

        val inactive = repository.fetchUser(dest, "INACTIVE-1", device)!!
        assertEquals(0, inactive.active)
        assertEquals("suspended by support.", inactive.message)

        // An unknown code gives null instead of throwing.
        assertNull(repository.fetchUser(dest, "NO-SUCH-CODE", device))
        // A rejected code leaves the stored profile as it was.
        assertEquals("INACTIVE-1", store().getProfile()?.code)
    }

    @Test
    fun freemiumIsLetInOnlyWhileTheServerAllowsIt() = runBlocking {
        val device = Device("Test phone", "uid-test", null)
        val preferences = get<Preferences>(Preferences::class.java)

        val user = repository.fetchUser(dest, "freemium", device)!!
        assertEquals("freemium", user.code)
        assertTrue(preferences.isFreemiumEnabled)
        assertEquals("freemium", store().getProfile()?.code)

        // Freemium is switched off on the gateway's side. The next fetch must refuse it and must
        // also clear the local flag.
        gateway.freemiumEnabled = false
        assertNull(repository.fetchUser(dest, "freemium", device))
        assertFalse(preferences.isFreemiumEnabled)
        // The cached freemium profile goes with the permission.
        assertNull(store().getProfile())
    }

    @Test
    fun serverAndMessageListsArriveAndTheServersAreStored() = runBlocking {
        val servers = repository.fetchServers(dest, "PREMIUM-1")!!
        assertEquals(listOf("Frankfurt 1", "Amsterdam 1"), servers.map { it.name })
        // fetchServers also stores the list, with ids 1 and 2 in the same order as the names.
        assertEquals(listOf(1, 2), store().getServers()?.map { it?.id })

        val messages = repository.fetchMessages(dest, "PREMIUM-1")!!
        assertEquals(listOf("alert", "announcement", "notification"), messages.map { it.type })
        assertEquals("Maintenance tonight", messages.first().title?.get("en"))

        // The same list published into LiveData, as the start screen loads it.
        val published = MutableLiveData<List<Message>?>()
        // This overload publishes the list instead of returning it, so the value is read through
        // posted().
        repository.fetchMessages(dest, "PREMIUM-1", published)
        assertEquals(listOf(1, 2, 3), published.posted()?.map { it.id })
    }

    @Test
    fun aDeviceIsRefusedAtTheLimitAndLetInOnceAnotherIsTerminated() = runBlocking {
        // FULL-1 allows one device and already has one.
        val thisDevice = Device("Test phone", "uid-test", null)
        assertNull(repository.registerDevice(dest, "FULL-1", thisDevice))

        val user = MutableLiveData<User?>()
        // The device terminated is uid-galaxy-s21, the one FULL-1 already holds, and the copy sent
        // has its date set to "". The posted user then has no devices, which frees the one slot
        // for registerDevice.
        repository.terminateDevice(dest, thisDevice.copy(date = ""), "FULL-1", "uid-galaxy-s21", user)
        assertEquals(emptyList<Device>(), user.posted()?.devices)

        val registered = repository.registerDevice(dest, "FULL-1", thisDevice)!!
        assertEquals(listOf("uid-test"), registered.devices?.map { it.uid })
        // The new device is checked on the gateway's account as well, not only in the response.
        assertEquals(listOf("uid-test"), gateway.account("FULL-1")!!.devices.map { it.uid })
    }

    @Test
    fun aFlowReportPastTheLimitTurnsTheAccountOff() = runBlocking {
        // LOWFLOW-1 may use 1 GB and has used 1000 MB.
        val user = MutableLiveData<User?>()
        // Reports 10 MB used: 1000 + 10 = 1010 MB, still under 1 GB taken as 1024 MB, so the
        // account stays active.
        repository.startPing(dest, "LOWFLOW-1", 10, user)
        assertEquals(1010, user.posted()?.usedFlow)
        assertEquals(1, user.value?.active)

        // Another 30 MB: 1010 + 30 = 1040 MB, past 1024. The posted user is switched off and
        // carries the gateway's message.
        repository.startPing(dest, "LOWFLOW-1", 30, user)
        assertEquals(1040, user.posted()?.usedFlow)
        assertEquals(0, user.value?.active)
        assertEquals("flow limit reached.", user.value?.message)
    }
}
