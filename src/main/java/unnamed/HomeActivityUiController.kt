/*
 * Drives the home screen by turning an integer connection stage and several shared LiveData
 * sources into view changes on the binding. Clicks either write a new value into stage, start
 * other activities, or launch ping probes on IO coroutines that hand pingState to the gateway
 * repository, whose results come back through onPingResult. Each stage value is shown by first
 * applying a common ready layout and then a stage-specific method that overrides parts of it. The
 * shared mutable state is stage, connectAttempts, which lets an old 20-second connect timer tell
 * that it is stale, and fadeAnimation, whose null value stops the glow loop. init wires every
 * listener and observer, while refreshStatus and applyTheme are public entry points that callers
 * invoke later to replay the current stage or recolor the views.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.CombinedVibration
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.alsanex.mtvpn.models.IpApi
import com.alsanex.mtvpn.models.Server
import com.alsanex.mtvpn.models.User
import com.alsanex.mtvpn.ui.messages.MessagesActivity
import com.alsanex.mtvpn.ui.premium.PremiumActivity
import com.alsanex.mtvpn.ui.server_list.ServerListActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Controller responsible for all UI updates and event handling for the home screen. */
class HomeActivityUiController(
    private val stage: MutableLiveData<Int>,
    private val binding: ActivityHomeBinding,
    private val viewModel: HomeController,
    private val sharedViewModel: AppStateHolder,
    private val lifecycleOwner: LifecycleOwner,
) {
    /**
     * Every string lookup, intent, system service and settings store in this class uses the root
     * view's context.
     */
    private val context : Context = binding.root.context
    /**
     * Read once at construction, so every later formatServerLabel call reuses this value even if
     * the preference changes afterward.
     */
    private val userLabel: String = viewModel.preferences.userLabel()
    /**
     * The gateway repository posts probe results into this LiveData; onPingResult treats a null
     * value as a failed probe.
     */
    private val pingState: MutableLiveData<Long?> = MutableLiveData()
    private val tag = "HomeActivityUIController"
    /**
     * Assigned in init, so it is non-null after construction; calls still go through ?. because
     * the property is declared nullable.
     */
    private var drawerController: SettingsPanel? = null
    /**
     * Holds the glow animation that is currently running; setting it to null is what makes the end
     * listeners in animateWaves stop the ping-pong loop.
     */
    private var fadeAnimation: AlphaAnimation? = null
    /**
     * Counts connect taps so that a connect timeout started in showConnectingState can detect that
     * a newer attempt has begun since it was launched.
     */
    private var connectAttempts = 0

    init {
        drawerController =
            SettingsPanel(
                binding.mainNavView,
                lifecycleOwner,
                viewModel.preferences,
                sharedViewModel
            )

        WaveAnimator().start(
            drawableId = R.drawable.avd_wave_out,
            imageView = binding.imgWaves,
            animate = true,
            tintColor = sharedViewModel.colors().primary
        )

        // The pulse overlay starts hidden; pulseBackground raises it to full alpha and then fades
        // it back to 0.
        binding.pulseBg.alpha = 0f

        binding.connectButton.setOnClickListener { onConnectClick(it) }
        binding.cancelButton.setOnClickListener { onDisconnectClick(it) }
        binding.premiumCard.setOnClickListener { onPremiumClick(it) }
        binding.serverCard.setOnClickListener { onServerListClick(it) }
        binding.layoutConnectionInfo.setOnClickListener { onRefreshClick(it) }
        binding.menuCard.setOnClickListener { onNavClick(it) }
        binding.messagesCard.setOnClickListener { onMessagesClick(it) }

        stage.observe(lifecycleOwner) { state -> onStateChanged(state) }
        sharedViewModel.selectedServer().observe(lifecycleOwner) { server -> onServerUpdated(server) }
        // A single counter is captured by the ping observer, so consecutive failures are counted
        // across separate probe results rather than per call.
        val retryCounter = RetryCounter()
        pingState.observe(lifecycleOwner) { ping -> onPingResult(retryCounter, ping) }
        sharedViewModel.userState().observe(lifecycleOwner) { user -> onUserChanged(user) }
        sharedViewModel.servers().observe(lifecycleOwner) { servers -> onServersUpdated(servers) }
        sharedViewModel.ipInfo().observe(lifecycleOwner) { ip ->  onIpChanged(ip)}
    }

    // States: -1 idle, 0 disconnected, 1 connecting, 2 connected, 3 failed
    private fun onStateChanged(state: Int) {
        // Every stage of 0 or above first gets the ready layout, and the branch below then
        // overrides parts of it. For example, stage 1 enables the button here, and
        // showConnectingState then disables it and shows the loader and cancel button. Stage -1
        // skips this step entirely.
        if (state >= 0) {
            showReadyState()
        }
        when {
            (state == -1) -> {
                showIdleState()
            }
            (state == 0) -> {
                showDisconnectedState()
            }
            (state == 1) -> {
                showConnectingState()
            }
            (state == 2) -> {
                // Connected runs the checking layout first to fill the server name and IP, and
                // then the connected layout, which hides the server card and shows or refreshes
                // the ping.
                showCheckingState()
                showConnectedState()
            }
            (state == 3) ->  {
                // Failure reuses the disconnected layout with failed texts. Stage values outside
                // -1..3 get only the ready layout, or nothing at all if they are below -1.
                showDisconnectedState(false) //failed
            }
        }
    }

    /**
     * The argument is ignored; showServerInfo reads the current value from sharedViewModel itself.
     */
    private fun onServerUpdated(server: Server?) {
        showServerInfo()
    }

    private fun onPingResult(retry: RetryCounter, ping: Long?) {
        val settingsStore = FileSettingsStore(context)

        if (ping == null) { //ping failed
            // A null result triggers a reprobe for as long as fewer than 5 consecutive failures
            // have been counted. The reprobe passes pingState again, so its result re-enters this
            // method. With counts 0 through 4 it retries, and the sixth consecutive null falls
            // through to the failure texts.
            if (retry.failures < 5) { // fewer than 5 failures: try again
                retry.failures++
                CoroutineScope(Dispatchers.IO).launch {
                    viewModel.gatewayRepository.probePingTargetProxy(
                        pingState, sharedViewModel.ipInfo(),
                        FileSettingsStore(context).getServicePort())
                }
                // Returning here keeps the failure texts off the screen while a retry is still
                // pending.
                return // Exit to retry
            }
            // Resetting after giving up means the next null result starts a fresh run of five
            // retries.
            retry.failures = 0
            binding.txtPing.text = context.getString(Strings.get_response_failed)
            binding.txtIp.text = context.getString(Strings.no_ip)
            // Storing -1 makes showConnectedState treat the stored ping as missing and start a new
            // check the next time the connected state is shown.
            settingsStore.savePing(-1)
        }

        // This is a separate if and not an else; after the failure branch the value is still null,
        // so this block is skipped.
        if (ping != null) {
            retry.failures = 0
            settingsStore.savePing(ping.toInt())
            // Any non-null result is saved as the last ping, but only values of 0 or more are also
            // stored per server id. For example, 42 saves 42 in both places and shows the
            // Strings.ping text with "42ms".
            if (ping.toInt() >= 0)
                settingsStore.putServerPing(settingsStore.getServer()?.id, ping.toInt())
            binding.txtPing.text = context.getString(Strings.ping, ping.toString() + "ms")
        }
    }

    private fun onUserChanged(user: User?) {
        // A null user leaves the drawer as it was.
        user?.let { drawerController?.bindUser(it) }
    }

    private fun onServersUpdated(list: List<*>?) {
        // The argument is unused; updateListVisibility reads the server list from sharedViewModel.
        updateListVisibility()
    }

    private fun onIpChanged(api: IpApi?) {
        // A null value leaves the IP text unchanged. showDisconnectedState clears ipInfo this way
        // while hiding the layout that shows the IP.
        api?.let {
            binding.txtIp.text = it.ip
            viewModel.preferences.setIp(it.ip)
        }
    }

    private fun onConnectClick(view: View) {
        if (!binding.connectButton.isEnabled)
            return

        // The button is disabled before the stage is read, so a second tap that arrives before the
        // observer reacts is rejected by the check above.
        binding.connectButton.isEnabled = false
        val state = stage.value ?: return

        // Bumping the count before the stage changes makes every pending connect timer from an
        // earlier attempt stale.
        connectAttempts++
        updateConnectButton(false)

        when (state) {
            // From disconnected (0) or failed (3), a tap starts connecting with the connect sound.
            // From any other stage (-1, 1, 2) it goes to 0 with the disconnect sound. For example,
            // a tap while connected (2) sets 0, and the observer then shows the disconnected
            // layout.
            0, 3 -> {
                if (stage.value != 1) {
                    playFeedback(true)
                    // setValue notifies active observers before it returns, so the feedback plays
                    // before the connecting layout is applied.
                    stage.value = 1
                }
            }
            else -> {
                if (stage.value != 0) {
                    playFeedback(false)
                    stage.value = 0
                }
            }
        }
    }

    private fun onDisconnectClick(view: View) {
        // Cancel always moves the stage to 0, whatever it was before.
        stage.value = 0
        playFeedback(false)
    }

    private fun onPremiumClick(view: View) {
        openPremium()
    }

    private fun onServerListClick(view: View) {
        // The card is disabled while connecting, but the 20-second timeout re-enables it. After
        // that, a tap here aborts the still-connecting attempt by setting stage 0 before the list
        // opens. The !! throws if stage has no value.
        if (!binding.serverCard.isEnabled) return
        if (stage.value!! == 1) stage.value = 0
        val i = Intent(context, ServerListActivity::class.java)
        context.startActivity(i)
    }

    private fun onRefreshClick(view: View) {
        // The info layout is visible only in the connected layout, and showConnectedState makes it
        // visible before it calls performClick on it, so that call gets past this guard.
        if (binding.layoutConnectionInfo.visibility == View.INVISIBLE)
            return

        binding.txtPing.text = context.getString(Strings.checking)
        val server = sharedViewModel.selectedServer().value
        // Only update IP if it is empty
        if (server?.ip.isNullOrBlank()) {
            binding.txtIp.text = context.getString(Strings.checking)
        }

        CoroutineScope(Dispatchers.IO).launch {
            // A server whose ping field equals "fake" is measured directly; any other server is
            // probed through the proxy on the stored service port. Both paths report into
            // pingState.
            if (sharedViewModel.selectedServer().value?.ping == "fake") {
                viewModel.gatewayRepository.measurePing(pingState)
            } else {
                viewModel.gatewayRepository.probePingTargetProxy(
                    pingState, sharedViewModel.ipInfo(),
                        FileSettingsStore(context).getServicePort())
            }
        }
    }

    // Method for the main drawer button
    private fun onNavClick(view: View) {
        binding.drawerLayout.openDrawer(binding.mainNavView)
    }

    private fun onMessagesClick(view: View) {
        val intent = Intent(context, MessagesActivity::class.java)
        context.startActivity(intent)
    }

    // Method to handle waves animation
    private fun animateWaves(enabled: Boolean = true) {
        // Cancel any existing animation
        if (!enabled) {
            // Clearing the view animation and nulling the field together stop the loop, because
            // both end listeners return early when the field is null.
            binding.imgGlow.clearAnimation()
            fadeAnimation?.cancel()
            fadeAnimation = null
            binding.imgGlow.alpha = 0.1f // Maintain final state
            return
        }

        // Set initial state
        binding.imgGlow.alpha = 1f

        // Create fade in/out animation
        fadeAnimation = AlphaAnimation(0.1f, 0.4f).apply {
            // Each half lasts 500 ms, so one full cycle, 0.1 up to 0.4 and back down to 0.1, takes
            // one second before animateWaves starts it again.
            duration = 500
            setAnimationListener(object : Animation.AnimationListener {

                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation) {
                    // A loop that was stopped while this half was running must not start the
                    // fading-down half.
                    if (fadeAnimation == null) return

                    fadeAnimation = AlphaAnimation(0.4f, 0.1f).apply {
                        duration = 500
                        setAnimationListener(object : Animation.AnimationListener {

                            override fun onAnimationStart(animation: Animation) {}

                            override fun onAnimationEnd(animation: Animation) {
                                if (fadeAnimation == null) return
                                // Recursing with the default argument builds a fresh rising half
                                // and resets the view alpha to 1, which continues the loop until
                                // the field is nulled.
                                animateWaves()
                            }

                            override fun onAnimationRepeat(animation: Animation) {}

                        })
                    }
                    binding.imgGlow.startAnimation(fadeAnimation)
                }
            })
        }

        binding.imgGlow.startAnimation(fadeAnimation)
    }

    // Method to open premium activity
    private fun openPremium() {
        val i = Intent(context, PremiumActivity::class.java)
        context.startActivity(i)
    }

    // Method to update connect button state
    private fun updateConnectButton(enabled: Boolean) {
        // Only the connect timeout passes true: it hides the loader, fades in the connected
        // indicator and re-enables the button. Passing false only hides the indicator and leaves
        // the button's enabled state alone.
        if (enabled) {
            binding.loadingView.visibility = View.GONE
            binding.connectedIndicator.visibility = View.VISIBLE
            binding.txtConnectTap.text = context.getString(Strings.tap_to_disconnect)
            binding.connectButton.isEnabled = true
            val fadeIn = AlphaAnimation(0.0f, 1.0f).apply {
                duration = 300
                // fillAfter keeps the indicator at full alpha once the 300 ms fade ends.
                fillAfter = true
            }
            binding.connectedIndicator.startAnimation(fadeIn)
        } else {
            binding.connectedIndicator.visibility = View.INVISIBLE
            binding.connectedIndicator.clearAnimation()
        }
    }

    // Method to handle background pulse animation
    private fun pulseBackground() {
        val fadeDuration = 500L

        // The overlay appears at full alpha at once, stays for 1.5 seconds, and then fades out
        // over 500 ms.
        binding.pulseBg.alpha = 1f

        // The coroutine runs on Main because both the delayed animation start and the end listener
        // change views.
        CoroutineScope(Dispatchers.Main).launch {
            delay(1500) // Wait 1.5 seconds

            val fadeOutAnim = AlphaAnimation(1.0f, 0.0f).apply {
                duration = fadeDuration
                setAnimationListener(object : Animation.AnimationListener {

                    override fun onAnimationStart(animation: Animation) {}

                    override fun onAnimationRepeat(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        // Without fillAfter, the view would return to its own alpha of 1 when the
                        // animation ends; setting 0 here keeps the overlay hidden.
                        binding.pulseBg.alpha = 0f
                    }
                })
            }

            fadeOutAnim.duration = fadeDuration
            binding.pulseBg.startAnimation(fadeOutAnim)
        }
    }

    // Method to set servers card enabled state
    private fun updateCardEnabled(enabled: Boolean) {
        val baseColor = ContextCompat.getColor(context, R.color.glass_surface)

        binding.serverCard.isEnabled = enabled
        var color = baseColor

        if (!enabled) {
            // Keep the original alpha and take the RGB of the faded color
            val faded = blend(baseColor, ratio = 0.7f)

            // color still equals baseColor at this point, so the disabled color keeps the base
            // alpha and takes only its RGB channels from the blended color.
            val a = Color.alpha(color)
            val r = Color.red(faded)
            val g = Color.green(faded)
            val b = Color.blue(faded)

            color = Color.argb(a, r, g, b)
        }

        // The color is applied in both cases, so enabling the card restores the unblended base
        // color.
        binding.serverCard.setCardBackgroundColor(color)
    }

    // Method for show ready state ui when
    // not connected to any server yet
    private fun showReadyState() {
        // Enable button
        binding.connectButton.isEnabled = true
        binding.serverCard.visibility = View.VISIBLE
        binding.loadingView.visibility = View.GONE
        binding.cancelButton.visibility = View.GONE
    }

    private fun showCheckingState() {
        binding.loadingView.visibility = View.GONE
        binding.cancelButton.visibility = View.GONE
        // These placeholders remain on screen only when no server is selected; otherwise the block
        // below replaces the name and IP.
        binding.txtServerName.text = context.getString(Strings.checking)
        binding.txtIp.text = context.getString(Strings.checking)
        binding.txtPing.text = context.getString(Strings.checking)

        updateConnectButton(false)
        updateCardEnabled(true)
        binding.txtServerLabel.text = formatServerLabel(context, sharedViewModel.selectedServer().value, userLabel)

        // Update server details immediately
        val server = sharedViewModel.selectedServer().value
        if (server != null) {
            binding.txtServerName.text = server.name
            if (server.ip.isNullOrBlank()) {
                // A blank server IP also writes the unknown text into preferences, not just onto
                // the screen.
                viewModel.preferences.setIp(context.getString(Strings.unknown))
                binding.txtIp.text = context.getString(Strings.unknown)
            } else {
                viewModel.preferences.setIp(server.ip)
                binding.txtIp.text = server.ip
            }
        }
    }

    // Method for show connected ui
    private fun showConnectedState() {
        binding.loadingView.visibility = View.GONE
        binding.cancelButton.visibility = View.GONE
        binding.imgWaves.visibility = View.VISIBLE
        binding.imgConnect.setColorFilter(sharedViewModel.colors().primary, PorterDuff.Mode.SRC_IN)
        binding.connectButton.isEnabled = true

        // Stops the glow loop that showConnectingState started.
        animateWaves(false)
        pulseBackground()
        updateConnectButton(false)

        binding.txtStatus.text = context.getString(Strings.connected)
        binding.txtConnectTap.text = context.getString(Strings.tap_to_disconnect)
        // The info layout must be visible before performClick, because onRefreshClick returns
        // early while it is INVISIBLE.
        binding.serverCard.visibility = View.INVISIBLE
        binding.layoutConnectionInfo.visibility = View.VISIBLE

        // Without a stored ping or a known IP, run a fresh check
        if (FileSettingsStore(context).getPing() < 0 ||
            sharedViewModel.selectedServer().value?.ip.isNullOrBlank() ) {
            // For example, after a failed probe the stored ping is -1, so this click starts a new
            // probe instead of showing a stale value.
            binding.layoutConnectionInfo.performClick()
        } else {
            binding.txtPing.text = context.getString(Strings.ping, FileSettingsStore(context).getPing().toString() + "ms")
        }
    }

    // Method for show connecting state ui
    private fun showConnectingState() {
        binding.loadingView.visibility = View.VISIBLE
        binding.cancelButton.visibility = View.VISIBLE

        animateWaves()

        updateCardEnabled(false)

        // Show fetching data
        binding.txtStatus.text = context.getString(Strings.connecting)
        binding.txtConnectTap.text = context.getString(Strings.fetching_data)

        // Disable button while connecting
        binding.connectButton.isEnabled = false

        // Re-enable the controls if still not connected after 20 seconds
        CoroutineScope(Dispatchers.IO).launch {
            // The snapshot already includes this attempt, because onConnectClick increments the
            // count before it sets stage 1. If the count is 3 here and another tap raises it to 4
            // within 20 seconds, this timer does nothing.
            val prevCount = connectAttempts
            delay(20 * 1000)
            // The !! throws if stage has no value when the timeout expires.
            val stateNow = stage.value!!
            // Re-enables only if the stage is still connecting and no connect tap has happened
            // since this timer started, so an older timer never touches a newer attempt.
            if (stateNow == 1 && prevCount == connectAttempts) {
                // Views may only change on the main thread, so the re-enable work switches back
                // there from IO.
                withContext(Dispatchers.Main) {
                    // Re-enabling the card lets onServerListClick abort the stuck attempt, and the
                    // button then shows the tap_to_disconnect text.
                    updateCardEnabled(true)
                    updateConnectButton(true)
                }
            }
        }
    }

    // Method for show disconnected state
    // If value is true : disconnected
    // otherwise failed
    private fun showDisconnectedState(value: Boolean = true) {
        binding.imgWaves.visibility = View.INVISIBLE
        binding.loadingView.visibility = View.GONE

        binding.cancelButton.visibility = View.GONE

        // A gray icon marks the not-connected look; applyTheme recolors it according to the stage.
        binding.imgConnect.setColorFilter(ContextCompat.getColor(context, R.color.gray), PorterDuff.Mode.SRC_IN)

        // Enable Card
        updateCardEnabled(true)

        // Enable button to Retry
        binding.connectButton.isEnabled = true

        animateWaves(false)

        binding.serverCard.visibility = View.VISIBLE
        binding.layoutConnectionInfo.visibility = View.INVISIBLE
        // Clear IP
        sharedViewModel.ipInfo().value = null

        // Update Tab Text
        updateConnectButton(false)
        if (value) { // Disconnected
            binding.txtStatus.text = context.getString(Strings.disconnected)
            binding.txtConnectTap.text = context.getString(Strings.tap_to_connect)
        } else { // Connection Failed
            binding.txtStatus.text = context.getString(Strings.failed)
            binding.txtConnectTap.text = context.getString(Strings.tap_to_try)
        }
    }

    // Method for show idle state ui
    private fun showIdleState() {
        binding.imgWaves.visibility = View.INVISIBLE

        binding.imgConnect.setColorFilter(ContextCompat.getColor(context, R.color.gray), PorterDuff.Mode.SRC_IN)

        // Idle shows the loader, disables the connect button and hides both the server card and
        // the connection info.
        binding.loadingView.visibility = View.VISIBLE
        binding.cancelButton.visibility = View.GONE

        binding.connectButton.isEnabled = false

        animateWaves(false)

        binding.txtStatus.text = context.getString(Strings.disconnected)
        binding.txtConnectTap.text = context.getString(Strings.tap_to_connect)

        binding.layoutConnectionInfo.visibility = View.INVISIBLE
        binding.serverCard.visibility = View.INVISIBLE
        // Update Tab Text
        updateConnectButton(false)
        // Clicking the menu card runs onNavClick, so every time the idle stage is shown, the
        // navigation drawer opens.
        binding.menuCard.performClick()
    }

    // Method to set progress bar tint color
    private fun setProgressTint(color: Int) {
        // The same single-color list tints both the indeterminate animation and the determinate
        // progress.
        val colorStateList = ColorStateList.valueOf(color)
        binding.progressBar.indeterminateTintList = colorStateList
        binding.progressBar.progressTintList = colorStateList
    }

    // Method for vibrate device and play audio on connect or disconnect
    private fun playFeedback(connect: Boolean) {
        // Haptic feedback (one-shot vibration)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31 and later vibrate through VibratorManager, API 26 to 30 use Vibrator with a
            // VibrationEffect, and older versions use the deprecated millisecond call; every path
            // vibrates for 25 ms.
            val vibratorManager =
                context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            val vibrationEffect = VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE)
            vibratorManager.vibrate(CombinedVibration.createParallel(vibrationEffect))
        } else {
            val vibrator =
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        /* milliseconds = */ 25,
                        /* amplitude = */ VibrationEffect.DEFAULT_AMPLITUDE,
                    ),
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(25)
            }
        }

        // Choose audio based on action
        val resId = if (connect) R.raw.aud_connect else R.raw.aud_disconnect

        // The sonification usage and content type mark these sounds as short interface feedback
        // rather than media.
        val attributes =
            AudioAttributes
                .Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build()

        // MediaPlayer.create returns null when the player cannot be created, so both following
        // calls use ?. and failure means silence.
        val player = MediaPlayer.create(context, resId, attributes, 0)
        // Each call creates its own player, and that player releases itself once playback
        // finishes.
        player?.setOnCompletionListener(MediaPlayer.OnCompletionListener { mp -> mp.release() })
        player?.start()
    }

    /**
     * Replays the current stage through onStateChanged so every view is reset to match it; nothing
     * happens if stage has no value.
     */
    fun refreshStatus() = stage.value?.let(::onStateChanged)

    // Method to apply theme on ui
    fun applyTheme() {
        val primary: Int = sharedViewModel.colors().primary
        val secondary: Int = sharedViewModel.colors().secondary
        val textColor = ContextCompat.getColor(context, R.color.textColor)

        binding.premiumCard.setCardBackgroundColor(primary)
        binding.cancelButton.setCardBackgroundColor(primary)

        binding.imgPremium.setColorFilter(secondary)
        binding.imgCancel.setColorFilter(secondary)

        binding.txtPremium.setTextColor(secondary)
        binding.imgGlow.setColorFilter(primary)

        // Get the GradientDrawable from the view's background
        val bgInfo = binding.glowBackground.background as GradientDrawable
        // Update the color while keeping all other XML properties
        bgInfo.setColor(primary)

        binding.messagesCard.setCardBackgroundColor(primary)

        binding.imgMessages.setColorFilter(secondary)
        binding.txtMessages.setTextColor(secondary)

        // Get & mutate the drawable
        val strokeDrawable = binding.messagesBadge.background?.mutate() as? GradientDrawable

        // Apply the new stroke color
        // resources.displayMetrics.density converts 2dp to the correct pixels
        strokeDrawable?.setStroke((2 * context.resources.displayMetrics.density).toInt(), primary)

        // Menu card
        binding.menuCard.setCardBackgroundColor(primary)

        // Menu icon and text colors
        binding.imgMenu.setColorFilter(secondary)
        binding.txtMenu.setTextColor(secondary)

        // Connect button
        binding.connectButton.setCardBackgroundColor(primary)

        binding.connectButtonInner.setCardBackgroundColor(ContextCompat.getColor(context, R.color.connectBtnInner))
        binding.imgConnectRing.setColorFilter(primary, PorterDuff.Mode.SRC_IN)

        binding.gradientBackground.background =
            sharedViewModel.colors().gradient
        // Reapplies the card color for its current enabled state; that color comes from the
        // glass_surface resource, not from the theme.
        updateCardEnabled(binding.serverCard.isEnabled)

        // Selected server texts
        binding.txtSelectedServerName.setTextColor(textColor)
        // Both selected-server texts use the fixed textColor resource rather than a theme color.
        binding.txtSelectedServerLabel.setTextColor(textColor)

        binding.txtIp.setTextColor(primary)
        binding.txtServerLabel.setTextColor(primary)

        binding.imgIp.setColorFilter(primary)

        binding.imgServerLabel.setColorFilter(primary)

        // update connect btn icon color
        stage.value?.let { state ->
            if (state > 1) binding.imgConnect.setColorFilter(primary)
            else binding.imgConnect.setColorFilter(ContextCompat.getColor(context, R.color.switchOffIconColor))
        }
        // Restarts the wave animation so that it uses the new primary tint.
        WaveAnimator().start(
            drawableId = R.drawable.avd_wave_out,
            imageView = binding.imgWaves,
            animate = true,
            tintColor = primary
        )

        // settings and drawer item selection
        drawerController?.applyColors()
        // Recolors the drawer first and then tints the progress bar to match the primary color.
        setProgressTint(primary)
    }

    // Method to update list visibility
    private fun updateListVisibility() {
        // A new settings store is created on each call to read the stored inbox value.
        val serverList = sharedViewModel.servers().value
        val inbox = FileSettingsStore(context).getInbox()
        // The badge is shown only when MessagesBadge.isShown accepts the current server list
        // together with the stored inbox value.
        binding.messagesBadge.visibility = if (
            MessagesBadge.isShown(serverList, inbox)
        ) View.VISIBLE else View.GONE
    }

    // Method to update server info
    private fun showServerInfo() {
        // With no server selected, the flag and texts keep whatever was shown before.
        val selectedServer = sharedViewModel.selectedServer().value

        if (selectedServer != null) {
            // The flag image is looked up by the server's location, and Glide loads it with shared
            // ImageOptions, crops it to a circle and draws it into imgFlag.
            val url = FlagUrls.forLocation(selectedServer.location)

            val request =
                Glide
                    .with(context)
                    .load(url)

            request.apply(
                ImageOptions.create(context)
            ).circleCrop().into(binding.imgFlag)

            // The label uses the userLabel read at construction, the same one showCheckingState
            // passes.
            binding.txtSelectedServerLabel.text =
                formatServerLabel(context, selectedServer, userLabel)
            binding.txtSelectedServerName.text = selectedServer.name
        }
    }
}
