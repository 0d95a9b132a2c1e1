package unnamed

import android.content.Context
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import com.alsanex.mtvpn.util.AppBroadcastManager
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModelForClass
import java.lang.reflect.ParameterizedType

/** The name PermissionActivity gives the base activity. */
typealias kl<VB, VM> = BaseActivity<VB, VM>

/**
 * Base of every screen: shows the screen's layout through its binding in the stored language, and
 * hosts the shared state, the theme colours, the preferences and the screen's view model. Screens
 * reach some members under other names; each such name stands for the member it returns or calls.
 */
abstract class BaseActivity<VB : ViewDataBinding, VM : ViewModel>(private val layoutId: Int) : AppCompatActivity() {

    lateinit var binding: VB
        private set

    fun binding() = binding

    @JvmName("bindingOf")
    fun getBinding() = binding

    /** The state every screen shares. */
    val appState: AppStateHolder by inject()

    fun appState() = appState

    @JvmName("appStateOf")
    fun getAppState() = appState

    fun getRepository() = appState

    /** The colours of the selected colour profile. */
    val themeManager get() = appState.themeColors

    fun getThemeProvider() = themeManager

    val colorProfileHolder get() = themeManager

    open val settings: Preferences by inject()

    /** The screen's view model: by default the one Koin gives for the class the screen names as VM. */
    @Suppress("UNCHECKED_CAST")
    open val viewModel: VM by lazy {
        viewModelForClass(((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[1] as Class<VM>).kotlin).value
    }

    open val controller: VM get() = viewModel

    open fun getPreferences(): VM = viewModel

    open fun model(): VM = viewModel

    open fun getShareViewModel(): VM = viewModel

    open fun provideViewModel(): VM = viewModel

    fun obtainViewModel() = provideViewModel()

    /** The back dispatcher under the names screens call: h adds a callback, k goes back. */
    fun b() = BackDispatcher(onBackPressedDispatcher)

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

    /** Runs once the layout is shown; screens override it or one of the names it calls. */
    protected open fun onCreated(savedInstanceState: Bundle?) {
        initViews(savedInstanceState)
        initView(savedInstanceState)
        setupViews(savedInstanceState)
        onCreateContent(savedInstanceState)
    }

    protected open fun initViews(savedInstanceState: Bundle?) {}

    protected open fun initView(savedInstanceState: Bundle?) {}

    protected open fun setupViews(savedInstanceState: Bundle?) {}

    protected open fun onCreateContent(savedInstanceState: Bundle?) {}

    /** A message of the in-app broadcast (AppBroadcastManager), received while the screen is resumed. */
    protected open fun onVpnBridge(message: String) {}

    fun setSupportActionBarVisible(visible: Boolean) {
        if (visible) supportActionBar?.show() else supportActionBar?.hide()
    }

    class BackDispatcher(private val dispatcher: OnBackPressedDispatcher) {
        fun h(owner: LifecycleOwner, callback: OnBackPressedCallback) = dispatcher.addCallback(owner, callback)

        fun k() = dispatcher.onBackPressed()
    }
}
