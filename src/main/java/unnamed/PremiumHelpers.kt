package unnamed

import android.app.Dialog
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** A progress dialog over [activity] while the servers of a new account load; it goes with the screen. */
class PickerHelper(private val activity: ComponentActivity) {
    private var dialog: Dialog? = null

    init {
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                dialog?.dismiss()
            }
        })
    }

    fun show() {
        if (activity.isFinishing || dialog?.isShowing == true) return
        dialog = AlertDialog.Builder(activity)
            .setMessage(Strings.fetching_data)
            .setView(ProgressBar(activity))
            .setCancelable(false)
            .show()
    }
}
