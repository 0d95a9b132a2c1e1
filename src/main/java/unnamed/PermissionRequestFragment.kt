/*
 * Shows a card with a message and asks, one at a time, for each runtime permission in a queue kept
 * in the fragment arguments. The permissionState LiveData holds the permission being asked for: a
 * tap on the card fills it from the queue, its observer launches the system request, and
 * onPermissionResult writes the next value back. A grant moves on to the next queued permission or
 * to the value "done", which reports true through onResult and dismisses. Denials ask again or
 * send the user to the app settings, and onResume dismisses on return if no queued permission is
 * still denied.
 */
package unnamed

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.viewModel

class PermissionRequestFragment() : BaseFragment<PermissionViewModel, FragmentPermissionRequestBinding>(R.layout.fragment_permission_request) {
    // The system recreates the fragment with the no-arg constructor: the message and the permissions
    // still queued come back from its arguments; the result callback does not.
    constructor(message: String, permissions: MutableList<String>, onResult: (Boolean) -> Unit) : this() {
        arguments = Bundle().apply {
            putString("message", message)
            putStringArrayList("permissions", ArrayList(permissions))
        }
        this.onResult = onResult
    }
    private val message get() = requireArguments().getString("message")
    /**
     * The queue of permissions not yet asked for; its head is removed when it becomes the current
     * request.
     */
    private val permissions get() = requireArguments().getStringArrayList("permissions")!!
    private var onResult: (Boolean) -> Unit = {}
    /**
     * Denials of the current permission in a row; set back to 0 on every grant.
     */
    var deniedCount = 0
    /**
     * Set when the app settings are opened, so only the next onResume rechecks the permissions.
     */
    var settingsOpened = false
    override val viewModel: PermissionViewModel by viewModel()
    private fun onPermissionResult(isGranted: Boolean) {
        val next = when (isGranted) {
            false -> {
                // The warning toast shows only on the first denial, while the count is still 0.
                if (deniedCount < 1) {
                    Toast.makeText(requireContext(), getString(Strings.permission_denial_warning), Toast.LENGTH_LONG).show()
                }
                // After a denial, next is the permission just denied, so the same one is asked for
                // again.
                deniedCount++
                permissionState.value!!
            }
            else -> {
                // After a grant, next is the head taken from the queue; an empty queue yields
                // "done".
                if (permissions.isNotEmpty()) {
                    deniedCount = 0
                    permissions.removeAt(0)
                } else {
                    deniedCount = 0
                    "done"
                }
            }
                }
        when {
            // Worked through: the first denial makes the count 1 and the second makes it 2, and
            // both retry; the third makes it 3, which is above 2 and opens the settings.
            !isGranted -> {
                // after repeated denials the user has to grant the permission in the app settings
                if (deniedCount > 2) {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", requireContext().packageName, null)
                    })
                    settingsOpened = true
                    Toast.makeText(requireContext(), getString(Strings.please_allow_permission_in_settings), Toast.LENGTH_LONG).show()
                } else {
                    // ask for the same permission again after a short pause
                    CoroutineScope(Dispatchers.IO).launch {
                        // The pause runs off the main thread; the value is then set on the main
                        // thread as LiveData setValue requires. Setting an equal value still
                        // notifies the observer, which relaunches the request.
                        delay(1000)
                        withContext(Dispatchers.Main) {
                            permissionState.value = next
                        }
                    }
                }
            }
            else -> permissionState.value = next
        }
    }
    /**
     * Null until the first tap; after that it holds the permission being requested or "done".
     */
    private var permissionState = MutableLiveData<String?>(null)
    override fun onResume() {
        if (settingsOpened) {
            // An empty queue also passes this check, since any on an empty list is false.
            if (!permissions.any { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_DENIED }) {
                dismiss()
            }
            settingsOpened = false
        }
        super.onResume()
    }
    private fun onRetryClicked(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Tapping does nothing below API 23. Otherwise the permission last asked for is requested
            // again, or, before the first, the head of the list is taken out and requested.
            permissionState.value = permissionState.value ?: permissions.removeAt(0)
        }
    }


    override fun onViewCreated() {
        binding.permissionIcon.setColorFilter(ColorProfileStore(requireContext()).color)
        binding.messageText.text = message
        binding.permissionCard.setCardBackgroundColor(ColorProfileStore(requireContext()).color)
        // Answers from the system permission dialog go to onPermissionResult.
        val request = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            onPermissionResult(it)
        }
        binding.permissionCard.setOnClickListener(::onRetryClicked)
        permissionState.observe(viewLifecycleOwner) {
            // A null state, as before the first tap, launches nothing.
            it?.let {
                when (it) {
                    "done" -> {
                        onResult(true)
                        dismiss()
                    }
                    // Every other non-null value is launched as a permission request.
                    else -> request.launch(it)
                }
            }
        }
    }


}
