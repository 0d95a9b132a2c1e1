/*
 * Drives the drawer's activities under Robolectric with the app's own Application, stopping Koin
 * after each test. The language test picks a row, confirms the dialog, and checks both the
 * relaunched SplashActivity and French resources. The about test checks the texts and the browser
 * intent. The per-app test installs three packages, switches to include mode, picks two apps and
 * reads the result back through FileSettingsStore and InstalledAppLoader. The row helper forces a
 * layout so RecyclerView view holders exist before they are clicked.
 */
package com.alsanex.mtvpn.ui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alsanex.mtvpn.ui.about.AboutActivity
import com.alsanex.mtvpn.ui.app_list.AppListActivity
import com.alsanex.mtvpn.ui.select_lang.SelectLangActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AppListAdapter
import unnamed.FileSettingsStore
import unnamed.InstalledAppLoader
import unnamed.Preferences
import unnamed.Strings

/** The drawer's screens: language, about and the per-app list, through the app's own Application. */
@RunWith(RobolectricTestRunner::class)
class DrawerScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopApp() = stopKoin()

    /** Lays the list out so its rows exist, and returns the row at [position]. */
    private fun RecyclerView.row(position: Int): View {
        // Without a measure and layout pass no view holders are bound and
        // findViewHolderForAdapterPosition returns null. The 1080×4000 size leaves room for the
        // rows these tests click.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun choosingALanguageStoresItAndRestartsTheAppOnceTheDialogCloses() {
        val activity = Robolectric.buildActivity(SelectLangActivity::class.java).setup().get()
        val list = activity.binding.languageList
        // Nine languages are offered.
        assertEquals(9, list.adapter!!.itemCount)

        list.row(6).performClick() // Français
        // The choice is stored on the click itself, before the dialog is answered.
        assertEquals("fr", Preferences(app).getLanguage())

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Only confirming the dialog starts the restart.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var next: Intent? = null
        // Polls up to 40 times at 50 ms (2 s) for the started activity, skipping ahead while none
        // has been started.
        for (i in 0 until 40) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(activity).nextStartedActivity ?: continue
            break
        }
        // The launcher activity in a fresh task, and the screens come up in French.
        assertEquals("com.alsanex.mtvpn.ui.splash.SplashActivity", next!!.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK must be set on the relaunch intent.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
        // A newly built activity picks up the stored language in its resources.
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("fr", about.resources.configuration.locales[0].language)
    }

    @Test
    fun aboutShowsItsTextAndOpensThePolicyInTheBrowser() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("MT VPN", activity.binding.appNameText.text.toString())
        // about_passage is formatted with the app name.
        assertEquals(activity.getString(Strings.about_passage, "MT VPN"), activity.binding.aboutText.text.toString())

        // A click on the policy link starts an ACTION_VIEW intent for the policy address.
        activity.binding.policyLink.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://policies.example/mt-vpn/index.html", intent.dataString)
    }

    @Test
    fun perAppListStoresTheModeAndTheSelectedAppsForTheVpn() {
        // nonLocalizedLabel gives each package the label that loadLabel returns.
        val apps = mapOf("org.example.mail" to "Mail", "org.example.chat" to "Chat", "org.example.maps" to "Maps")
        apps.forEach { (name, label) ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            })
        }
        val activity = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
        val adapter = activity.binding.appsRecycler.adapter as AppListAdapter
        val labels = adapter.currentList.map { it.appInfo.loadLabel(app.packageManager).toString() }
        assertTrue(labels.containsAll(apps.values))
        // The adapter lists apps sorted by label.
        assertEquals(labels.sorted(), labels)

        // Include mode: only the picked apps go through the VPN.
        activity.binding.excludeSwitch.performClick()
        assertEquals(activity.getString(Strings.only_selected_apps), activity.binding.modeText.text.toString())
        listOf("org.example.mail", "org.example.chat").forEach { name ->
            activity.binding.appsRecycler.row(adapter.currentList.indexOfFirst { it.appInfo.packageName == name }).performClick()
        }
        // Back stores the choice, shows the reconnect toast and finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(activity.getString(Strings.reconnect_to_make_changes), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)

        // What VpnController.disallowApps reads: the mode, the list, and the installed apps marked from it.
        val store = FileSettingsStore(app)
        // false means include mode: only the listed apps use the VPN.
        assertEquals(false, store.isPerAppExclude)
        assertEquals(setOf("org.example.mail", "org.example.chat"), store.perAppList)
        // The loader marks installed apps as selected from the stored list.
        val picked = InstalledAppLoader(app).load(store, true).filter { it.selected }.map { it.appInfo.packageName }
        assertEquals(setOf("org.example.mail", "org.example.chat"), picked.toSet())
    }
}
