package unnamed

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.androidx.viewmodel.ext.android.viewModelForClass
import kotlin.reflect.KClass

object ColorResolver {
    fun getColor(context: Context, id: Int) = ContextCompat.getColor(context, id)
}

/** Koin's view model of [clazz] for [owner]. */
object ViewModelResolver {
    fun <T : ViewModel> resolve(owner: ComponentActivity, qualifier: Qualifier?, clazz: KClass<T>, parameters: (() -> ParametersHolder)?): T =
        owner.viewModelForClass(clazz, qualifier, parameters = parameters).value
}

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
