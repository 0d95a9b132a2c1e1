/*
 * Shows the signed-in user's registered devices, lets the user terminate one, and registers the
 * current device when a slot is free. The user LiveData in appState drives the screen: each new
 * value is copied into the local device list, refreshTrigger is flipped to resubmit that list, and
 * updateSpaceAlert decides whether to offer registration or confirm it. Network calls run on IO
 * coroutines and switch back to Main before touching flags or state. When opened with the restart
 * flag and a device has changed, leaving refreshes the controller and relaunches Home instead of
 * just finishing.
 */
package com.alsanex.mtvpn.ui.devices

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.User
import com.alsanex.mtvpn.ui.home.HomeActivity
import com.alsanex.mtvpn.ui.server_list.ServerListActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import unnamed.ActivityDevicesBinding
import unnamed.AppController
import unnamed.BaseActivity
import unnamed.DeviceInfoProvider
import unnamed.DevicesAdapter
import unnamed.FileSettingsStore
import unnamed.R

class DevicesActivity : BaseActivity<ActivityDevicesBinding, AppController>(R.layout.activity_devices) {
    companion object {
        private const val extraRestartRequired = "restart-required"

        /**
         * The flag is read in onCreated. Only when it is true does leaving after a device change
         * relaunch Home rather than simply finish.
         */
        fun newIntent(context: Context, restartRequired: Boolean): Intent {
            val i = Intent(context, DevicesActivity::class.java)
            i.putExtra(extraRestartRequired, restartRequired)
            return i
        }
    }

    private var adapter: DevicesAdapter? = null
    private val devices: MutableList<Device> = mutableListOf()

    // Flipped on every change so that the list observer always fires
    private val refreshTrigger = MutableLiveData(false)

    private val deviceInfo: DeviceInfoProvider by lazy { DeviceInfoProvider(this) }
    override val controller: AppController by inject()

    private var restartRequired = false
    private var spaceAlertShown = false
    /**
     * Set while the current device is missing from the latest user. A later update that contains
     * it then shows the added dialog.
     */
    private var spaceAlertPending = false
    private var addedAlertShown = false
    private var addingDevice = false
    private var deviceChanged = false
    /**
     * Set once the space alert has been offered or handled, so later updates don't offer it again.
     * A termination or a failed registration clears it.
     */
    private var limitReached = false

