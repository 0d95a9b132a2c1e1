/*
 * Runs the home screen of a VPN client around a connection state held in `connectionState` (-1
 * inactive account, 0 disconnected, 1 connecting, 2 connected, 3 failed). When the state becomes
 * 1, `startConnecting` sets `isDo` and logs the user in through the gateway repository, passing it
 * `appState.user`. The user observer then sees state 1 with `isDo` set and calls
 * `establishTunnel`, which picks ports, saves the server and starts `TunnelStarter`. Its callback
 * asks for VPN permission and then connects, and `onVpnBridge` reports move the state to 2 or 0.
 * `onResume` forwards to the server list or the premium screen when no server is selected, and
 * inactive or unregistered accounts end in state -1 or the devices screen.
 */
package com.alsanex.mtvpn.ui.home

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.Server
import com.alsanex.mtvpn.models.User
import com.alsanex.mtvpn.ui.devices.DevicesActivity
import com.alsanex.mtvpn.ui.messages.MessagesActivity
import com.alsanex.mtvpn.ui.permission.PermissionActivity
import com.alsanex.mtvpn.ui.premium.PremiumActivity
import com.alsanex.mtvpn.ui.server_list.ServerListActivity
import com.alsanex.mtvpn.ui.splash.SplashActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import unnamed.ActivityHomeBinding
import unnamed.AssetBootstrap as AppRefresh
import unnamed.BaseActivity
import unnamed.CoreCleaner
import unnamed.CoreProcess
import unnamed.DeviceInfo
import unnamed.FileSettingsStore
import unnamed.FileStore
import unnamed.HomeController
import unnamed.HomeActivityUiController
import unnamed.LinkOpener
import unnamed.MessageAlertManager
import unnamed.Preferences
import unnamed.SessionRepository as ServerSync
import unnamed.TunnelStarter
import unnamed.VpnConnector
import unnamed.VpnPermissionCoordinator
import kotlin.system.exitProcess

class HomeActivity : BaseActivity<ActivityHomeBinding, HomeController>(R.layout.activity_home) {
    private val tag = "HomeActivity"
    override val controller: HomeController by inject()
    private lateinit var uiController: HomeActivityUiController

    // -1 inactive account, 0 disconnected, 1 connecting, 2 connected, 3 failed
    private val connectionState = MutableLiveData(0)
    private val vpnConnector = VpnConnector(this)
    /**
     * Snapshot of the user taken at creation; state 3 writes it back into `appState.user`.
     */
    private var startUser: User? = null

    /**
     * Holds the current 5-second re-publish job; clearing it to null in `onPause` or `onDestroy`
     * is what stops the recursive chain.
     */
    private var refreshPipeline: Job? = null
    /**
     * Saved in `onSaveInstanceState`, so a background refresh runs only once across activity
     * recreation.
     */
    private var refreshDone = false

    private var serverDialog: AlertDialog? = null
    private var unavailableDialog: AlertDialog? = null
    /**
     * Set by `onAccountInactiveFound` and never cleared here; while true, connect attempts and
     * connected reports are turned back to state -1 or a disconnect.
     */
    private var accountDisabled = false
    /**
     * Limits the account-unavailable dialog to once per activity instance.
     */
    private var unavailableShown = false
    private var devicesRedirected = false

    /**
     * True until the first `onResume` finishes; it keeps the initial emission of 0 from
     * `connectionState` from tearing down the VPN.
     */
    private var firstResume = true


