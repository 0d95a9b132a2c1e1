/*
 * Checks what BaseActivity and BaseFragment give a subclass under Robolectric. The layout's
 * binding becomes the content, the creation hook runs once, resources follow the language stored
 * in Preferences, Koin's members are reachable under several names, and in-app broadcasts reach
 * onVpnBridge. A small probe subclass of each base counts its hook calls so the test can assert on
 * them.
 */
package unnamed

import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import com.alsanex.mtvpn.util.AppBroadcastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    /**
     * Counts onCreated calls and keeps each bridged message in arrival order, so the test can
     * assert an exact count and list.
     */
    class ProbeActivity : BaseActivity<ActivityAboutBinding, DeviceRegistrationController>(R.layout.activity_about) {
        var created = 0
        val messages = mutableListOf<String>()
        override fun onCreated(savedInstanceState: Bundle?) { created++ }
        override fun onVpnBridge(message: String) { messages += message }
    }

    class ProbeFragment : BaseFragment<DeviceRegistrationController, FragmentPermissionRequestBinding>(R.layout.fragment_permission_request) {
        /**
         * The fragment base leaves the view model to the subclass, and Koin's viewModel delegate
         * resolves it the first time it is read.
         */
        override val viewModel: DeviceRegistrationController by viewModel()
        var created = 0
        override fun onViewCreated() { created++ }
    }

    /**
     * Clears the global Koin context so the next test can start one again.
     */
    @After
    fun stopApp() = stopKoin()

    @Test
    fun showsItsLayoutInTheStoredLanguageAndHandsOnInAppBroadcasts() {
        // Stored before the activity is built, because the activity's resources are set up as it
        // is created.
        Preferences(RuntimeEnvironment.getApplication()).setLanguage("de")
        val activity = Robolectric.buildActivity(ProbeActivity::class.java).setup().get()

        // The layout's binding is the content, the hook ran once, and the resources speak German.
        assertSame(activity.binding.root, activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        assertEquals(1, activity.created)
        assertEquals("de", activity.resources.configuration.locales[0].language)

        // The other names reach the same members: Koin's view model, state and theme colours.
        assertSame(activity.viewModel, activity.obtainViewModel())
        assertSame(activity.viewModel, activity.controller)
        assertSame(GlobalContext.get().get<AppStateHolder>(), activity.getRepository())
        assertEquals(activity.appState.themeColors.primary, activity.themeManager.currentTheme.primaryColor)

        AppBroadcastManager.sendBroadcast(activity, "report-connected")
        // Runs whatever the delivery posted to the paused main looper, so messages is complete
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("report-connected"), activity.messages)

        // The fragment base shows its layout's binding too.
        val fragment = ProbeFragment()
        // show commits its fragment transaction later, so the looper must idle before
        // onViewCreated has run and the view exists.
        fragment.show(activity.supportFragmentManager, "probe")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, fragment.created)
        assertSame(fragment.binding.root, fragment.view)
    }
}