    override fun onCreated(savedInstanceState: Bundle?) {
        restartRequired = intent.getBooleanExtra(extraRestartRequired, false)

        binding.navigateUp.setOnClickListener(this::onNavigateUpClick)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Without a restart and a change, the callback disables itself before
                // re-dispatching, so the default back handling runs instead of this callback
                // again.
                if (restartRequired && deviceChanged) {
                    restartOrFinish()
                } else {
                    this.isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        adapter = DevicesAdapter { device ->
            showTerminateDialog(device)
        }

        binding.devicesList.adapter = adapter
        refreshTrigger.observe(this, ::refreshDevices)

        // With no user in memory, the controller load is tried first and the stored profile is the
        // fallback. The observer registered below receives whatever value this produces.
        if (appState.user.value == null) {
            controller.load(appState)
            if (appState.user.value == null) {
                FileSettingsStore(this).getProfile()?.let {
                    appState.user.value = it
                }
            }
        }

        appState.user.observe(this, ::updateUser)
    }

    fun addDevice() {
        // Guards against a second registration while one is still in flight.
        if (addingDevice) {
            return
        }
        val user = appState.user.value
        val code = user?.code ?: return
        addingDevice = true
        CoroutineScope(Dispatchers.IO).launch {
            val newUser = controller.networkRepository.registerDevice(
                appState.gateway.value?.dest ?: "",
                code,
                Device(deviceInfo.getDeviceName(), deviceInfo.getDeviceUid(), null)
            )
            withContext(Dispatchers.Main) {
                addingDevice = false
                // Registration only counts as done if the returned user lists this device's uid.
                // Clearing spaceAlertPending before setting the user means the observer's
                // updateSpaceAlert pass returns early, so the added dialog is shown once, here.
                if (newUser != null && containsDevice(newUser)) {
                    deviceChanged = true
                    spaceAlertPending = false
                    appState.user.value = newUser
                    showDeviceAddedDialog()
                } else {
                    // Clearing this lets the next user update offer the space alert again.
                    limitReached = false
                    Toast.makeText(
                        this@DevicesActivity,
                        getString(R.string.device_add_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun canAddDevice(user: User): Boolean {
        if (user.isUnlimitedConnections()) {
            return true
        }
        val max = user.maxConnections
        // A null maximum means no room. For example, a maximum of 3 with 2 devices in the local
        // list allows an add. The count uses the local list, which already excludes locally
        // terminated devices.
        return max != null && devices.size < max
    }

    private fun containsDevice(user: User): Boolean {
        val nativeUid = deviceInfo.getDeviceUid()
        // Blank uids never match, so an entry without a uid does not count as this device.
        return user.devices?.any { !it.uid.isNullOrBlank() && it.uid == nativeUid } == true
    }

    private fun restartOrFinish() {
        if (!restartRequired || !deviceChanged) {
            finish()
            return
        }
        // Stops a second tap on navigate-up from starting another refresh.
        binding.navigateUp.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            controller.refresh(appState)
            withContext(Dispatchers.Main) {
                // If the controller is still refreshing, Home is reached through the server list.
                openHome(controller.getIsRefreshing())
            }
        }
    }

    fun updateSpaceAlert(user: User) {
        // Does nothing while a dialog is open or a registration is running.
        if (spaceAlertShown || addedAlertShown || addingDevice) {
            return
        }
        if (containsDevice(user)) {
            // The device is present. The added dialog appears only if a registration was pending
            // and the alert had not already been handled.
            if (!spaceAlertPending || limitReached) {
                spaceAlertPending = false
                return
            }
            spaceAlertPending = false
            limitReached = true
            showDeviceAddedDialog()
            return
        }
        // Absent device: mark it pending, then offer the alert once if there is room. For example,
        // with a maximum of 2, 1 device, and limitReached false, the alert shows and its OK button
        // calls addDevice.
        spaceAlertPending = true
        if (!canAddDevice(user) || limitReached) {
            return
        }
        limitReached = true
        spaceAlertShown = true
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.device_space_available))
            .setCancelable(false).setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
                spaceAlertShown = false
                addDevice()
            }
            .show()
    }

    private fun openHome(pickServer: Boolean) {
        val homeIntent = Intent(this, HomeActivity::class.java)
        // Both intents clear the task, so the started screen becomes the root of a new task.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        if (pickServer || appState.server.value == null) {
            val serverIntent = Intent(this, ServerListActivity::class.java)
            serverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            serverIntent.putExtra("disable_back", true)
            // Home is handed to the server list as an extra instead of being started here.
            serverIntent.putExtra("destination_intent", homeIntent)
            startActivity(serverIntent)
        } else {
            startActivity(homeIntent)
        }
        finish()
    }

    private fun showDeviceAddedDialog() {
        // Avoids stacking a second dialog or showing one over a closing activity.
        if (addedAlertShown || isFinishing) {
            return
        }
        addedAlertShown = true
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.device_added_now))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.stay)) { dialog, _ ->
                dialog.dismiss()
                addedAlertShown = false
            }
            .setNegativeButton(getString(R.string.leave)) { dialog, _ ->
                dialog.dismiss()
                addedAlertShown = false
                // Leaving goes through restartOrFinish, so it relaunches Home only when a restart
                // was requested and a device changed.
                restartOrFinish()
            }
            .show()
    }

    private fun onNavigateUpClick(v: View) {
        // Routes through the dispatcher so the back callback's restart logic also applies to the
        // toolbar button.
        onBackPressedDispatcher.onBackPressed()
    }

    private fun showTerminateDialog(selectedDevice: Device?) {
        if (selectedDevice == null) {
            return
        }
        val user = appState.user.value ?: return

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.terminate_device))
            .setMessage("${selectedDevice.name}\n${selectedDevice.date}")
            .setPositiveButton(getString(R.string.terminate)) { _, _ ->
                deviceChanged = true
                limitReached = false
                // The list updates locally before the network call, so the row disappears at once.
                devices.remove(selectedDevice)
                refreshTrigger.value = !(refreshTrigger.value ?: false)

                CoroutineScope(Dispatchers.IO).launch {
                    controller.networkRepository.terminateDevice(
                        appState.gateway.value?.dest ?: "",
                        Device(deviceInfo.getDeviceName(), deviceInfo.getDeviceUid(), ""),
                        user.code ?: "",
                        selectedDevice.uid ?: "",
                        appState.user
                    )
                }
            }
            .show()
    }

    private fun refreshDevices(refreshTrigger: Boolean?) {
        // Passes a snapshot copy, so later edits to devices do not change what was submitted.
        adapter?.submitList(devices.toList())
        adapter?.notifyDataSetChanged()
    }

    private fun updateUser(user: User?) {
        if (user == null) {
            return
        }
        // The label is only set when a maximum exists. Unlimited users see the infinity string
        // instead of the number.
        user.maxConnections?.let {
            binding.maxConnections.text = if (user.isUnlimitedConnections()) {
                getString(R.string.maximum_allowed, getString(R.string.infinity))
            } else {
                getString(R.string.maximum_allowed, it.toString())
            }
        }
        // Replaces the whole local list with the user's devices, treating a null list as empty,
        // then re-evaluates the space alert against it.
        devices.clear()
        devices.addAll(user.devices ?: emptyList())
        refreshTrigger.value = !(refreshTrigger.value ?: false)
        updateSpaceAlert(user)
    }
}
