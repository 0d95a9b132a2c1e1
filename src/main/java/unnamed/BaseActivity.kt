package unnamed

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel
import com.alsanex.mtvpn.util.AppBroadcastManager
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModelForClass
import java.lang.reflect.ParameterizedType

/**
 * Base of every screen: shows the screen's layout through its binding in the stored language, and
 * hosts the shared state, the theme colours, the preferences and the screen's view model. Screens
 * reach some members under other names; each such name stands for the member it returns or calls.
 */
abstract class BaseActivity<VB : ViewDataBinding, VM : ViewModel>(private val layoutId: Int) : AppCompatActivity() {

    lateinit var binding: VB
        private set

    @JvmName("bindingOf")
    fun getBinding() = binding

    /** The state every screen shares. */
    val appState: AppStateHolder by inject()

    @JvmName("appStateOf")
    fun getAppState() = appState

    fun getRepository() = appState

    /** The colours of the selected colour profile. */
    val themeManager get() = appState.themeColors

    open val settings: Preferences by inject()

    /** The screen's view model: by default the one Koin gives for the class the screen names as VM. */
    @Suppress("UNCHECKED_CAST")
    open val viewModel: VM by lazy {
        viewModelForClass(((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[1] as Class<VM>).kotlin).value
    }

    open val controller: VM get() = viewModel

    open fun getPreferences(): VM = viewModel

    open fun provideViewModel(): VM = viewModel

    fun obtainViewModel() = provideViewModel()

    private val vpnBridge = AppBroadcastManager.getBroadcastReceiver { onVpnBridge(it) }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleWrapper(newBase).wrap(Preferences(newBase).getLanguage()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.inflate(layoutInflater, layoutId, null, false)
        setContentView(binding.root)
        onCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        AppBroadcastManager.registerReceiver(this, vpnBridge)
    }

    override fun onPause() {
        AppBroadcastManager.unregisterReceiver(this, vpnBridge)
        super.onPause()
    }

    /** Runs once the layout is shown. */
    protected open fun onCreated(savedInstanceState: Bundle?) {}

    /** A message of the in-app broadcast (AppBroadcastManager), received while the screen is resumed. */
    protected open fun onVpnBridge(message: String) {}

    fun setSupportActionBarVisible(visible: Boolean) {
        if (visible) supportActionBar?.show() else supportActionBar?.hide()
    }
}
