/*
 * Runs the launch screen: it gathers startup data, then routes to language selection, the
 * permission screen, device registration, premium, server selection or home. onCreated takes eight
 * task ids from one MultiTask: intro animation, assets, routing JSON, routing policy, app status,
 * servers, user and messages. Handlers complete their ids as data arrives, and
 * checkPermissionThenRoute is registered through onDone to route afterwards. A background refresh
 * completes every data id up front, and a refresh-only launch pre-completes the user, server and
 * message ids. Results reach the activity through LiveData observed on the main thread, while
 * network loads run in IO coroutines, and the private flags carry decisions from the handlers to
 * navigateNext.
 */
package com.alsanex.mtvpn.ui.splash

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.models.AppConfig
import com.alsanex.mtvpn.models.ApplicationStatus
import com.alsanex.mtvpn.models.Asset
import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.RoutingPolicy
import com.alsanex.mtvpn.models.Server
import com.alsanex.mtvpn.models.User
import com.alsanex.mtvpn.ui.devices.DevicesActivity
import com.alsanex.mtvpn.ui.home.HomeActivity
import com.alsanex.mtvpn.ui.permission.PermissionActivity
import com.alsanex.mtvpn.ui.premium.PremiumActivity
import com.alsanex.mtvpn.ui.select_lang.SelectLangActivity
import com.alsanex.mtvpn.ui.server_list.ServerListActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ActivitySplashBinding
import unnamed.AnimationHelper
import unnamed.AppServices
import unnamed.BaseActivity
import unnamed.DeviceInfo
import unnamed.FileSettingsStore
import unnamed.Flags
import unnamed.LinkOpener
import unnamed.MultiTask
import unnamed.SessionRepository as SessionCheck
import unnamed.StartupTasks

/**
 * The lint check for custom splash activities is suppressed for this class.
 */