    override fun onCreated(savedInstanceState: Bundle?) {
        setSupportActionBarVisible(true)
        if (firstResume) {
            binding.loadingView.visibility = View.GONE
        }
        // Captured before the observer is registered, so it is the value state 3 falls back to.
        startUser = appState.user.value
        appState.user.observe(this) { user ->
            if (user != null && user.active != 1) {
                onAccountInactiveFound(user)
                return@observe
            }
            // Once failed, further user updates are ignored until the state changes.
            if (connectionState.value == 3) return@observe
            if (user == null) {
                // State 3 writes `startUser` back; its re-emission is then dropped by the check
                // above.
                connectionState.value = 3
                return@observe
            }
            val deviceUid = DeviceInfo(this).uid
            // Freemium codes skip the device check; for example, code "FREEMIUM" counts as
            // registered.
            var registered = user.code.equals("freemium", true)
            if (!registered) {
                user.devices?.forEach { device ->
                    if (device.uid == deviceUid) {
                        registered = true
                    }
                }
            }
            // An unregistered device moves to -1; the redirect below may then leave for the
            // devices screen.
            if (!registered && connectionState.value != -1) {
                connectionState.value = -1
            }
            redirectToDevicesIfNeeded(user)
            // Second half of the connect handshake: a user update while connecting with `isDo` set
            // is taken as the login result. Clearing `isDo` keeps later updates from starting a
            // second tunnel.
            if (connectionState.value == 1 && isDo) {
                isDo = false
                binding.txtConnectTap.text = getString(R.string.connecting_wait)
                establishTunnel()
            }
        }
        // Created after the user observer; it shares `connectionState` with this activity.
        uiController = HomeActivityUiController(connectionState, binding, controller, appState, this)
        VpnPermissionCoordinator(
            this,
            this,
            appState,
            controller.gatewayRepository,
            controller.access.grants
        ).start()
        MessageAlertManager(this, this, appState, controller.gatewayRepository, settings.getLanguage()).observe()
        openMessagesIfNeeded()
        // In state 0 the VPN is stopped only after the first resume, because LiveData delivers the
        // initial 0 before `onResume` clears `firstResume`.
        connectionState.observe(this) { state ->
            when (state) {
                0 -> if (!firstResume) {
                    isDo = false
                    toggleVpn(false)
                    CoreCleaner.stopAll(this)
                }

                // A connect request on a disabled account is bounced to -1 instead of starting.
                1 -> if (accountDisabled) {
                    connectionState.value = -1
                } else {
                    startConnecting()
                }

                2 -> isDo = false

                3 -> {
                    isDo = false
                    appState.user.value = startUser
                }
            }
        }

        // Back closes the drawer first. Only when disconnected does the callback disable itself
        // and re-dispatch, letting the default back action run; in other states back is swallowed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.drawerLayout.isDrawerOpen(binding.mainNavView)) {
                    binding.drawerLayout.closeDrawer(binding.mainNavView)
                    return
                }
                if (connectionState.value == 0) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
        restoreRefreshState(savedInstanceState)
    }

    /**
     * Handles string reports from the VPN side and maps them onto `connectionState`.
     */
    override fun onVpnBridge(message: String) {
        when (message) {
            "report-connecting" -> Unit

            "report-connected" -> {
                // A connection completing after the account was disabled is torn down at once; the
                // following disconnected report then sets -1.
                if (accountDisabled) {
                    isDo = false
                    toggleVpn(false)
                    return
                }
                isDo = false
                if (connectionState.value != 2) {
                    connectionState.value = 2
                }
            }

            "report-disconnected" -> {
                if (accountDisabled) {
                    isDo = false
                    if (connectionState.value != -1) {
                        connectionState.value = -1
                    }
                    return
                }
                // While a connect attempt is in flight (`isDo` true), disconnect reports are
                // ignored, so state 1 is not reset to 0 by them.
                if (!isDo) {
                    isDo = false
                    if (connectionState.value != 0) {
                        connectionState.value = 0
                    }
                }
            }

            "report-low-mem-called" -> {
                exitProcess(0)
            }
        }
    }

    /**
     * The recursive call launches a new job and replaces `refreshPipeline`; it uses `postValue`
     * because it runs on the IO dispatcher.
     */
    private fun scheduleDelayedRefresh() {
        // Re-publishes the stored user every 5 s until the job is cancelled.
        refreshPipeline = CoroutineScope(Dispatchers.IO).launch {
            delay(5000L)
            if (refreshPipeline != null) {
                appState.user.postValue(controller.fileStore.user)
                scheduleDelayedRefresh()
            }
        }
    }

    private fun refreshVpnStatus() {
        vpnConnector.refresh()
    }

    /**
     * Maps the background refresh outcome to navigation or dialogs.
     */
    private fun onRefreshCompleted(result: AppRefresh.RefreshResult) {
        when (result.outcome) {
            // An invalid account whose known user is inactive goes to the unavailable path;
            // anything else, including no user, goes to premium.
            ServerSync.Outcome.InvalidAccount -> {
                val user = appState.user.value ?: controller.fileStore.user
                if (user != null && user.active != 1) {
                    onAccountInactiveFound(user)
                } else {
                    goToPremium()
                }
            }

            ServerSync.Outcome.EmptyServers -> goToPremium()
            ServerSync.Outcome.SelectedServerMissing -> showSelectServerDialog()
            // Both a successful and a failed refresh show the update dialog only when an update
            // was returned.
            ServerSync.Outcome.Ok, ServerSync.Outcome.Failed -> {
                result.update?.let(::showUpdateDialog)
            }
        }
    }

    /**
     * Falls back to the generic text when the message is empty or just "active." in any case; for
     * example, " Active. " trims to "Active." and yields the string resource.
     */
    private fun getUnavailableMessage(user: User): String {
        val message = user.message?.trim().orEmpty()
        return if (message.isNotEmpty() && !message.equals("active.", ignoreCase = true)) {
            message
        } else {
            getString(R.string.account_unavailable_message)
        }
    }

    /**
     * Startup delay is 1 s, raised to 10 s if any command uses core "wgo" or "psi". Two free ports
     * are taken: the first is saved as the service port, and both are passed to the tunnel.
     */
    private fun establishTunnel() {
        requestNotificationPermission()
        val server = appState.selectedServer.value
        if (server == null) {
            Log.e(tag, "establish: no selected server")
            connectionState.value = 3
            return
        }

        controller.setStartupDelay(1_000L)
        server.commands?.forEach { command ->
            if (command.core == "wgo" || command.core == "psi") {
                controller.setStartupDelay(10_000L)
            }
        }
        val ports = CoreProcess.freePorts(0, 2)
        val fileStore = FileSettingsStore(this)
        fileStore.saveServer(server)
        fileStore.saveServicePort(ports[0])
        startTunnel(server, ports[0], ports[1])
    }

    /**
     * Fades the progress bar out over 300 ms before running `onEnd`; if the bar is not visible,
     * `onEnd` runs at once.
     */
    private fun hideRefresh(onEnd: () -> Unit) {
        val progress = binding.progressBar
        if (progress.visibility != View.VISIBLE) {
            onEnd()
            return
        }
        progress.animate().alpha(0f).setDuration(300).withEndAction {
            progress.visibility = View.GONE
            onEnd()
        }.start()
    }

    private fun onAccountInactiveFound(user: User) {
        // Treats an in-flight connect or state 1 or 2 as active; only then is the VPN disconnected
        // and the cores stopped.
        val wasActive = isDo || connectionState.value == 1 || connectionState.value == 2
        accountDisabled = true
        isDo = false
        if (wasActive) {
            toggleVpn(false)
            CoreCleaner.stopAll(this)
        }
        if (connectionState.value != -1) {
            connectionState.value = -1
        }
        val message = getUnavailableMessage(user)
        binding.txtStatus.text = getString(R.string.disconnected)
        binding.txtConnectTap.text = message
        binding.connectButton.isEnabled = false
        showAccountUnavailable(message)
    }

    /**
     * Redirects at most once, only while resumed, and never for freemium codes. Blank device uids
     * never count as a match, unlike the observer's own check.
     */
    private fun redirectToDevicesIfNeeded(user: User) {
        if (devicesRedirected || isFinishing) return
        if (lifecycle.currentState != Lifecycle.State.RESUMED) return
        if (user.code.equals("freemium", true)) return
        val deviceUid = DeviceInfo(this).uid
        if (user.devices?.any { !it.uid.isNullOrBlank() && it.uid == deviceUid } == true) {
            return
        }
        devicesRedirected = true
        startActivity(DevicesActivity.newIntent(this, true))
        finish()
    }

    /**
     * Clears both the preference flag and the intent extra before opening messages, so the next
     * resume does not open them again.
     */
    private fun openMessagesIfNeeded() {
        if (isFinishing) return
        val preferences = Preferences(this)
        if (SplashActivity.shouldOpenMessages(intent) || preferences.openMessages) {
            preferences.openMessages = false
            intent?.putExtra("open_messages", false)
            startActivity(Intent(this, MessagesActivity::class.java))
        }
    }

    /**
     * Asks for `POST_NOTIFICATIONS` only on API 33 and above, and only when the "vpn_service"
     * channel is not enabled.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (PermissionActivity.isChannelEnabled(this, "vpn_service")) return
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    /**
     * The stored user is erased only for freemium codes; in-memory user, server list and selection
     * are always cleared before leaving for premium.
     */
    private fun goToPremium() {
        if (controller.fileStore.user?.code.equals("freemium", true)
            || appState.user.value?.code.equals("freemium", true)
        ) {
            controller.fileStore.user = null
        }
        appState.user.value = null
        appState.servers.value = null
        appState.selectedServer.value = null
        appState.selectedServerMissing = false
        startActivity(Intent(this, PremiumActivity::class.java))
        finish()
    }

    /**
     * `VpnService.prepare` returns null when permission is already held. The result handler is
     * then called directly with `RESULT_OK`, so both paths end in `toggleVpn(true)`.
     */
    private fun requestVpnPermission() {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, 0)
            return
        }
        onActivityResult(0, RESULT_OK, null)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked; any non-OK result only writes a failure line to the
        // controller logs.
        if (resultCode == RESULT_OK) toggleVpn(true)
        else controller.logs.value = "Fail: Missing permission."
    }

    override fun onDestroy() {
        serverDialog?.dismiss()
        serverDialog = null
        unavailableDialog?.dismiss()
        unavailableDialog = null
        refreshJob?.cancel()
        refreshJob = null
        CoreCleaner.stopAll(this)
        refreshPipeline?.cancel()
        refreshPipeline = null
        super.onDestroy()
    }

    /**
     * `setIntent` lets `openMessagesIfNeeded` read the new intent's extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openMessagesIfNeeded()
    }

    override fun onPause() {
        super.onPause()
        refreshPipeline?.cancel()
        refreshPipeline = null
        // The loading overlay stays up until `onResume` hides it, immediately or after 500 ms.
        binding.loadingView.visibility = View.VISIBLE
    }

    override fun onResume() {
        openMessagesIfNeeded()
        uiController.applyTheme()
        uiController.refreshStatus()
        scheduleDelayedRefresh()
        refreshVpnStatus()
        if (appState.selectedServer.value != null) {
            binding.loadingView.visibility = View.GONE
        }
        // Servers are loaded only when none is selected and the selection is not flagged as
        // missing.
        if (appState.selectedServer.value == null && !appState.selectedServerMissing) {
            controller.loadServers(appState)
        }
        val user = appState.user.value ?: controller.fileStore.user
        if (user != null && user.isKeptInactiveAccount()) {
            onAccountInactiveFound(user)
        } else {
            val isFreemium = user?.code.equals("freemium", ignoreCase = true)
            // Premium overrides everything. Otherwise the user must be active, and a freemium user
            // also needs an access grant; for example, an active freemium user without a grant is
            // inactive, has the stored user cleared and goes to premium.
            val isActive = if (controller.hasPremium()) true else user?.active == 1 && (!isFreemium || controller.access.isGranted())
            if (appState.selectedServerMissing) {
                showSelectServerDialog()
            } else if (appState.selectedServer.value == null) {
                // With no selected server, an active user with servers is sent to the server list,
                // which returns to a new `HomeActivity`; otherwise the user goes to premium.
                if (isActive && !appState.servers.value.isNullOrEmpty()) {
                    val home = Intent(this, HomeActivity::class.java)
                    startActivity(
                        Intent(this, ServerListActivity::class.java).apply {
                            putExtra("disable_back", true)
                            putExtra("destination_intent", home)
                        }
                    )
                    finish()
                } else {
                    if (isFreemium) controller.fileStore.user = null
                    startActivity(Intent(this, PremiumActivity::class.java))
                    finish()
                }
            }
        }

        // Hides the loading overlay and refreshes the VPN status on the main thread after 500 ms.
        CoroutineScope(Dispatchers.IO).launch {
            delay(500)
            withContext(Dispatchers.Main) {
                binding.loadingView.visibility = View.GONE
                vpnConnector.refresh()
            }
        }
        // Cleared here, so later 0 states from the observer do stop the VPN.
        firstResume = false
        super.onResume()
        val currentUser = appState.user.value
        // Kept-inactive accounts skip the device redirect.
        if (currentUser != null && currentUser.isKeptInactiveAccount()) {
            return
        }
        if (currentUser != null) {
            redirectToDevicesIfNeeded(currentUser)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("refresh_done", refreshDone)
        super.onSaveInstanceState(outState)
    }

    private fun toggleVpn(state: Boolean) {
        if (state) vpnConnector.connect() else vpnConnector.disconnect()
    }

    /**
     * Shows at most one non-cancelable dialog. OK clears the missing flag and replaces this screen
     * with the server list.
     */
    private fun showSelectServerDialog() {
        if (isFinishing || isDestroyed) return
        if (serverDialog?.isShowing == true) return

        serverDialog = AlertDialog.Builder(this)
            .setTitle(R.string.select_server)
            .setMessage(R.string.choose_new_server)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ ->
                appState.selectedServerMissing = false
                val home = Intent(this, HomeActivity::class.java)
                startActivity(
                    Intent(this, ServerListActivity::class.java).apply {
                        putExtra("disable_back", true)
                        putExtra("destination_intent", home)
                    }
                )
                finish()
            }
            .create()
        serverDialog?.show()
    }

    private fun showAccountUnavailable(message: String) {
        if (unavailableShown || isFinishing || isDestroyed) return
        if (unavailableDialog?.isShowing == true) return

        unavailableShown = true
        unavailableDialog = AlertDialog.Builder(this)
            .setTitle(R.string.account_unavailable)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, null)
            .create()
        unavailableDialog?.show()
    }

    private fun showRefreshProgress() {
        val progress = binding.progressBar
        // Tints the spinner with the current theme's accent color before showing it.
        progress.indeterminateTintList = ColorStateList.valueOf(appState.theme.accentColor)
        progress.alpha = 1f
        progress.visibility = View.VISIBLE
    }

    private fun showUpdateDialog(update: AppRefresh.UpdateInfo) {
        if (isFinishing || isDestroyed) return
        // A null or blank changelog is replaced with the "not info" string.
        val changeLog = update.status.changeLog?.takeIf { it.isNotBlank() } ?: getString(R.string.not_info)

        AlertDialog.Builder(this)
            .setTitle(R.string.update_available)
            .setMessage(changeLog)
            .setPositiveButton(R.string.download) { _, _ ->
                LinkOpener(update.url, this)
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private var refreshJob: Job? = null

    /**
     * Runs the refresh only when it has not already completed and the intent has
     * "background_refresh" set. The result is handled on the main thread after the bar fades, and
     * only if the activity is still alive; `refreshDone` is set either way.
     */
    private fun restoreRefreshState(savedInstanceState: Bundle?) {
        refreshDone = savedInstanceState?.getBoolean("refresh_done") == true
        if (refreshDone) {
            return
        }

        val shouldRefresh = intent?.getBooleanExtra("background_refresh", false) == true
        if (!shouldRefresh) {
            return
        }

        showRefreshProgress()
        refreshJob = CoroutineScope(Dispatchers.IO).launch {
            val result = controller.refresh(appState)
            withContext(Dispatchers.Main) {
                refreshDone = true
                if (!isFinishing && !isDestroyed) {
                    hideRefresh {
                        if (!isFinishing && !isDestroyed) {
                            onRefreshCompleted(result)
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks a connect attempt in flight. It is set by `startConnecting` and cleared when the user
     * observer consumes it, or on state 0, 2 or 3.
     */
    private var isDo = false

    private fun startConnecting() {
        if (accountDisabled) {
            connectionState.value = -1
            return
        }
        if (isDo) return
        isDo = true
        // Stops any running cores before logging in again.
        CoreCleaner.stopAll(this)
        val fileStore = FileStore(this)
        // Each value prefers in-memory state and falls back to the file store; for example, with
        // no gateway in `appState` but one stored, the stored `dest` is used.
        val dest = appState.gateway.value?.dest ?: fileStore.gateway?.dest ?: ""
        val code = appState.user.value?.code ?: fileStore.user?.code ?: ""
        val deviceInfo = DeviceInfo(this)
        val device = Device(deviceInfo.name, deviceInfo.uid, null)
        if (dest.isNotBlank() && code.isNotBlank()) {
            CoroutineScope(Dispatchers.IO).launch {
                controller.gatewayRepository.loginUser(dest, code, device, appState.user, false)
            }
            return
        }
        Log.e(tag, "startConnecting: missing gateway ($dest) or code")
        // A missing gateway or code ends the attempt as failed, which restores `startUser`.
        connectionState.value = 3
    }

    private fun startTunnel(server: Server, servicePort: Int, outboundPort: Int) {
        val dest = appState.gateway.value?.dest ?: ""
        // The completion callback requests VPN permission, which leads to
        // `vpnConnector.connect()`.
        TunnelStarter(server, this, dest, controller.gatewayRepository).start(servicePort, outboundPort) {
            requestVpnPermission()
        }
    }

    companion object
}
