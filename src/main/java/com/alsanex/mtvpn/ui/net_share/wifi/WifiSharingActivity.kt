/*
 * Lets the user set up and toggle Wi-Fi Direct sharing. An SSID, a passphrase and two proxy ports
 * are loaded from FileSettingsStore into the form. When the share card is tapped they are
 * validated and saved, then permissions and device requirements are checked before
 * WifiDirectService is told to start or stop. One Int in stateLiveData drives the screen: 0 idle,
 * 1 starting, 2 running, 3 stopping. Every change goes through onStateChanged, and the service
 * reports back through a broadcast receiver registered in onResume and removed in onPause. Below
 * Android 10 onCreated returns at once, so none of this is set up.
 */
package com.alsanex.mtvpn.ui.net_share.wifi

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.service.WifiDirectService
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ActivityWifiSharingBinding
import unnamed.BaseActivity
import unnamed.FileSettingsStore
import unnamed.LinkOpener
import unnamed.PermissionRequestFragment
import unnamed.RequirementItem
import unnamed.RequirementsDialog
import unnamed.ShareViewModel
import unnamed.SsidGenerator
import unnamed.VpnStatus

class WifiSharingActivity : BaseActivity<ActivityWifiSharingBinding, ShareViewModel>(R.layout.activity_wifi_sharing) {

  private val viewBinding get() = binding
  private val TAG = "WifiSharingActivity"
  override val viewModel: ShareViewModel by viewModel()
  private val settingsStore = FileSettingsStore(this)
  /**
   * Starts at 0, so the form begins idle and editable until the service reports a status.
   */
  private val stateLiveData = MutableLiveData(0)

