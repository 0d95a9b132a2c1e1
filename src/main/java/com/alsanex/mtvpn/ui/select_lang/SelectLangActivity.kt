/*
 * Shows a fixed list of nine languages, marks the one whose tag equals the stored language
 * preference, and lets the user pick another. A pick stores the new tag through the view model's
 * preferences first, then shows a restart dialog. Dismissing that dialog in any way, including the
 * OK button, starts a delayed app restart. The stored value is therefore always written before the
 * restart is scheduled.
 */
package com.alsanex.mtvpn.ui.select_lang

import android.content.DialogInterface
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.alsanex.mtvpn.R
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

import com.alsanex.mtvpn.models.Country

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.ActivitySelectLangBinding
import unnamed.AppEntry
import unnamed.AppViewModel
import unnamed.BaseActivity
import unnamed.CountryAdapter
import unnamed.Strings
import unnamed.ZipUtils
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SelectLangActivity : BaseActivity<ActivitySelectLangBinding, AppViewModel>(R.layout.activity_select_lang) {

    /**
     * The view model is resolved through Koin only on the first read of viewModel, so it is not
     * looked up during construction.
     */
    private val languageViewModel = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getViewModel<AppViewModel>()
    }

    override val viewModel: AppViewModel
        get() = languageViewModel.value

    override fun onCreated(savedInstanceState: Bundle?) {
        // One theme color is reused for the status bar, the header icon tint and the adapter, so
        // all three stay matched.
        val theme = themeManager.getCurrentTheme().getPrimaryColor()
        this@SelectLangActivity.getWindow().statusBarColor = theme
        binding.headerIcon.setColorFilter(theme)
        // The flag passed to each AppEntry is true only where the stored value equals that entry's
        // tag. A stored value matching none of the nine tags leaves every flag false.
        val selectedLang = viewModel.getPreferences().getLanguage()
        // The list order is the display order. The tags compared here must agree with the tags
        // onCountrySelected derives from the country code, or the newly saved language will not
        // show as selected.
        val items = listOf(
            AppEntry(Country("English", "English", "GB"), selectedLang == "en"),
            AppEntry(Country("Deutsch", "Deutsch", "DE"), selectedLang == "de"),
            AppEntry(Country("فارسی", "فارسی", "IR"), selectedLang == "fa"),
            AppEntry(Country("中文", "Chinese", "CN"), selectedLang == "zh"),
            AppEntry(Country("हिन्दी", "Hindi", "IN"), selectedLang == "hi"),
            AppEntry(Country("Español", "Spanish", "ES"), selectedLang == "es"),
            AppEntry(Country("Français", "French", "FR"), selectedLang == "fr"),
            AppEntry(Country("العربية", "Arabic", "SA"), selectedLang == "ar"),
            AppEntry(Country("Русский", "Russian", "RU"), selectedLang == "ru")
        )

        val rm: RequestManager = Glide.with(this@SelectLangActivity)
        // Item clicks go to onCountrySelected with this activity, which saves the choice and opens
        // the dialog.
        val adapter = CountryAdapter(rm, theme, { country -> onCountrySelected(this@SelectLangActivity, country) })
        adapter.submitList(items)
        binding.languageList.setAdapter(adapter)
        // Going through the dispatcher gives the back button the same handling as system back.
        binding.backButton.setOnClickListener { onBackClick(this@SelectLangActivity, it) }
    }

    companion object {
        private fun onBackClick(activity: SelectLangActivity, view: View) {
            activity.onBackPressedDispatcher.onBackPressed()
        }

        private fun onCountrySelected(activity: SelectLangActivity, country: Country?) {
            // A null country does nothing: nothing is saved and no dialog is shown.
            country?.let {
                // Any code not listed here, including "GB", is stored as "en". Keep these codes
                // and tags in step with the list in onCreated.
                activity.viewModel.getPreferences().setLanguage(
                    when (country.code) {
                        "RU" -> "ru"
                        "FR" -> "fr"
                        "SA" -> "ar"
                        "IR" -> "fa"
                        "DE" -> "de"
                        "CN" -> "zh"
                        "IN" -> "hi"
                        "ES" -> "es"
                        else -> "en"
                    }
                )
                // The dismiss listener runs on every dismissal, whether by OK, back or a touch
                // outside. So any way of closing the dialog triggers restartApp.
                AlertDialog.Builder(activity)
                    .setTitle(activity.getString(Strings.restart_required))
                    .setMessage(activity.getString(Strings.restart_required_hint))
                    .setOnDismissListener { dialog -> restartApp(activity, dialog) }
                    .setPositiveButton(activity.getString(Strings.ok)) { dialog, which -> dismissDialog(dialog, which) }
                    .show()
            }
        }

        private fun restartApp(activity: SelectLangActivity, dialog: DialogInterface) {
            // This scope has its own job and is not tied to the activity's lifecycle. The delayed
            // restart still runs if the activity finishes first.
            CoroutineScope(Dispatchers.IO).launch {
                // The new language is already saved before this wait. After 500 ms the restart
                // runs on the main thread.
                delay(500.milliseconds)
                withContext(Dispatchers.Main) {
                    ZipUtils.restart(activity)
                }
            }
        }

        /**
         * The button index is ignored. Dismissing here fires the dismiss listener, which performs
         * the restart.
         */
        private fun dismissDialog(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