@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseActivity<ActivitySplashBinding, AppServices>(R.layout.activity_splash) {
    private val services: AppServices by viewModel()
    /**
     * Guards startLoadingAnimation, which can be called both from the intro animation's end and
     * from asset downloads, so the loading loop starts once.
     */
    private var animationStarted: Boolean = false
    /**
     * Set by the refresh check, applyUserOutcome and handleServerList; navigateNext then sends the
     * user through ServerListActivity instead of straight home.
     */
    private var needsServerSelection: Boolean = false
    /**
     * Result of backgroundRefresh(); when true the data tasks are pre-completed, no loads start,
     * and the home intent gets the background_refresh extra.
     */
    private var isBackgroundRefresh: Boolean = false
    /**
     * Set when the fetched or stored account fails validation; navigateNext then skips the home
     * and server branches and goes to premium.
     */
    private var accountInvalid: Boolean = false
    /**
     * Keeps DevicesActivity from being started twice, since both applyUserOutcome and
     * handleUserResult can detect an unregistered device.
     */
    private var devicesShown: Boolean = false
    private var hasCredentials: Boolean = false
    /**
     * False when a session already exists, so the user, server and notification observers return
     * early and applyUserOutcome completes those tasks instead.
     */
    private var canNavigate: Boolean = true

    /**
     * Returns the Koin-provided AppServices, which supplies the settings, file store, config store
     * and loaders used throughout.
     */
    override fun getPreferences(): AppServices = services

    override fun onCreated(savedInstanceState: Bundle?) {
        // Every path below must complete each of these eight ids, or the routing step registered
        // with onDone is not reached.
        val multiTask = MultiTask()
        val introTask = multiTask.nextTask()
        val assetsTask = multiTask.nextTask()
        val routingTask = multiTask.nextTask()
        val routingPolicyTask = multiTask.nextTask()
        val statusTask = multiTask.nextTask()
        val serversTask = multiTask.nextTask()
        val userTask = multiTask.nextTask()
        val messagesTask = multiTask.nextTask()

        // A "killed-extra" status from the previous run is reported once by a toast and then reset
        // to "normal", so the toast does not repeat on the next launch.
        if (getPreferences().fileStore.lowMemoryStatus == "killed-extra") {
            Toast.makeText(this@SplashActivity, "Low memory detected on last launch.", Toast.LENGTH_SHORT).show()
            getPreferences().fileStore.saveLowMemoryStatus("normal")
        }
        getAppState().init(applicationContext)
        // The open-messages request is persisted in settings so buildHomeIntent can still honour
        // it after detours through other screens.
        if (shouldOpenMessages(getIntent())) {
            getPreferences().settings.openMessages = true
        }
        // The first launch goes only to language selection, and the flag is cleared before
        // leaving, so this branch runs once per install.
        if (getPreferences().settings.isFirstLaunch) {
            getPreferences().settings.isFirstLaunch = false
            startActivity(Intent(this@SplashActivity, SelectLangActivity::class.java))
            finish()
            return
        }
        // Must follow the first-launch return and precede every getPreferences call below that
        // relies on app state.
        getPreferences().init(getAppState())

        // With a stored session, the user is validated through validateSession and
        // applyUserOutcome rather than fetched afresh.
        hasCredentials = getPreferences().currentSession() != null
        if (hasCredentials) {
            canNavigate = false
        }

        isBackgroundRefresh = getPreferences().backgroundRefresh()
        // Only a data refresh: user, servers and messages are not reloaded
        val refreshOnly = !isBackgroundRefresh && getPreferences().needsRefresh()
        // For either kind of refresh, a server choice is forced when the last ping failed or no
        // server is currently selected.
        if (isBackgroundRefresh || refreshOnly) {
            needsServerSelection =
                getPreferences().hasFailedPing() || getAppState().serversState().value == null
        }
        // Refresh-only skips the user, server and message loads, so their ids are completed now;
        // clearing the gateway list makes the observer wait for the list loaded below.
        if (refreshOnly) {
            multiTask.complete(serversTask)
            multiTask.complete(userTask)
            multiTask.complete(messagesTask)
            getAppState().gatewayListState().value = null
        }
        // Registered before the background-refresh completions, so that when only the intro id
        // remains its completion leads to routing.
        multiTask.onDone {
            checkPermissionThenRoute(this@SplashActivity)
        }

        // A background refresh needs no data at all, so only the intro id is left open.
        if (isBackgroundRefresh) {
            multiTask.complete(assetsTask)
            multiTask.complete(routingTask)
            multiTask.complete(routingPolicyTask)
            multiTask.complete(statusTask)
            multiTask.complete(serversTask)
            multiTask.complete(userTask)
            multiTask.complete(messagesTask)
        }
        binding.txtTitle.text = "MT VPN"
        val splashImage = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }
        binding.logoContainer.addView(splashImage)
        // With animation on, the intro id completes in onAnimationDone; otherwise it completes at
        // once and the static logo is looked up by name.
        if (Flags.animated) {
            // The number of routing entries is passed as the animation's previewDelay.
            val activeServers = getAppState().routing().count()
            AnimationHelper()
                .onEnd { onAnimationDone(multiTask, introTask, this@SplashActivity) }
                .play(
                    R.drawable.avd_mt_fast_animation,
                    splashImage,
                    previewDelay = activeServers
                )
        } else {
            multiTask.complete(introTask)
            if (!isBackgroundRefresh) startLoadingAnimation()
            val resId = resources.getIdentifier(
                "ic_logo", "drawable", packageName
            )
            splashImage.setImageResource(resId)
        }
        // A background refresh ends setup here: no loads start and no data observers are
        // registered.
        if (isBackgroundRefresh) return
        // Fills gatewayListState off the main thread; the observer below reacts to each list it
        // receives.
        CoroutineScope(Dispatchers.IO).launch {
            getPreferences().loadGateways(getAppState().gatewayListState())
        }

        // Filled by loadAppConfig; handleAppConfig completes the four config-related ids from it.
        val configState = MutableLiveData<AppConfig?>()
        configState.observe(this@SplashActivity) { config ->
            handleAppConfig(
                multiTask,
                assetsTask,
                routingTask,
                routingPolicyTask,
                statusTask,
                config
            )
        }

        // The session is loaded only for the first gateway list received
        var sessionStarted = false
        // Each non-null list picks and stores a gateway, but only the first one starts the session
        // work, guarded by sessionStarted.
        getAppState().gatewayListState().observe(this@SplashActivity) { list ->
            if (list == null) return@observe
            val gateways = ArrayList(list)
            // An empty list is logged and leaves every data id open.
            if (gateways.isEmpty()) {
                getPreferences().errorLog.record("No gateway found")
                return@observe
            }
            // The saved gateway is reused only if its dest is non-blank and still appears in the
            // new list. For example, with three gateways and a saved dest that matches the second,
            // the second is picked; with no match, one of indices 0..2 is chosen at random.
            val savedDest = getPreferences().fileStore.gateway?.dest
            val saved = gateways.firstOrNull { !savedDest.isNullOrBlank() && it.dest == savedDest }
            val gateway = saved ?: gateways[gateways.indices.random()]
            getPreferences().fileStore.saveGateway(gateway)
            getAppState().gateway().value = gateway
            if (sessionStarted) return@observe
            sessionStarted = true
            CoroutineScope(Dispatchers.IO).launch {
                // The app config is requested for every launch type before the session branches
                // below.
                getPreferences().loadAppConfig(gateway, configState)
                // Refresh-only just revalidates the session; its user, server and message ids are
                // already complete.
                if (refreshOnly) {
                    getPreferences().validateSession(getAppState())
                    return@launch
                }
                if (hasCredentials) {
                    // The outcome is applied on the main thread because applyUserOutcome writes
                    // LiveData values directly and may start activities.
                    val outcome = getPreferences().validateSession(getAppState())
                    withContext(Dispatchers.Main) {
                        applyUserOutcome(outcome, userTask, serversTask, messagesTask, multiTask)
                    }
                    return@launch
                }
                // Without a stored access code the fetch uses the "freemium" code, so code is
                // non-null by the time of the !! below.
                var code = getPreferences().settings.accessCode()
                val noCode = code.isNullOrBlank()
                if (noCode) {
                    code = "freemium"
                }
                val deviceInfo = DeviceInfo(this@SplashActivity)
                // The device is described by its name and uid from DeviceInfo, with null as the
                // third argument.
                val device = Device(deviceInfo.deviceName(), deviceInfo.uid(), null)
                val dest = gateway.dest ?: ""
                val user = getPreferences().fetchUser(dest, code!!, device)
                withContext(Dispatchers.Main) {
                    // Setting the user on the main thread triggers handleUserResult, which saves
                    // the profile or detects an unregistered device.
                    getAppState().userState().value = user
                }
                val freemiumNotLoggedIn = noCode && !getPreferences().settings.isLoggedIn()
                // A user counts as inactive when null, when active is not 1, or when holding a
                // freemium code without being logged in. For example, active = 1 with code
                // "FREEMIUM" and no login is inactive.
                val inactive = user == null || user.active != 1 ||
                    (user.code.equals("freemium", ignoreCase = true) && !getPreferences().settings.isLoggedIn())
                if (freemiumNotLoggedIn || inactive) {
                    // On failure a stored freemium profile is dropped, and the observed states are
                    // reset on the main thread. The empty server and notification lists make their
                    // handlers complete the servers and messages ids.
                    accountInvalid = true
                    val storedUser = getPreferences().fileStore.profile
                    if (storedUser?.code.equals("freemium", ignoreCase = true)) {
                        getPreferences().fileStore.saveProfile(null)
                    }
                    withContext(Dispatchers.Main) {
                        getAppState().userState().value = null
                        getAppState().serverListState().value = emptyList()
                        getAppState().serversState().value = null
                        getAppState().notificationsState().value = emptyList()
                    }
                    return@launch
                }
                // These loaders feed the LiveData observed below, whose handlers complete the
                // servers and messages ids.
                getPreferences().loadAccountData(dest, code, getAppState().accountDataState())
                getPreferences().loadServers(dest, code, getAppState().serverListState())
                getPreferences().loadNotifications(dest, code, getAppState().notificationsState())
                StartupTasks.run(this@SplashActivity, getPreferences().startupData())
            }
        }

        // The three handlers below return early on refresh-only launches and when a session
        // exists, since other paths complete those ids.
        getAppState().userState().observe(this@SplashActivity) {
            handleUserResult(refreshOnly, multiTask, userTask, it)
        }

        getAppState().serverListState().observe(this@SplashActivity) {
            handleServerList(refreshOnly, multiTask, serversTask, it)
        }

        getAppState().notificationsState().observe(this@SplashActivity) {
            handleNotifications(refreshOnly, multiTask, messagesTask, it)
        }
    }

    private fun applyRoutingPolicy(
        policy: RoutingPolicy?,
        appRoutingPolicyTask: Int,
        multiTask: MultiTask
    ) {
        // The policy is stored as received, null included, and its id is then completed.
        getPreferences().configStore.saveRoutingPolicy(policy)
        multiTask.complete(appRoutingPolicyTask)
    }

    private fun applyUserOutcome(
        outcome: SessionCheck.Outcome,
        userData: Int,
        networkData: Int,
        messages: Int,
        multiTask: MultiTask
    ) {
        // Works from the stored profile rather than the outcome, republishing it only when it
        // differs from the current userState value.
        val user = getPreferences().fileStore.profile
        if (user != null && getAppState().userState().value != user) {
            getAppState().userState().value = user
        }
        // Accounts for which isKeptInactiveAccount is true skip the device and activity checks and
        // complete the three data ids directly.
        if (user != null && user.isKeptInactiveAccount()) {
            completeTasks(userData, networkData, messages, multiTask)
            return
        }
        if (user != null && !user.code.equals("freemium", ignoreCase = true)) {
            val deviceId = DeviceInfo(this@SplashActivity).uid()
            // A null device list, or one whose only matching entries have blank uids, counts as
            // unregistered; freemium users skip this check.
            val isRegistered = user.devices?.any { !it.uid.isNullOrBlank() && it.uid == deviceId } == true
            // The activity finishes toward DevicesActivity without completing the data ids.
            if (!isRegistered) {
                if (!devicesShown) {
                    devicesShown = true
                    startActivity(DevicesActivity.newIntent(this@SplashActivity, true))
                    finish()
                }
                return
            }
        }
        // A valid outcome with an active profile only decides whether a server must be chosen:
        // either the selected server was reported missing or none is set.
        if (outcome != SessionCheck.Outcome.InvalidAccount && user != null && user.active == 1) {
            if (outcome == SessionCheck.Outcome.SelectedServerMissing || getAppState().serversState().value == null) {
                needsServerSelection = true
            }
        } else {
            // Any other case marks the account invalid, drops a freemium profile and resets the
            // observed states before the ids complete.
            accountInvalid = true
            if (user?.code.equals("freemium", ignoreCase = true)) {
                getPreferences().fileStore.saveProfile(null)
            }
            getAppState().userState().value = null
            getAppState().serverListState().value = emptyList()
            getAppState().serversState().value = null
            getAppState().notificationsState().value = emptyList()
        }
        completeTasks(userData, networkData, messages, multiTask)
    }

    /**
     * The routing id is completed on every branch; a write error is only shown as a toast.
     */
    private fun applyRoutingJson(routing: String?, routingTask: Int, multiTask: MultiTask) {
        if (routing.isNullOrBlank()) {
            multiTask.complete(routingTask)
        } else {
            val err = getPreferences().configStore.writeRouteJson(routing)
            if (err != null) {
                Toast.makeText(this@SplashActivity, err, Toast.LENGTH_SHORT).show()
            }
            multiTask.complete(routingTask)
        }
    }

    private fun checkAppStatus(
        status: ApplicationStatus?,
        statusTask: Int,
        multiTask: MultiTask
    ) {
        if (status == null) {
            multiTask.complete(statusTask)
            return
        }
        // A non-null result from findUpdate shows the update banner.
        val update = getPreferences().configStore.findUpdate(listOf(status))
        if (update != null) {
            // Waits for the user: the status task is left open
            showUpdateBanner(update.status, update.url)
            // Because the status id stays open here, the routing step is never reached while the
            // banner is shown.
            return
        }
        multiTask.complete(statusTask)
    }

    private fun completeTasks(
        userData: Int,
        networkData: Int,
        messages: Int,
        multiTask: MultiTask
    ) {
        multiTask.complete(userData)
        multiTask.complete(networkData)
        multiTask.complete(messages)
    }

    /**
     * open_messages is set when either the launching intent asks for it or settings recorded such
     * a request earlier.
     */
    private fun buildHomeIntent(): Intent {
        val homeIntent = Intent(this@SplashActivity, HomeActivity::class.java)
        if (shouldOpenMessages(getIntent()) || getPreferences().settings.hasOpenMessages()) {
            homeIntent.putExtra("open_messages", true)
        }
        if (isBackgroundRefresh) {
            homeIntent.putExtra("background_refresh", true)
        }
        return homeIntent
    }

    private fun navigateNext() {
        // The live userState value takes precedence over the stored profile.
        val profile = getAppState().userState().value ?: getPreferences().fileStore.profile
        if (profile != null && profile.isKeptInactiveAccount()) {
            getAppState().userState().value = profile
            startActivity(buildHomeIntent())
            finish()
            return
        }
        val loggedIn: Boolean = getPreferences().settings.isLoggedIn()
        val isFreemium = profile?.code.equals("freemium", ignoreCase = true)
        // The home or server branches need a valid, active profile that is either not freemium or
        // logged in. For example, a freemium profile with active = 1 but no login falls through to
        // premium.
        if (!accountInvalid && profile != null && profile.active == 1 && (!isFreemium || loggedIn)) {
            val routes = getAppState().serverListState().value
            // With servers available, the user goes home only when no selection is needed and a
            // server is set. Otherwise ServerListActivity opens with back disabled and the home
            // intent passed along as its destination.
            if (!routes.isNullOrEmpty()) {
                if (!needsServerSelection && getAppState().serversState().value != null) {
                    startActivity(buildHomeIntent())
                    finish()
                    return
                }
                val destinationIntent = buildHomeIntent()
                val serverIntent =
                    Intent(this@SplashActivity, ServerListActivity::class.java)
                serverIntent.putExtra("disable_back", true)
                serverIntent.putExtra("destination_intent", destinationIntent)
                startActivity(serverIntent)
                finish()
                return
            }
            // An otherwise valid account with no servers is cleared from state, together with a
            // freemium profile, and sent to premium.
            getAppState().userState().value = null
            if (isFreemium) {
                getPreferences().fileStore.saveProfile(null)
            }
            getAppState().serverListState().value = null
            getAppState().serversState().value = null
            startActivity(Intent(this@SplashActivity, PremiumActivity::class.java))
            finish()
            return
        }
        // A non-freemium profile is kept on disk unless, without a login, the stored profile is
        // freemium; a freemium profile is always removed before going to premium.
        if (!isFreemium) {
            if (!loggedIn) {
                val existing = getPreferences().fileStore.profile
                if (existing?.code.equals("freemium", ignoreCase = true)) {
                    getPreferences().fileStore.saveProfile(null)
                }
            }
        } else {
            getPreferences().fileStore.saveProfile(null)
        }
        getAppState().userState().value = null
        getAppState().serverListState().value = null
        getAppState().serversState().value = null
        startActivity(Intent(this@SplashActivity, PremiumActivity::class.java))
        finish()
    }

    companion object {
        /**
         * Returns true when any one of the intent's markers asks for messages: the open_messages
         * extra, the OPEN_MESSAGES action, a "notification" type, or a non-blank message_id or
         * google.message_id extra. A null intent gives false.
         */
        fun shouldOpenMessages(intent: Intent?): Boolean {
            if (intent == null) {
                return false
            }
            if (intent.getBooleanExtra("open_messages", false)) {
                return true
            }
            if (intent.action == "com.alsanex.mtvpn.OPEN_MESSAGES") {
                return true
            }
            if (intent.getStringExtra("type").equals("notification", ignoreCase = true)) {
                return true
            }
            if (!intent.getStringExtra("message_id").isNullOrBlank()) {
                return true
            }
            return !intent.getStringExtra("google.message_id").isNullOrBlank()
        }
    }

    private fun showUpdateBanner(
        status: ApplicationStatus,
        url: String?
    ) {
        binding.updateContainer.visibility = View.VISIBLE
        // fillAfter keeps the container fully opaque after the 300 ms fade ends.
        val fadeIn = AlphaAnimation(0f, 1f).apply {
            duration = 300
            fillAfter = true
        }
        binding.updateContainer.startAnimation(fadeIn)
        // The sheet slides up from 80 pixels below its place over 350 ms.
        val slideUp = TranslateAnimation(0f, 0f,
            80f, 0f).apply {
            duration = 350
        }
        binding.updateSheet.startAnimation(slideUp)
        // A null or blank change log is replaced by the not_info string.
        val note = if (status.changeLog.isNullOrBlank())
            getString(R.string.not_info) else status.changeLog
        binding.txtChangeLog.text = note
        binding.btnUpdate.setOnClickListener {
            LinkOpener(url, this@SplashActivity)
        }
    }

    private fun loadAssets(
        assets: List<Asset>?,
        assetsTask: Int,
        multiTask: MultiTask
    ) {
        // A null or empty asset list completes the id at once.
        if (assets.isNullOrEmpty()) {
            multiTask.complete(assetsTask)
            return
        }
        // Counts finished assets; the task completes once all are done
        val done = MutableLiveData(0)
        // Each change of done is checked against the asset count. For example, with three assets
        // of which one needs downloading, two immediate increments bring done to 2 and the
        // finished download brings it to 3, which completes the id.
        done.observe(this@SplashActivity) { count ->
            checkAllAssetsLoaded(assets, multiTask, assetsTask, count)
        }
        for (asset in assets) {
            // Only assets flagged by needsUpdate are downloaded; each download starts the loading
            // animation and shows the status text at alpha 0 until that animation fades it in.
            if (getPreferences().configStore.needsUpdate(asset)) {
                startLoadingAnimation()
                binding.txtStatus.text = getString(
                    R.string.downloading_assets, done.value, 0)
                binding.txtStatus.alpha = 0f
                CoroutineScope(Dispatchers.IO).launch {
                    // Progress callbacks arrive on the download's thread, so each text update is
                    // posted to the main dispatcher.
                    getPreferences().configStore.downloadAsset(asset) { progress ->
                        CoroutineScope(Dispatchers.Main).launch {
                            binding.txtStatus.text = getString(
                                R.string.downloading_assets, done.value, progress)
                        }
                    }
                    withContext(Dispatchers.Main) {
                        binding.txtStatus.text = null
                        // The counter is incremented on the main thread in both branches, so
                        // increments from parallel downloads do not race.
                        done.value = (done.value ?: 0) + 1
                    }
                }
            } else {
                binding.txtStatus.text = null
                done.value = (done.value ?: 0) + 1
            }
        }
    }

    private fun startLoadingAnimation() {
        CoroutineScope(Dispatchers.IO).launch {
            // The one-second delay keeps the loading indicator hidden on launches that finish
            // quickly; the flag check then lets only the first caller play it.
            delay(1_000)
            withContext(Dispatchers.Main) {
                if (animationStarted) return@withContext
                animationStarted = true

                AnimationHelper().play(
                    R.drawable.avd_eclipse_loading,
                    binding.imgLoading,
                    loop = true
                )

                // The same fade-in is applied to both the loading image and the status text, after
                // the text alpha set earlier is restored to 1.
                val fadeIn = AlphaAnimation(0f, 1f).apply {
                    duration = 300
                }
                binding.txtStatus.alpha = 1f
                binding.imgLoading.startAnimation(fadeIn)
                binding.txtStatus.startAnimation(fadeIn)
            }
        }
    }

    private fun handleUserResult(
        refreshOnly: Boolean,
        multiTask: MultiTask,
        userTask: Int,
        user: User?
    ) {
        if (refreshOnly || !canNavigate) return
        // A non-freemium user whose device uid is not in its device list is sent to
        // DevicesActivity once, and userTask is left open.
        if (user != null && !user.code.equals("freemium", ignoreCase = true)) {
            val deviceId = DeviceInfo(this@SplashActivity).uid()
            val isRegistered = user.devices?.any { !it.uid.isNullOrBlank() && it.uid == deviceId } == true
            if (!isRegistered) {
                if (devicesShown) return
                devicesShown = true
                startActivity(DevicesActivity.newIntent(this@SplashActivity, true))
                finish()
                return
            }
        }
        // A non-null user is saved as the profile and the observer removed, so later null writes
        // do not reach this handler; a null user only completes the id.
        if (user != null) {
            getPreferences().fileStore.saveProfile(user)
            getAppState().userState().removeObservers(this@SplashActivity)
        }
        multiTask.complete(userTask)
    }

    private fun handleServerList(
        refreshOnly: Boolean,
        multiTask: MultiTask,
        serversTask: Int,
        list: List<Server>?
    ) {
        if (refreshOnly || !canNavigate) return
        // Observers are removed first, so only the first delivered list is handled.
        getAppState().serverListState().removeObservers(this@SplashActivity)
        // An empty or null list forces server selection and clears the saved and current server.
        if (list.isNullOrEmpty()) {
            needsServerSelection = true
            FileSettingsStore(this@SplashActivity).saveSelectedServer(null)
            getAppState().serversState().postValue(null)
            multiTask.complete(serversTask)
            return
        }
        val store = FileSettingsStore(this@SplashActivity)
        store.saveServers(list)
        store.saveServersTimestamp(System.currentTimeMillis())
        // A missing saved selection maps to -1, which forces selection. Otherwise the list is
        // scanned and, if several servers share the id, the last match wins.
        val selectedId = store.selectedServer()?.id ?: -1
        if (selectedId == -1) {
            needsServerSelection = true
        } else {
            var selected: Server? = null
            for (server in list) {
                if (server.id != selectedId) {
                    continue
                }
                selected = server
            }
            // A saved id absent from the new list shows a toast and forces selection, and the
            // stored selection is overwritten with null.
            if (selected == null) {
                needsServerSelection = true
                Toast.makeText(this@SplashActivity, getString(R.string.server_not_found), Toast.LENGTH_SHORT).show()
            }
            store.saveSelectedServer(selected)
            if (selected != null) {
                getAppState().serversState().value = selected
            }
        }
        multiTask.complete(serversTask)
    }

    private fun handleNotifications(
        refreshOnly: Boolean,
        multiTask: MultiTask,
        messagesTask: Int,
        list: List<*>?
    ) {
        if (refreshOnly || !canNavigate) return
        // Only the first delivery is handled; the id completes whatever the list holds.
        getAppState().notificationsState().removeObservers(this@SplashActivity)
        multiTask.complete(messagesTask)
    }

    private fun handleAppConfig(
        multiTask: MultiTask,
        assetsTask: Int,
        routingTask: Int,
        routingPolicyTask: Int,
        statusTask: Int,
        config: AppConfig?
    ) {
        // Without a config, the four config-related ids are completed so that startup can still
        // reach routing.
        if (config == null) {
            getPreferences().errorLog.record("No app configuration found")
            multiTask.complete(assetsTask)
            multiTask.complete(routingTask)
            multiTask.complete(routingPolicyTask)
            multiTask.complete(statusTask)
            return
        }
        applyRoutingJson(config.routingJson, routingTask, multiTask)
        applyRoutingPolicy(config.appRoutingPolicy, routingPolicyTask, multiTask)
        // After the status check, the status id may stay open if an update banner is shown.
        checkAppStatus(config.status, statusTask, multiTask)
        val ping = config.pingTarget
        if (ping != null) getPreferences().configStore.savePingTarget(ping)
        val store = getPreferences().configStore
        val locale = getAppState().gateway().value?.locale
        // The store is given the current gateway's locale and the named assets before loadAssets,
        // so any clearing is done when needsUpdate checks each asset.
        store.clearIfLocaleChanged(locale, config.assets?.mapNotNull { it.name } ?: emptyList())
        loadAssets(config.assets, assetsTask, multiTask)
    }

    private fun onAnimationDone(multiTask: MultiTask, introTask: Int, activity: SplashActivity) {
        multiTask.complete(introTask)
        // The loading animation is skipped for a background refresh, which has no loads to wait
        // on.
        if (!activity.isBackgroundRefresh) {
            activity.startLoadingAnimation()
        }
    }

    private fun checkPermissionThenRoute(activity: SplashActivity) {
        // The permission screen opens only once; the flag is stored before leaving, and later
        // launches go to navigateNext.
        if (!activity.getPreferences().settings.isPermissionScreenShown()) {
            activity.getPreferences().settings.setPermissionScreenShown(true)
            activity.startActivity(Intent(activity, PermissionActivity::class.java))
            activity.finish()
        } else {
            activity.navigateNext()
        }
    }

    private fun checkAllAssetsLoaded(list: List<Asset>, multiTask: MultiTask, assetsTask: Int, count: Int) {
        // Uses >= rather than ==, so a count that passes the size still completes the id.
        if (count >= list.size) multiTask.complete(assetsTask)
    }
}
