/*
 * A screen where the user enters an access code, registers this device with it, and then moves on
 * to the home screen or a server picker. A submit locks the inputs, sets `submitting` and passes
 * the code to the view model's `registerDevice` together with `userLiveData`. The observer sends
 * the result to `handleUserLoaded`, which either shows an error, opens `DevicesActivity` when this
 * device is not in the user's device list, or calls `submitCode`. `submitCode` runs `authenticate`
 * on an IO coroutine and hands the `Outcome` back to the main thread for navigation. The shared
 * `submitting` flag blocks repeat submits, drops results that arrive with no submit pending, and
 * stops `onResume` from redrawing while a request is in flight.
 */
package com.alsanex.mtvpn.ui.premium

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.models.User
import com.alsanex.mtvpn.ui.devices.DevicesActivity
import com.alsanex.mtvpn.ui.home.HomeActivity
import com.alsanex.mtvpn.ui.server_list.ServerListActivity
import unnamed.ActivityPremiumBinding
import unnamed.SessionRepository.Outcome
import unnamed.BaseActivity
import kotlinx.coroutines.CoroutineScope
import unnamed.DeviceInfo
import unnamed.DeviceRegistrationController
import kotlinx.coroutines.Dispatchers
import unnamed.PickerHelper
import unnamed.Strings
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.viewModelForClass

class PremiumActivity : BaseActivity<ActivityPremiumBinding, DeviceRegistrationController>(R.layout.activity_premium) {

