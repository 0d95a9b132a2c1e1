/*
 * Shows the about screen with a logo found by resource name, the app name, an about passage
 * formatted with that name, and a policy link. The link is underlined and tinted with the current
 * theme colour, and clicking it opens a fixed policy page.
 */
package com.alsanex.mtvpn.ui.about

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import com.alsanex.mtvpn.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AboutViewModel
import unnamed.ActivityAboutBinding
import unnamed.BaseActivity
import unnamed.Flags
import unnamed.LinkOpener
import unnamed.Strings

class AboutActivity : BaseActivity<ActivityAboutBinding, AboutViewModel>(R.layout.activity_about) {
    override val viewModel by viewModel<AboutViewModel>()
    override fun onCreated(savedInstanceState: Bundle?) {
        val themeColor = themeManager.currentTheme.primaryColor
        // getIdentifier returns 0 when no drawable named ic_logo exists in this package.
        val drawableId = resources.getIdentifier("ic_logo", "drawable", packageName)
        binding.logoImage.setImageResource(drawableId)
        if (Flags.tintLogo)
            // Only when the flag is set; otherwise the logo keeps its own colours.
            binding.logoImage.setColorFilter(themeColor)
        binding.appNameText.text = "MT VPN"
        binding.aboutText.text = getString(Strings.about_passage, "MT VPN")
        binding.policyLink.setTextColor(themeColor)
        // OR keeps the existing paint flags and adds underline.
        binding.policyLink.paintFlags = binding.policyLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        binding.policyLink.setOnClickListener { onPolicyClick(it) }
    }

    private fun onPolicyClick(it: View) {
        // Constructing LinkOpener is the whole action; the instance is not kept.
        LinkOpener("https://policies.example/mt-vpn/index.html", this)
    }
}