  override fun onCreated(savedInstanceState: Bundle?) {
    // The receiver, the state observer and the form setup are all skipped before Android 10.
    // onResume and onPause check the same version, so they never touch the uninitialized lateinit
    // broadcastReceiver.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
      return

    intentFilter.addAction("com.alsanex.wifidirectproxy.action.SEND_STATUS")
    broadcastReceiver = object :
      BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        val status = intent?.getStringExtra("status")
        status?.let {
          Log.w(TAG, "onReceive: $it")
          // ready and failed both return the screen to idle (0), and running marks sharing as
          // active (2); other statuses are ignored. postValue hands the change to the observer
          // registered below on the main thread.
          when (it) {
            "ready" -> stateLiveData.postValue(0)
            "running" -> stateLiveData.postValue(2)
            "failed" -> stateLiveData.postValue(0)
          }
        }
      }
    }

    // With the activity as lifecycle owner, onStateChanged runs only while the activity is at
    // least started. It also runs once right away with the initial 0.
    stateLiveData.observe(this) { onStateChanged(it) }
    initViews()
  }

  private fun initViews() {
    val colorProfile = themeManager.loadProfile()
    window.statusBarColor = colorProfile.color
    viewBinding.headerIcon.setColorFilter(colorProfile.color)
    viewBinding.titleText.setTextColor(colorProfile.contrastColor)
    viewBinding.subtitleText.setTextColor(colorProfile.color)
    viewBinding.labelText.setTextColor(colorProfile.color)
    viewBinding.helpLink.setTextColor(colorProfile.color)
    // Example: an app name of "My App" becomes "MYAPP", giving the prefix "DIRECT-MYAPP-".
    val appName = getString(R.string.app_name).replace(" ", "").uppercase()
    ssidPrefix = "DIRECT-$appName-"
    viewBinding.ssidPrefixText.text = ssidPrefix
    val hotspot = settingsStore.getHotspot()
    // A saved SSID takes precedence; when none is stored, a generated one fills the field.
    viewBinding.ssidInput.setText(hotspot.first ?: SsidGenerator(this).generate())
    // The fallback password is random, of 12 characters, so it is not guessable and passes validate.
    viewBinding.passwordInput.setText(hotspot.second ?: SsidGenerator(this).passphrase())
    // Ports are shown as text, so validate and saveSettings parse them back from the fields.
    val proxyPorts = settingsStore.getProxyPorts()
    viewBinding.portA.setText(proxyPorts.first.toString())
    viewBinding.portB.setText(proxyPorts.second.toString())
    viewBinding.gatewayIp.setText("192.168.49.1")

    viewBinding.shareCard.setOnClickListener { this.onShareClicked(it) }
    viewBinding.helpLink.setOnClickListener { onHelpClicked(it) }
  }

  private fun onStateChanged(state: Int) {
    updateCardColor(state)
    updateStateUi(state)
    // The card is re-enabled for every state and then disabled again for 1 and 3. This stops a
    // second tap while the service is being started or stopped.
    viewBinding.shareCard.isEnabled = true
    when (state) {
      1 -> {
        // State 1 is reached only through updateSharingState. The service's answer comes back
        // through the receiver as 0 or 2.
        WifiDirectService.enableSharing(this)
        viewBinding.shareCard.isEnabled = false
      }

      3 -> {
        WifiDirectService.disableSharing(this)
        viewBinding.shareCard.isEnabled = false
      }
    }
  }

  private fun updateCardColor(state: Int) {
    when (state) {
      // Idle and transitional states fade the card to gray, and running fades it to the theme
      // color, each over 500 ms. Each fade starts from the card's current color. A state outside 0
      // to 3 leaves the color unchanged.
      0, 1, 3 -> {
        val grayColor = ContextCompat.getColor(this, R.color.gray_light)
        val colorAnim = ValueAnimator.ofObject(
          ArgbEvaluator(),
          viewBinding.shareCard.cardBackgroundColor.defaultColor, grayColor
        )
        colorAnim.duration = 500
        colorAnim.addUpdateListener {
          viewBinding.shareCard.setCardBackgroundColor(it.animatedValue as Int)
        }
        colorAnim.start()
      }

      2 -> {
        val colorProfile = themeManager.loadProfile()
        val colorAnim = ValueAnimator.ofObject(
          ArgbEvaluator(),
          viewBinding.shareCard.cardBackgroundColor.defaultColor, colorProfile.color
        )
        colorAnim.duration = 500
        colorAnim.addUpdateListener {
          viewBinding.shareCard.setCardBackgroundColor(it.animatedValue as Int)
        }
        colorAnim.start()
      }
    }
  }

  private fun onShareClicked(view: View) {
    // validate must pass before saveSettings, because saveSettings parses the ports with toInt,
    // which throws on empty or non-numeric text.
    val valid = validate()
    if (!valid)
      return

    saveSettings()
    requestPermissions()
  }

  private fun onHelpClicked(view: View) {
    // The help address carries the view model's current language code as the lang query parameter.
    LinkOpener("https://docs.example/guides/mt-vpn/wifi-sharing.html?lang=${viewModel.getLanguage().code}", this)
  }

  private fun saveSettings() {
    settingsStore.saveHotspot(
      Pair(
        viewBinding.ssidInput.text.toString(),
        viewBinding.passwordInput.text.toString()
      )
    )
    settingsStore.saveProxyPorts(
      Pair(
        viewBinding.portA.text.toString().toInt(),
        viewBinding.portB.text.toString().toInt()
      )
    )
  }

  private fun requestPermissions() {
    val permissions = mutableListOf<String>()

    // Below Android 13 only fine location is checked and requested. From Android 13 both nearby
    // Wi-Fi devices and fine location must be granted to skip the request, and the request also
    // asks for notification permission, which the check does not test.
    val hasPermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      ContextCompat.checkSelfPermission(
        applicationContext,
        Manifest.permission.ACCESS_FINE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED
    } else {
      ContextCompat.checkSelfPermission(
        applicationContext,
        Manifest.permission.NEARBY_WIFI_DEVICES
      ) == PackageManager.PERMISSION_GRANTED
          && ContextCompat.checkSelfPermission(
        applicationContext,
        Manifest.permission.ACCESS_FINE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED
    }

    if (hasPermissions) {
      showRequirements()
      return
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      permissions.add(Manifest.permission.NEARBY_WIFI_DEVICES)
      permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
      permissions.add(Manifest.permission.POST_NOTIFICATIONS)
    } else {
      permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    // The trailing lambda calls showRequirements, so flow continues from the fragment into the
    // same step used when permissions were already granted.
    val requestFragment = PermissionRequestFragment(
      getString(R.string.wifi_direct_permission_message),
      permissions
    ){
      showRequirements()
    }
    requestFragment.show(supportFragmentManager, "permission_request")
  }


  private fun showRequirements() {
    // Collect unmet requirements before sharing starts
    val requirements = mutableListOf<RequirementItem>()
    // Passing false only reads the Wi-Fi state, without opening settings.
    if (!ensureWifiEnabled(false))
      requirements.add(
        RequirementItem(getString(R.string.enable_wifi),
          { this.onEnableWifi() }, { this.checkWifiEnabled() })
      )
    // The hotspot requirement is added when the reflected state string equals "13". Its check,
    // isHotspotNotActive, passes once the state is anything else.
    if (getHotspotState() == "13")
      requirements.add(
        RequirementItem(getString(R.string.disable_hotspot),
          { this.openTetherSettings() },
          { this.isHotspotNotActive() })
      )

    // Each RequirementItem holds a label, an action that helps the user meet it, and a check. With
    // nothing unmet the dialog is skipped and the state advances at once.
    if (requirements.isNotEmpty())
      RequirementsDialog(requirements) { this.onRequirementsMet() }.show(
        supportFragmentManager,
        "wifi-sharing-requirements"
      )
    else
      updateSharingState()
  }

  private fun onRequirementsMet() {
    updateSharingState()
  }

  private fun updateSharingState() {
    // Acts as a toggle. Idle (0) or starting (1) posts 1 to start sharing, while running (2),
    // stopping (3) or any other value, null included, posts 3 to stop. Example: a tap while the
    // card shows shared (2) posts 3, and onStateChanged then calls disableSharing.
    when (stateLiveData.value) {
      0, 1 -> stateLiveData.postValue(1)
      3 -> stateLiveData.postValue(3)
      2 -> stateLiveData.postValue(3)
      else -> stateLiveData.postValue(3)
    }
  }

  private fun onEnableWifi() {
    ensureWifiEnabled()
  }

  private fun openTetherSettings() {
    // Opens the system tether settings screen by explicit component so the user can turn off the
    // hotspot. FLAG_ACTIVITY_NEW_TASK starts it in its own task.
    val intent = Intent(Intent.ACTION_MAIN, null)
    intent.addCategory(Intent.CATEGORY_LAUNCHER)
    intent.component = ComponentName(
      "com.android.settings",
      "com.android.settings.TetherSettings"
    )
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(intent)
  }

  private fun checkWifiEnabled(): Boolean {
    return ensureWifiEnabled(false)
  }

  private fun isHotspotNotActive(): Boolean {
    return getHotspotState() != "13"
  }

  /**
   * With callToEnable true, a disabled Wi-Fi opens the Wi-Fi settings screen instead of switching
   * Wi-Fi on. The return value is read right after, so it stays false until the user acts and the
   * check runs again.
   */
  private fun ensureWifiEnabled(callToEnable: Boolean = true): Boolean {
    val wifiManager =
      applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    if (callToEnable) {
      if (!wifiManager.isWifiEnabled) {
        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
      }
    }
    return wifiManager.isWifiEnabled
  }

  private fun getHotspotState(): String {
    val wifiManager =
      applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // getWifiApState is looked up by reflection on the WifiManager instance, and its result is
    // turned into a string. A null result becomes "14", which the comparisons with "13" treat as
    // not active.
    val method = wifiManager.javaClass.getMethod("getWifiApState")
    method.isAccessible = true
    return method.invoke(wifiManager)?.toString() ?: "14"
  }

  private fun validate(): Boolean {
    // Each failing check overwrites error, so only the last one is shown, in the order ports, then
    // password, then SSID. Example: ports 80 and 8080, a 5-character password and a blank SSID
    // show only the SSID message. A port passes from 1024 upward.
    var error = ""
    // Empty or non-numeric ports count as invalid
    if ((viewBinding.portB.text.toString().toIntOrNull() ?: 0) < 1024 || (viewBinding.portA.text.toString()
        .toIntOrNull() ?: 0) < 1024
    ) error = getString(R.string.invalid_ports)
    // The password needs at least MIN_PASSWORD_LENGTH (8) characters, and the SSID needs one
    // non-whitespace character.
    if (viewBinding.passwordInput.text.length < MIN_PASSWORD_LENGTH)
      error = getString(R.string.invalid_wifi_password)
    if (viewBinding.ssidInput.text.isBlank())
      error = getString(R.string.invalid_wifi_ssid)
    if (error.isNotBlank()) {
      Toast.makeText(this, error, Toast.LENGTH_LONG).show()
      return false
    }
    return true
  }

  /**
   * Besides locking the four inputs, the SSID prefix and gateway labels are greyed so the form
   * reads as locked.
   */
  private fun setInputsEnabled(enable: Boolean) {
    viewBinding.ssidInput.isEnabled = enable
    viewBinding.passwordInput.isEnabled = enable
    viewBinding.portB.isEnabled = enable
    viewBinding.portA.isEnabled = enable
    viewBinding.ssidPrefixText.setTextColor(
      ContextCompat.getColor(
        this,
        if (enable) R.color.textColor else R.color.gray_lighter
      )
    )
    viewBinding.gatewayIp.setTextColor(
      ContextCompat.getColor(
        this,
        if (enable) R.color.textColor else R.color.gray_lighter
      )
    )
  }

  private fun updateStateUi(state: Int) {
    // Inputs stay editable only in state 0; every higher state locks them.
    setInputsEnabled(state < 1)
    viewBinding.shareButtonText.text = when (state) {
      0 -> getString(R.string.share)
      1, 3 -> getString(R.string.please_wait)
      2 -> getString(R.string.shared)
      else -> getString(R.string.shared)
    }

    // For state 4 the VPN status is refreshed and, if the VPN is not active, a short toast asks
    // the user to enable it first.
    if (state == 4) {
      VpnStatus.refresh(this)
      if (!VpnStatus.isActive(this))
        Toast.makeText(this, getString(R.string.enable_vpn_first), Toast.LENGTH_SHORT).show()
    }
  }

  override fun onResume() {
    // Below Android 10 onCreated set up no receiver, so none is registered or unregistered.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
      return super.onResume()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      // From Android 13 the registration passes an export flag, and RECEIVER_EXPORTED lets
      // broadcasts from other packages reach it. Registration comes before requestStatus so the
      // service's reply finds a registered receiver.
      registerReceiver(broadcastReceiver, intentFilter, RECEIVER_EXPORTED)
    else
      registerReceiver(broadcastReceiver, intentFilter)
    WifiDirectService.requestStatus(this)
    super.onResume()
  }

  override fun onPause() {
    // Mirrors onResume, which registers on each resume, so unregistering on each pause keeps the
    // pair balanced. Unregistering a receiver that is not registered throws
    // IllegalArgumentException.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      unregisterReceiver(broadcastReceiver)
    super.onPause()
  }

  companion object {
    const val MIN_PASSWORD_LENGTH = 8
  }

  /**
   * Assigned in initViews, which runs only from Android 10.
   */
  private lateinit var ssidPrefix: String
  /**
   * Gets its single status action in onCreated, before onResume registers the receiver with it.
   */
  private val intentFilter = IntentFilter()
  private lateinit var broadcastReceiver: BroadcastReceiver
}
