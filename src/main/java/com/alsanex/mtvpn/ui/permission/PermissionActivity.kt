/*
 * Shows the user a queue of permission prompts one at a time (VPN consent, and notification
 * permission on Android 13 and later), then sends them to the home or premium screen. onCreated
 * builds the queue and shows its head in currentItem. The next button disables itself and runs the
 * item's request. Each onResume waits one second, turns the button back on and, except on the
 * first resume, decides whether the current item is granted. If it is, the next item fades in, or
 * navigateNext runs once the queue is empty.
 */
package com.alsanex.mtvpn.ui.permission

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.models.PermissionItem
import com.alsanex.mtvpn.ui.home.HomeActivity
import com.alsanex.mtvpn.ui.premium.PremiumActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.viewModelForClass
import unnamed.ActivityPermissionBinding
import unnamed.BaseActivity
import unnamed.PermissionScreenViewModel
import unnamed.Preferences
import unnamed.Strings

class PermissionActivity : BaseActivity<ActivityPermissionBinding, PermissionScreenViewModel>(R.layout.activity_permission) {
    private val TAG = "PermissionActivity"

    /**
     * Koin resolves the view model on first access. provideViewModel hands the base class this
     * same instance.
     */
    override val viewModel: PermissionScreenViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        viewModelForClass(PermissionScreenViewModel::class).value
    }

    /**
     * Prompts still waiting to be shown. The one on screen has already been removed and is held in
     * currentItem.
     */
    private var items: MutableList<PermissionItem> = mutableListOf()

    private var currentItem: PermissionItem? = null

    /**
     * Three states: true or false come from onActivityResult, and null means the item's own check
     * lambda decides. onResume resets it to null after every pass.
     */
    private var permissionGranted: Boolean? = null

    /**
     * Stays true until the first delayed re-check, so the resume that follows onCreated only
     * enables the button.
     */
    private var firstShow = true

    private var recheck: Job? = null

    companion object {
        /**
         * Returns false whenever app notifications are off. On Android O and later it is true if
         * the channel does not exist or its importance is not NONE. Below O, app-level permission
         * alone decides.
         */
        fun isChannelEnabled(context: Context, channelId: String): Boolean {
            val manager = NotificationManagerCompat.from(context)
            val isAllowed = manager.areNotificationsEnabled()

            if(isAllowed) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val notificationChannel = notificationManager.getNotificationChannel(channelId)
                    val hasImportance = notificationChannel == null || notificationChannel.importance != NotificationManager.IMPORTANCE_NONE
                    return hasImportance
                } else
                    return true
            } else
                return false
        }
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        items = buildPermissionItems()
        showItem(true, false)
        binding.nextButton.setOnClickListener {
            onNextClick(it)
        }
    }

    override fun provideViewModel(): PermissionScreenViewModel {
        return viewModel
    }

    private fun onNextClick(view: View) {
        val item = currentItem ?: return
        // Stops repeated taps from firing several requests. The delayed re-check in onResume
        // enables it again.
        binding.nextButton.isEnabled = false
        item.request()
    }

    /**
     * A kept-inactive account always goes home. Otherwise home requires active == 1, a non-empty
     * server list, and either a code other than "freemium" or a logged-in session. Everything else
     * goes to PremiumActivity. For example, a "freemium" user who is not logged in gets false and
     * goes to premium.
     */
    fun navigateNext() {
        val user = obtainViewModel().user().value
        val start0 = if(user != null && user.isKeptInactiveAccount()) {
            val intent = Intent(this, HomeActivity::class.java)
            if(Preferences(this).hasOpenMessages())
                intent.putExtra("open_messages", true)
            startActivity(intent)
            finish()
            return
        } else {
            val trialMode = Preferences(this).isLoggedIn()
            val isTeamFreemium = user?.code.equals("freemium", ignoreCase = true)
            val isFreemiumSubscription = user != null && (user.active == 1 && (!isTeamFreemium || trialMode))
            val profile = obtainViewModel().servers().value
            isFreemiumSubscription && (!profile.isNullOrEmpty())
        }
        if (start0) {
            val intent = Intent(this, HomeActivity::class.java)
            if (Preferences(this).hasOpenMessages())
                intent.putExtra("open_messages", true)
            startActivity(intent)
            finish()
            return
        }
        startActivity(Intent(this, PremiumActivity::class.java))
        finish()
    }

    fun needsVpnPermission(): Boolean {
        // prepare returns a consent Intent only when the user has not yet approved this app as the
        // VPN. It returns null when approval already exists.
        return VpnService.prepare(this) != null
    }

    fun buildPermissionItems(): MutableList<PermissionItem> {
        val list = mutableListOf<PermissionItem>()
        if (needsVpnPermission())
            // This item's check always returns false, so it advances only when onActivityResult
            // records RESULT_OK.
            list.add(
                PermissionItem(
                    1,
                    getString(Strings.vpn_permission_hint),
                    R.drawable.img_vpn,
                    {
                        requestVpn(1)
                    },
                    { false })
            )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asked only when the "vpn_service" channel is not usable now. The check lambda
            // re-reads the same state after the permission dialog.
            if (!isChannelEnabled(this, "vpn_service")) {
                list.add(
                    PermissionItem(
                        3,
                        getString(Strings.push_notifications_hint),
                        R.drawable.img_notifications,
                        {
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                1
                            )
                        },
                        { isChannelEnabled(this, "vpn_service")  })
                )
            }
        }

        return list
    }

    private fun showItem(next: Boolean, rotate: Boolean) {
        // Checked before removing the next item. When the last item is granted, the queue is
        // already empty, so this call navigates instead of showing nothing. An empty initial queue
        // navigates right away.
        if (items.isEmpty()) {
            navigateNext()
            return
        }

        if (next || currentItem == null) {
            currentItem = items.removeFirstOrNull()
        }

        currentItem?.let { item ->
            if (rotate) {
                // The image and hint are swapped only when the 500 ms fade-out ends, so the old
                // content never shows at full opacity with the new content. The fade-in keeps
                // fillAfter so the layout stays visible.
                val fadeOut = AlphaAnimation(1f, 0f).apply {
                    duration = 500
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}

                        override fun onAnimationEnd(animation: Animation) {
                            binding.permissionImage.setImageDrawable(ContextCompat.getDrawable(this@PermissionActivity, item.logo))
                            binding.hintText.text = item.hint

                            // Fade in the new content
                            val fadeIn = AlphaAnimation(0f, 1f).apply {
                                duration = 500
                                fillAfter = true
                            }
                            binding.contentLayout.startAnimation(fadeIn)
                        }

                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                }
                binding.contentLayout.startAnimation(fadeOut)
            } else {
                // The first item is shown without animation.
                binding.permissionImage.setImageDrawable(ContextCompat.getDrawable(this, item.logo))
                binding.hintText.text = item.hint
            }
        }
    }

    fun requestVpn(requestCode: Int) {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            // The result arrives in onActivityResult, which ignores the request code.
            startActivityForResult(intent, 0)
        } else {
            // Consent already exists, so the result is recorded as granted directly, without
            // opening any screen.
            onActivityResult(requestCode, Activity.RESULT_OK, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK counts as a grant for whichever item is current.
        permissionGranted = resultCode == Activity.RESULT_OK
    }

    override fun onResume() {
        // Re-check the permission state after a delay of 1 second
        recheck = CoroutineScope(Dispatchers.IO).launch {
            // Runs off the main thread only to wait. All view and state changes happen after
            // switching to Main.
            delay(1000)
            withContext(Dispatchers.Main) {
                binding.nextButton.isEnabled = true
                if (firstShow == false) {// the first resume does not advance to the next item
                    currentItem?.let {
                        if (permissionGranted == null)
                            // Used only when no activity result arrived, as for the notification
                            // prompt.
                            permissionGranted = it.check() as Boolean?
                        if (permissionGranted == true)
                            showItem(true, true)
                    }
                }
                // Cleared so that a result is never reused for the next item.
                permissionGranted = null
                firstShow = false
            }
        }
        super.onResume()
    }

    override fun onPause() {
        // The next resume starts its own re-check; one still waiting must not act on a left screen.
        recheck?.cancel()
        super.onPause()
    }
}
