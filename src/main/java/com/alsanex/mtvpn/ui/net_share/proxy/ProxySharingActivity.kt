/*
 * Shows this device's local addresses and the HTTP and SOCKS5 port fields for proxy sharing, and
 * starts or stops NetShareService when the card root is tapped. Ports are read from
 * FileSettingsStore on creation and written back just before each start request. The screen learns
 * the service state from "started" and "stopped" broadcasts, received only between onResume and
 * onPause, and from ZipUtils.isServiceRunning on each resume. updateControls turns either source
 * into field enablement and toggle text, and it is the only place that re-enables controls after a
 * start request disables them.
 */
package com.alsanex.mtvpn.ui.net_share.proxy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.alsanex.mtvpn.service.NetShareService
import java.net.NetworkInterface
import java.net.SocketException
import org.koin.android.ext.android.getKoin
import unnamed.ActivityNetShareBinding
import unnamed.BaseActivity
import unnamed.FileSettingsStore
import unnamed.LinkOpener
import unnamed.Preferences
import unnamed.R
import unnamed.VpnStatus
import unnamed.ZipUtils

class ProxySharingActivity : BaseActivity<ActivityNetShareBinding, ViewModel>(R.layout.activity_net_share){
    /**
     * Resolved from Koin on first access under a lock, so every later call in this screen reuses
     * the same instance.
     */
    override val settings: Preferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get(Preferences::class, null, null)
    }
    private val logTag = "NetShareActivity2"
    /**
     * Created in the first onResume and then reused; it is registered in each onResume and
     * unregistered in each onPause.
     */
    private var stateReceiver: BroadcastReceiver? = null
    override fun onCreated(savedInstanceState: Bundle?) {
        applyThemeColors()
        // The pair holds the HTTP port first and the SOCKS5 port second, the same order
        // setProxyPorts receives in toggleService.
        val defaultProxyConfig = FileSettingsStore(this@ProxySharingActivity)
            .getProxyPorts()
        with(binding) {
            // The address list is computed once at creation and is not rebuilt while the screen
            // stays open.
            localAddresses.text = getLocalAddresses().joinToString("\n")
            // The whole card root acts as the share toggle, so disabling it blocks repeated start
            // requests.
            root.setOnClickListener {
                this@ProxySharingActivity.toggleService()
            }
            httpInput.text = defaultProxyConfig.first.toString()
            socks5Input.text = defaultProxyConfig.second.toString()
            guideButton.setOnClickListener {
                LinkOpener(
                    "https://docs.example/guides/mt-vpn/sharing.html?lang=${settings.getLanguage()}",
                    this@ProxySharingActivity
                )

            }
        }
    }

    private fun applyThemeColors() {
        val primaryColor = themeManager.colors().primary()
        val onPrimaryColor = themeManager.colors().onPrimary()
        window.statusBarColor = primaryColor
        val background = binding.header.background
        (background as GradientDrawable).setColor(primaryColor)
        binding.title.setTextColor(onPrimaryColor)
        binding.root.setCardBackgroundColor(primaryColor)
        binding.serviceToggleText.setTextColor(onPrimaryColor)
        binding.guideButton.setTextColor(primaryColor)
    }

    fun getAllowedInterfaceNames(): List<String> {
        // The setting is a comma-separated list of interface name fragments, so "wlan,rndis" gives
        // ["wlan", "rndis"], and an empty setting gives a list holding one empty string.
        return settings.sharedInterfaces().split(",")
    }

    fun getLocalAddresses(): List<String> {
        val addressList = mutableListOf<String>()
        val allowedInterfaceNames = getAllowedInterfaceNames()


        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {

                val networkInterface = interfaces.nextElement()
                val addresses = networkInterface.inetAddresses

                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()

                    val hostAddress = address.hostAddress.orEmpty()
                    val isAllowedName = hostAddress.contains("192.168") || allowedInterfaceNames
                        .any { networkInterface.displayName.contains(it) && address.hostAddress?.contains(":") == false }

                    if (!isAllowedName) {
                        continue
                    }
                    val currentAddress = address.hostAddress
                    if (currentAddress != null) {
                        // Addresses in the 192.168 range are listed first
                        if (currentAddress.contains("192.168")) {
                            // Each insert at index 0 puts the newest 192.168 address first, so
                            // these appear in reverse discovery order ahead of all others.
                            addressList.add(0, currentAddress)
                        } else {
                            addressList.add(currentAddress)
                        }
                    }
                }
            }
        } catch (e: SocketException) {
            // An enumeration failure ends the scan, but any addresses already collected are still
            // returned.
            e.printStackTrace()
        }
        return addressList
    }

    private var serviceIntent: Intent? = null

    fun toggleService() {
        if (!ZipUtils.isServiceRunning(this, NetShareService::class.java)) {
            // Controls stay locked until a broadcast or the next resume calls updateControls.
            binding.root.isEnabled = false
            binding.httpInput.isEnabled = false
            binding.socks5Input.isEnabled = false
            FileSettingsStore(this)
                .setProxyPorts(
                    Pair(
                        binding.httpInput.text.toString().toInt(),
                        binding.socks5Input.text.toString().toInt()
                    )
                )
            serviceIntent =
                NetShareService.createIntent(this, true)
            startService(serviceIntent)
        } else {
            // Stopping reuses startService, with an intent created with false instead of true.
            serviceIntent = NetShareService.createIntent(this, false)
            startService(serviceIntent)
        }
    }


    /**
     * With true the toggle reads shared and the ports are locked; with false the ports are
     * editable and the toggle reads share. The toggle is re-enabled in both cases.
     */
    fun updateControls(started: Boolean) {
        if (started) {
            binding.root.isEnabled = true
            binding.httpInput.isEnabled = false
            binding.socks5Input.isEnabled = false
            binding.serviceToggleText.text =  getString(R.string.shared)


            // The status is refreshed before isActive is checked, so the warning is based on
            // current state.
            VpnStatus.refresh(this)
            if (!VpnStatus.isActive(this)) {
                Toast.makeText(this, getString(R.string.enable_vpn_first), Toast.LENGTH_SHORT)
                    .show()
            }
        } else {
            binding.root.isEnabled = true
            binding.httpInput.isEnabled = true
            binding.socks5Input.isEnabled = true

            binding.serviceToggleText.text = getString(R.string.share)

        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        unregisterReceiver(stateReceiver)
        super.onPause()
    }

    override fun onResume() {
        if (stateReceiver == null) {
            stateReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    if (intent == null) return
                    val actionName = intent.action ?: return
                    if (actionName == "started") {
                        Toast.makeText(
                            this@ProxySharingActivity,
                            getString(R.string.service_started_working_util_vpn_connected),
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                    // Any action other than "started" that passes the filter, which here is only
                    // "stopped", is treated as not running.
                    updateControls(actionName == "started")
                }
            }
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction("started")
        intentFilter.addAction("stopped")
        // From Android 13, registering for non-system broadcasts requires an explicit export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                stateReceiver,
                intentFilter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            registerReceiver(stateReceiver, intentFilter)
        }

        // Syncs the controls with the actual service state, covering any broadcasts missed while
        // the receiver was unregistered.
        updateControls(ZipUtils.isServiceRunning(this, NetShareService::class.java))
        super.onResume()
    }
}
