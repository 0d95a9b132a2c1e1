/*
 * Robolectric tests of the start flow. Each test gets its own Phone, whose start reroutes the
 * app's HTTP client to the GatewayStub and whose stop ends the stub and Koin. Tests first set what
 * Preferences and the gateway hold, such as first launch, permission screen shown, stored code or
 * version code. They then launch the launcher intent or build an activity directly. The Phone
 * follows each activity the app starts while running the main looper against real time, so
 * assertions cover the order of screens, the requests the gateway recorded and what the screens
 * show.
 */
package com.alsanex.mtvpn.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.ui.devices.DevicesActivity
import com.alsanex.mtvpn.ui.home.HomeActivity
import com.alsanex.mtvpn.ui.permission.PermissionActivity
import com.alsanex.mtvpn.ui.premium.PremiumActivity
import com.alsanex.mtvpn.ui.select_lang.SelectLangActivity
import com.alsanex.mtvpn.ui.splash.SplashActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import start.Phone
import unnamed.AppStateHolder
import unnamed.NetworkRepository
import unnamed.Preferences
import unnamed.Strings

/** The start and the permission screen, launched as a phone does against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartScreensTest {

    /**
     * JUnit makes a new test instance per test method, so every test gets a fresh Phone and
     * GatewayStub.
     */
    private val phone = Phone()
    private val app get() = phone.app

    @Before
    fun setUp() {
        // start also makes VpnService.prepare return null, so VPN consent counts as given unless a
        // test sets a prepare result itself.
        phone.start()
    }

    @After
    fun tearDown() = phone.stop()

    /**
     * Follows the launcher intent screen by screen, stopping at once on reaching [until] and
     * otherwise waiting up to 15 s for each next activity; it returns the activity classes in
     * order, for example SplashActivity then SelectLangActivity on a first launch.
     */
    private fun route(until: Class<*>) = phone.launch(quietMs = 15_000, until = until).map { it.activity.javaClass }

    @Test
    fun firstLaunchPicksTheLanguageThenTheStoredCodeDecidesBetweenPremiumAndHome() {
        assertEquals(listOf(SplashActivity::class.java, SelectLangActivity::class.java), route(SelectLangActivity::class.java))
        // Reaching the language screen has already cleared the first-launch flag, so the second
        // route skips that screen.
        assertFalse(Preferences(app).isFirstLaunch)

        // No code: freemium is not signed in, so after the one-time permission screen comes Premium.
        assertEquals(listOf(SplashActivity::class.java, PermissionActivity::class.java, PremiumActivity::class.java), route(PremiumActivity::class.java))

        // Stores the code, sets ANDROID_ID to the account's first listed device and saves the
        // first server, so the app finds a signed-in phone that the account lists.
        phone.signedInBefore("PREMIUM-1")
        assertEquals(listOf(SplashActivity::class.java, HomeActivity::class.java), route(HomeActivity::class.java))
    }

    @Test
    fun aStoredCodeWhoseAccountDoesNotListThisPhoneEndsOnDevicesAlone() {
        // Language and permission screens are marked done and a code is stored, but unlike
        // signedInBefore no ANDROID_ID is set to a device of the account.
        Preferences(app).isFirstLaunch = false
        Preferences(app).setPermissionScreenShown(true)
        Preferences(app).userCode = "FULL-1"
        // The splash stays up, as it may on a phone while the next screen comes.
        Robolectric.buildActivity(SplashActivity::class.java, phone.launcherIntent()).setup()
        // The splash is built directly rather than through route, so it is never paused or
        // destroyed; the next started intent must name DevicesActivity.
        assertEquals(DevicesActivity::class.java.name, phone.awaitNextActivity(15_000)?.component?.className)
        // Waits for the gateway to record a "messages" request; the next line then requires that
        // nothing else starts for 2 s, so Devices stays the last screen.
        assertTrue(phone.await { "messages" in phone.gateway.requests })
        assertNull(phone.awaitNextActivity(2_000))
    }

    @Test
    fun aNewerVersionAtTheGatewayShowsTheUpdateBannerAndHoldsTheStart() {
        Preferences(app).isFirstLaunch = false
        Preferences(app).setPermissionScreenShown(true)
        // With this version code at the gateway, the splash shows its update banner instead of
        // moving on.
        phone.gateway.versionCode = 42610026
        val splash = Robolectric.buildActivity(SplashActivity::class.java, phone.launcherIntent()).setup().get()
        val binding = splash.binding

        // The banner only counts once the "user" request has also reached the gateway.
        assertTrue(phone.await { binding.updateContainer.visibility == View.VISIBLE && "user" in phone.gateway.requests })
        assertEquals("Faster connects and a new servers list.", binding.txtChangeLog.text.toString())
        // No activity starts within 1.5 s, so the start is held at the banner.
        assertNull(phone.awaitNextActivity(1_500))

        binding.btnUpdate.performClick()
        // nextStartedActivity pops the download intent that the button started.
        val download = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("${phone.gateway.baseUrl}/updates/mtvpn-universal.apk", download.dataString)
    }

    @Test
    fun withEverythingStoredTheStartGoesStraightHomeWhoseRefreshOffersTheUpdate() {
        phone.signedInBefore("PREMIUM-1")
        Preferences(app).isFirstLaunch = false
        Preferences(app).setPermissionScreenShown(true)
        // A first launch reaches Home under the current version; only afterwards is the version
        // code raised, so the update appears on the refresh and not on the start.
        route(HomeActivity::class.java)
        phone.gateway.versionCode = 42610026

        // Without until, launch follows Home while it starts activities and stops after 10 s with
        // none; the last screen is the refreshed Home.
        val home = phone.launch(quietMs = 10_000).last()
        assertEquals(HomeActivity::class.java, home.activity.javaClass)
        assertTrue(home.activity.intent.getBooleanExtra("background_refresh", false))
        // The last text line is the dialog that news() found, with its texts joined by " | ".
        assertEquals("(dialog) Update available | Faster connects and a new servers list. | Close | Download", home.texts.last())
    }

    @Test
    fun thePermissionScreenStepsThroughVpnConsentAndNotificationsThenGoesHome() {
        val consent = Intent("com.android.vpndialogs.CONSENT")
        // A non-null prepare result means consent is still needed, so the screen must start this
        // intent.
        ShadowVpnService.setPrepareResult(consent)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notifications are off, so the notifications step is not skipped.
        notifications.setNotificationsEnabled(false)
        val state = get<AppStateHolder>(AppStateHolder::class.java)
        val repository = get<NetworkRepository>(NetworkRepository::class.java)
        // Fills the shared user and server state through the rerouted client before the screen
        // opens.
        runBlocking {
            state.user.value = repository.fetchUser(phone.dest, "PREMIUM-1", Device("Pixel 7", "uid-pixel-7", null))
            state.servers.value = repository.fetchServers(phone.dest, "PREMIUM-1")
        }

        val controller = Robolectric.buildActivity(PermissionActivity::class.java).setup()
        val activity = controller.get()
        val hint = { activity.binding.hintText.text.toString() }
        assertEquals(app.getString(Strings.vpn_permission_hint), hint())
        // The first resume only arms the button.
        activity.binding.nextButton.isEnabled = false
        // The button is disabled by hand and then awaited, so it must come back enabled through
        // the screen's own code.
        assertTrue(phone.await { activity.binding.nextButton.isEnabled })

        // VPN consent: the system dialog, answered OK.
        activity.binding.nextButton.performClick()
        // The button stays disabled while the consent dialog is up.
        assertFalse(activity.binding.nextButton.isEnabled)
        assertEquals(consent, shadowOf(app).nextStartedActivity)
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        // Consent is now given; the pause and resume make the screen check again and move on to
        // the notifications hint.
        ShadowVpnService.setPrepareResult(null)
        controller.pause().resume()
        assertTrue(phone.await { hint() == app.getString(Strings.push_notifications_hint) })

        // Notifications: the permission request, then allowed.
        phone.await(1_500) { false }
        activity.binding.nextButton.performClick()
        // Robolectric records a permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).nextStartedActivity.action)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        notifications.setNotificationsEnabled(true)
        // With notifications now enabled, the resume moves on: the screen starts Home and finishes
        // itself.
        controller.pause().resume()

        assertEquals(HomeActivity::class.java.name, phone.awaitNextActivity(5_000)?.component?.className)
        assertTrue(activity.isFinishing)
    }
}
