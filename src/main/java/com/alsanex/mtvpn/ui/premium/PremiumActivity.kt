package com.alsanex.mtvpn.ui.premium

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.models.User
import com.alsanex.mtvpn.ui.devices.DevicesActivity
import com.alsanex.mtvpn.ui.home.HomeActivity
import com.alsanex.mtvpn.ui.server_list.ServerListActivity
import unnamed.ActivityPremiumBinding
import unnamed.SessionRepository.Outcome
import unnamed.BaseActivity
import unnamed.Callback
import unnamed.ColorResolver
import kotlinx.coroutines.CoroutineScope
import unnamed.DeviceInfo
import kotlinx.coroutines.Dispatchers
import unnamed.PickerHelper
import unnamed.PremiumViewModel
import unnamed.Strings
import unnamed.ViewModelResolver
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PremiumActivity : BaseActivity<ActivityPremiumBinding, PremiumViewModel>(R.layout.activity_premium) {

    /**
     * Set from submit until handleUserLoaded runs. It blocks double submits and gates resume
     * refreshes.
     */
    private var submitting = false
    override val viewModel: PremiumViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelResolver.resolve(this, null, PremiumViewModel::class, null)
    }
    /**
     * setupViews already calls updateUi, so the first onResume after creation skips it to avoid a
     * second refresh.
     */
    private var skipNextResume = true
    private val userLiveData = Callback<User?>()

    private val pickerHelper = PickerHelper(this)

    private lateinit var devInfo: DeviceInfo

    fun onSubmitClick(view: View) {
        if (submitting) {
            return
        }

        // Null text becomes an empty string, and whitespace is trimmed before the empty check.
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

        (getBinding() as ActivityPremiumBinding).codeIcon.setColorFilter(
            ColorResolver.getColor(this, R.color.light_gray)
        )
        // Button and input stay locked until an error or the edit link re-enables them.
        view.isEnabled = false
        (getBinding() as ActivityPremiumBinding).codeInput.isEnabled = false
        // Hides any error left from an earlier attempt.
        setProgressVisible(visible = false)

        submitting = true
        // With no gateway value, an empty url is sent.
        viewModel.registerDevice(
            url = getRepository().getGateway().value?.dest.orEmpty(),
            code = code,
            devInfo = devInfo,
            liveData = userLiveData
        )

    }

    /**
     * Unlocks the input so a new code can be entered.
     */
    fun onEditClick(view: View) {
        (getBinding() as ActivityPremiumBinding).submitButton.isEnabled = true
        (getBinding() as ActivityPremiumBinding).codeInput.isEnabled = true
        (getBinding() as ActivityPremiumBinding).codeIcon.setColorFilter(
            ColorResolver.getColor(this, R.color.colorPrimaryVariant)
        )
        setProgressVisible(visible = false)
    }

    fun handleUserLoaded(user: User?) {
        // Results that arrive when no submit is pending are ignored, e.g. a value redelivered to a
        // new observer.
        if (!submitting) {
            return
        }

        submitting = false

        // A null user means the code was rejected.
        if (user == null) {
            showInvalidCode()
            return
        }

        if (!isDeviceRegistered(user)) {
            setProgressVisible(visible = false)
            // Stores the user before leaving, so the updateUi call from onResume sees it when this
            // screen returns.
            getRepository().getCurrentUser().value = user
            startActivity(DevicesActivity.newIntent(this, false))
            return
        }

        // Only active == 1 counts as a usable account. Any other value shows the can't-use error.
        if (user.active == 1) {
            submitCode(user)
        } else {
            showCantUseCode()
        }
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // Must run before anything calls isDeviceRegistered, since devInfo is lateinit.
        devInfo = DeviceInfo(activity = this)

        (getBinding() as ActivityPremiumBinding).submitButton.setOnClickListener(::onSubmitClick)
        (getBinding() as ActivityPremiumBinding).changeCodeLink.setOnClickListener(::onEditClick)
        // Observed with this activity's lifecycle, so results are only handled while it is active.
        userLiveData.observe(this) { user -> handleUserLoaded(user) }
        setProgressVisible(visible = false)

        updateUi(getRepository().getCurrentUser().value)
        applyTheme()
    }

    private fun navigateNext(pickServer: Boolean) {
        val intent = Intent(this, HomeActivity::class.java)

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        if (pickServer) {
            // The server list gets the cleared-task Home intent as its destination, and back is
            // disabled there.
            val serverListIntent = Intent(this, ServerListActivity::class.java)
            serverListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            serverListIntent.putExtra("disable_back", true)
            serverListIntent.putExtra("destination_intent", intent)
            startActivity(serverListIntent)
        } else {
            startActivity(intent)
        }

        // The premium screen is removed either way.
        finish()
    }

    private fun applyTheme() {
        val primaryColor = getRepository().getThemeColors().getPrimaryColor()
        val darkerColor = getRepository().getThemeColors().getDarkerColor()

        window.statusBarColor = primaryColor
        (((getBinding() as ActivityPremiumBinding).header.background) as GradientDrawable).setColor(primaryColor)
        (getBinding() as ActivityPremiumBinding).titleText.setTextColor(darkerColor)
        (getBinding() as ActivityPremiumBinding).featureText1.setTextColor(darkerColor)
        (getBinding() as ActivityPremiumBinding).featureText2.setTextColor(darkerColor)
        (getBinding() as ActivityPremiumBinding).featureText3.setTextColor(darkerColor)
        (getBinding() as ActivityPremiumBinding).featureText4.setTextColor(darkerColor)
        (getBinding() as ActivityPremiumBinding).featureText5.setTextColor(darkerColor)
        (getBinding() as ActivityPremiumBinding).featureText6.setTextColor(darkerColor)

        (getBinding() as ActivityPremiumBinding).featureIcon1.setColorFilter(darkerColor)
        (getBinding() as ActivityPremiumBinding).featureIcon2.setColorFilter(darkerColor)
        (getBinding() as ActivityPremiumBinding).featureIcon3.setColorFilter(darkerColor)
        (getBinding() as ActivityPremiumBinding).featureIcon4.setColorFilter(darkerColor)
        (getBinding() as ActivityPremiumBinding).featureIcon5.setColorFilter(darkerColor)
        (getBinding() as ActivityPremiumBinding).featureIcon6.setColorFilter(darkerColor)
    }

    override fun onResume() {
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
                (getBinding() as ActivityPremiumBinding).submitButton.isEnabled = true
                (getBinding() as ActivityPremiumBinding).codeIcon.setColorFilter(ColorResolver.getColor(this, R.color.colorPrimaryVariant))
                (getBinding() as ActivityPremiumBinding).codeInput.isEnabled = true
                (getBinding() as ActivityPremiumBinding).changeCodeLabel.text = null
                (getBinding() as ActivityPremiumBinding).changeCodeLink.text = null
                setProgressVisible(false)
            }

            // A known user on an unregistered device or with an inactive account keeps its code in
            // the input beside the error.
            !isDeviceRegistered(user) || user.active != 1 -> {
                showCantUseCode()
                (getBinding() as ActivityPremiumBinding).codeInput.setText(user.code)
            }

            else -> {
                // A registered, active user locks the input and offers the change-code link
                // instead.
                setProgressVisible(false)
                (getBinding() as ActivityPremiumBinding).submitButton.isEnabled = false
                (getBinding() as ActivityPremiumBinding).codeInput.isEnabled = false
                (getBinding() as ActivityPremiumBinding).codeIcon.setColorFilter(ColorResolver.getColor(this, R.color.green))
                (getBinding() as ActivityPremiumBinding).changeCodeLabel.text = getString(Strings.change_code)
                (getBinding() as ActivityPremiumBinding).changeCodeLink.text = getString(Strings.click_here)
                (getBinding() as ActivityPremiumBinding).codeInput.setText(user.code)
            }
        }
    }

    fun isDeviceRegistered(user: User?): Boolean {
        // False for a null user or a null device list; true only when some device uid equals this
        // device's id. devInfo must be set in setupViews first.
        return user?.devices?.any { it.uid == devInfo.getDeviceId() } == true
    }

    fun handleOutcome(outcome: Outcome) {
        when (outcome) {
            Outcome.InvalidAccount -> showCantUseCode()
            // The server list is shown only when no server is selected yet.
            Outcome.Ok -> navigateNext(pickServer = getRepository().getSelectedServer().value == null)
            // These outcomes always route through the server list.
            Outcome.EmptyServers, Outcome.Failed, Outcome.SelectedServerMissing -> navigateNext(
                pickServer = true
            )
        }
    }


    fun submitCode(user: User) {
        setProgressVisible(visible = false)
        updateUi(user)
        (getBinding() as ActivityPremiumBinding).submitButton.isEnabled = false
        (getBinding() as ActivityPremiumBinding).codeInput.isEnabled = false

        // authenticate runs on IO, and the outcome is handed back on Main because handleOutcome
        // touches views and starts activities.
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
     * Despite the name, this only shows or hides errorText.
     */
    fun setProgressVisible(visible: Boolean) {
        (getBinding() as ActivityPremiumBinding).errorText.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showCantUseCode() {
        (getBinding() as ActivityPremiumBinding).submitButton.isEnabled = true
        (getBinding() as ActivityPremiumBinding).codeIcon.setColorFilter(
            ColorResolver.getColor(this, R.color.colorPrimaryVariant)
        )
        (getBinding() as ActivityPremiumBinding).codeInput.isEnabled = true
        (getBinding() as ActivityPremiumBinding).errorText.setText(
            Strings.cant_use_code
        )
        setProgressVisible(visible = true)
    }

    fun showInvalidCode() {
        (getBinding() as ActivityPremiumBinding).submitButton.isEnabled = true
        (getBinding() as ActivityPremiumBinding).codeIcon.setColorFilter(
            ColorResolver.getColor(this, R.color.colorPrimaryVariant)
        )
        (getBinding() as ActivityPremiumBinding).codeInput.isEnabled = true
        (getBinding() as ActivityPremiumBinding).errorText.setText(Strings.invalid_code)
        setProgressVisible(visible = true)
    }
}
