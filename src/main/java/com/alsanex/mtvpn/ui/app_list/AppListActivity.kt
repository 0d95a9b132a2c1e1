/*
 * Lets the user choose which installed apps the per-app VPN setting covers, and whether those apps
 * are excluded or are the only ones included. Installed apps are loaded and sorted by label, then
 * shown in an adapter whose toggle callback updates both the displayed entries and the in-memory
 * set of package names. The exclude switch saves its mode at once, while the package set is saved
 * only on back navigation, followed by a toast asking the user to reconnect. The header back
 * button goes through the same back dispatcher, so it saves too.
 */
package com.alsanex.mtvpn.ui.app_list

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.alsanex.mtvpn.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ActivityAppListBinding
import unnamed.AppEntry
import unnamed.AppListAdapter
import unnamed.AppListViewModel
import unnamed.BaseActivity
import unnamed.FileSettingsStore
import unnamed.InstalledAppLoader
import unnamed.Strings

class AppListActivity : BaseActivity<ActivityAppListBinding, AppListViewModel>(R.layout.activity_app_list) {
    override val viewModel: AppListViewModel by viewModel()
    private val preferences = FileSettingsStore(this)
    /**
     * Chosen package names, seeded from the saved list in onCreated and written back only in the
     * back callback.
     */
    private lateinit var packages: MutableSet<String?>
    private lateinit var apps: MutableList<AppEntry>
    override fun onCreated(savedInstanceState: Bundle?) {
        applySwitchTints()
        packages = preferences.perAppList.toMutableSet()
        val appsLoader = InstalledAppLoader(this)
        val appEntries = appsLoader.loadApps(preferences).toMutableList()
            .also {
                // Sorted by visible label, loaded through the loader's package manager, so the
                // order follows the device language.
                it.sortBy { entry ->
                    entry.appInfo.loadLabel(appsLoader.packageManager).toString()
                }
            }
        apps = appEntries
        // The callback receives the toggled app's info and its new checked state.
        val adapter = AppListAdapter(appsLoader.packageManager, themeManager.currentTheme.primaryColor) { pack, b ->
            updateSelection(appEntries, this, pack, b)
        }
        adapter.submitList(appEntries)
        binding.appsRecycler.adapter = adapter
        binding.excludeSwitch.isChecked = preferences.isPerAppExclude
        // The text is picked from the saved mode so it matches the switch on entry.
        binding.modeText.text = getString(if (preferences.isPerAppExclude) Strings.all_apps_ex_selected else Strings.only_selected_apps)
        binding.excludeSwitch.setOnClickListener { onToggleAllClick(it) }
        binding.backButton.setOnClickListener { onSelectedAppsClick(it) }

        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    preferences.savePerAppList(packages)
                    Toast.makeText(
                        this@AppListActivity,
                        getString(Strings.reconnect_to_make_changes),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    // Disabling this callback before dispatching again lets the default back
                    // handling close the screen instead of re-entering this save.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        )
    }

    private fun applySwitchTints() {
        val themeColor = themeManager.currentTheme.primaryColor

        binding.headerIcon.setColorFilter(themeColor)

        val inactiveIndicator = ContextCompat.getColor(this, R.color.gray_light)
        val trackOff = ContextCompat.getColor(this, R.color.glass_stroke_strong)
        val disabledColor = ContextCompat.getColor(this, R.color.gray)

        // Order matters: the first matching state set wins, so checked beats disabled and the
        // empty set is the fallback for every other state.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf()
        )

        val thumbTint = android.content.res.ColorStateList(
            states,
            intArrayOf(themeColor, disabledColor, inactiveIndicator)
        )

        val trackTint = android.content.res.ColorStateList(
            states,
            intArrayOf(
                ColorUtils.setAlphaComponent(themeColor, 128),
                ColorUtils.setAlphaComponent(disabledColor, 77),
                trackOff
            )
        )

        binding.excludeSwitch.thumbTintList = thumbTint
        binding.excludeSwitch.trackTintList = trackTint
    }

    private fun updateSelection(
        appEntries: MutableList<AppEntry>,
        activity: AppListActivity,
        pack: ApplicationInfo?,
        b: Boolean
    ) {
        // Matches by ApplicationInfo equality and replaces only the first match with a new entry
        // carrying the checked flag.
        for (index in 0 until appEntries.size) {
            if (appEntries[index].appInfo == pack) {
                appEntries[index] = AppEntry(b, pack)
                break
            }
        }

        // Set semantics mean a repeated add or remove of the same name has no further effect.
        if (b) activity.packages.add(pack?.packageName.toString())
        else activity.packages.remove(pack?.packageName.toString())
    }

    private fun onToggleAllClick(it: View) {
        // Saved immediately, unlike the package set, which waits for back navigation.
        preferences.setPerAppExclude(binding.excludeSwitch.isChecked)
        if (binding.excludeSwitch.isChecked) binding.modeText.text = getString(Strings.all_apps_ex_selected)
        else binding.modeText.text = getString(Strings.only_selected_apps)
    }

    private fun onSelectedAppsClick(it: View) {
        // Same path as system back, so the selection is saved and the toast shown here too.
        onBackPressedDispatcher.onBackPressed()
    }
}