    /**
     * True from a submit until `handleUserLoaded` accepts a result.
     */
    private var submitting = false
    /**
     * Resolved lazily through Koin's `viewModelForClass`, with synchronized initialization so one
     * instance is used.
     */
    override val viewModel: DeviceRegistrationController by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        viewModelForClass(DeviceRegistrationController::class).value
    }
    /**
     * onCreated already calls updateUi, so the first onResume after creation skips it to avoid a
     * second refresh.
     */
    private var skipNextResume = true
    private val userLiveData = MutableLiveData<User?>()

    private val pickerHelper = PickerHelper(this)

    /**
     * Set in `onCreated`. `isDeviceRegistered` reads it, so calling that method earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var devInfo: DeviceInfo

    fun onSubmitClick(view: View) {
        if (submitting) {
            return
        }

        // Null text becomes an empty string, and surrounding whitespace is dropped.
        var code = (getBinding() as ActivityPremiumBinding).codeInput.text?.toString()?.trim().orEmpty()

        // An empty code falls back to the free tier when the view model allows it
        if (code.isEmpty()) {
            if (viewModel.isEnabled()) {
                (getBinding() as ActivityPremiumBinding).codeInput.setText("freemium")
                code = "freemium"
            } else {
                return
            }
        }

        // Locks the input and hides the error text before the request, so a stale message does not
        // stay on screen while waiting.
        binding.codeIcon.setColorFilter(
            ContextCompat.getColor(this, R.color.light_gray)
        )
        view.isEnabled = false
        binding.codeInput.isEnabled = false
        setProgressVisible(visible = false)

        // Set before `registerDevice`, so that even a result delivered synchronously through
        // `setValue` is accepted by `handleUserLoaded`.
        submitting = true
        // The URL is the gateway's `dest`, or an empty string when the gateway value is null.
        viewModel.registerDevice(
            url = getRepository().getGateway().value?.dest.orEmpty(),
            code = code,
            devInfo = devInfo,
            liveData = userLiveData
        )

    }

    /**
     * Unlocks the code field after `updateUi` has locked it for a registered, active user, so that
     * a different code can be entered.
     */
    fun onEditClick(view: View) {
        binding.submitButton.isEnabled = true
        binding.codeInput.isEnabled = true
        binding.codeIcon.setColorFilter(
            ContextCompat.getColor(this, R.color.colorPrimaryVariant)
        )
        setProgressVisible(visible = false)
    }

    /**
     * With `submitting` cleared, the order is: a null user gives the invalid-code error, an
     * unregistered device goes to `DevicesActivity`, then `active` decides between `submitCode`
     * and the can't-use error.
     */
    fun handleUserLoaded(user: User?) {
        if (!submitting) {
            return
        }

        submitting = false

        if (user == null) {
            showInvalidCode()
            return
        }

        if (!isDeviceRegistered(user)) {
            setProgressVisible(visible = false)
            // Publishes the user as the repository's current user before leaving. Because
            // `submitting` is now false, returning here makes `onResume` redraw from that user.
            getRepository().getCurrentUser().value = user
            startActivity(DevicesActivity.newIntent(this, false))
            return
        }

        // Only `active == 1` proceeds. Any other value, for example 0, shows the can't-use error.
        if (user.active == 1) {
            submitCode(user)
        } else {
            showCantUseCode()
        }
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        // Must come before the observer and `updateUi`, since both can reach `isDeviceRegistered`,
        // which reads `devInfo`.
        devInfo = DeviceInfo(activity = this)

        binding.submitButton.setOnClickListener(::onSubmitClick)
        binding.changeCodeLink.setOnClickListener(::onEditClick)
        // The observer is bound to this activity's lifecycle, so results are delivered only while
        // it is started.
        userLiveData.observe(this) { user -> handleUserLoaded(user) }
        setProgressVisible(visible = false)

        updateUi(getRepository().getCurrentUser().value)
        applyTheme()
    }

    private fun navigateNext(pickServer: Boolean) {
        val intent = Intent(this, HomeActivity::class.java)

        // Clears the task, so this screen and everything below it are gone after navigation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        if (pickServer) {
            // The picker opens first, with back disabled, and carries the home intent as
            // `destination_intent`.
            val serverListIntent = Intent(this, ServerListActivity::class.java)
            serverListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            serverListIntent.putExtra("disable_back", true)
            serverListIntent.putExtra("destination_intent", intent)
            startActivity(serverListIntent)
        } else {
            startActivity(intent)
        }

        finish()
    }

    private fun applyTheme() {
        val primaryColor = appState.getThemeColors().getPrimaryColor()
        val darkerColor = appState.getThemeColors().getDarkerColor()

        window.statusBarColor = primaryColor
        (binding.header.background as GradientDrawable).setColor(primaryColor)
        binding.titleText.setTextColor(darkerColor)
        binding.featureText1.setTextColor(darkerColor)
        binding.featureText2.setTextColor(darkerColor)
        binding.featureText3.setTextColor(darkerColor)
        binding.featureText4.setTextColor(darkerColor)
        binding.featureText5.setTextColor(darkerColor)
        binding.featureText6.setTextColor(darkerColor)

        binding.featureIcon1.setColorFilter(darkerColor)
        binding.featureIcon2.setColorFilter(darkerColor)
        binding.featureIcon3.setColorFilter(darkerColor)
        binding.featureIcon4.setColorFilter(darkerColor)
        binding.featureIcon5.setColorFilter(darkerColor)
        binding.featureIcon6.setColorFilter(darkerColor)
    }

    override fun onResume() {
        // On returns after the first resume, such as coming back from `DevicesActivity`, the
        // screen is redrawn from the repository's current user, except while a submit is pending.
        if (skipNextResume) {
            skipNextResume = false
        } else if (!submitting) {
            updateUi(getRepository().getCurrentUser().value)
        }

        super.onResume()
    }

    fun updateUi(user: User?) {
        when {
            user == null -> {
                binding.submitButton.isEnabled = true
                binding.codeIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryVariant))
                binding.codeInput.isEnabled = true
                binding.changeCodeLabel.text = null
                binding.changeCodeLink.text = null
                setProgressVisible(false)
            }

            // A user is loaded, but this device is not listed or the account is not active. The
            // error is shown and the code is kept in the field so it can be corrected.
            !isDeviceRegistered(user) || user.active != 1 -> {
                showCantUseCode()
                binding.codeInput.setText(user.code)
            }

            else -> {
                // The registered, active state: input locked, green icon, and the change-code link
                // shown so that `onEditClick` can unlock the field.
                setProgressVisible(false)
                binding.submitButton.isEnabled = false
                binding.codeInput.isEnabled = false
                binding.codeIcon.setColorFilter(ContextCompat.getColor(this, R.color.green))
                binding.changeCodeLabel.text = getString(Strings.change_code)
                binding.changeCodeLink.text = getString(Strings.click_here)
                binding.codeInput.setText(user.code)
            }
        }
    }

    fun isDeviceRegistered(user: User?): Boolean {
        // False for a null user or a null device list; true only when some device uid equals this
        // device's id. devInfo must be set in onCreated first.
        return user?.devices?.any { it.uid == devInfo.getDeviceId() } == true
    }

    /**
     * `Ok` opens the picker only when no server is selected yet. The three failure-like outcomes
     * always open the picker, and `InvalidAccount` stays on this screen with an error.
     */
    fun handleOutcome(outcome: Outcome) {
        when (outcome) {
            Outcome.InvalidAccount -> showCantUseCode()
            Outcome.Ok -> navigateNext(pickServer = getRepository().getSelectedServer().value == null)
            Outcome.EmptyServers, Outcome.Failed, Outcome.SelectedServerMissing -> navigateNext(
                pickServer = true
            )
        }
    }


    fun submitCode(user: User) {
        setProgressVisible(visible = false)
        updateUi(user)
        binding.submitButton.isEnabled = false
        binding.codeInput.isEnabled = false

        // `authenticate` runs off the main thread and may call `pickerHelper.show()` through its
        // callback. The outcome is switched to Main before any view is touched.
        CoroutineScope(Dispatchers.IO).launch {
            viewModel.authenticate(getRepository(), user) {
                pickerHelper.show()
            }.also { outcome: Outcome ->
                withContext(Dispatchers.Main) {
                    handleOutcome(outcome)
                }
            }
        }
    }

    /**
     * Despite its name, this method only toggles the error text: true shows it and false hides it
     * (`GONE`).
     */
    fun setProgressVisible(visible: Boolean) {
        binding.errorText.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Reached for an inactive account, an unregistered device or an `InvalidAccount` outcome. It
     * unlocks the input like `showInvalidCode` does, but shows a different message.
     */
    fun showCantUseCode() {
        binding.submitButton.isEnabled = true
        binding.codeIcon.setColorFilter(
            ContextCompat.getColor(this, R.color.colorPrimaryVariant)
        )
        binding.codeInput.isEnabled = true
        binding.errorText.setText(
            Strings.cant_use_code
        )
        setProgressVisible(visible = true)
    }

    /**
     * Reached only when `registerDevice` yields a null user for a pending submit.
     */
    fun showInvalidCode() {
        binding.submitButton.isEnabled = true
        binding.codeIcon.setColorFilter(
            ContextCompat.getColor(this, R.color.colorPrimaryVariant)
        )
        binding.codeInput.isEnabled = true
        binding.errorText.setText(Strings.invalid_code)
        setProgressVisible(visible = true)
    }
}
