package unnamed

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.IpApi
import com.alsanex.mtvpn.models.Message
import com.alsanex.mtvpn.models.OperatorCategory
import com.alsanex.mtvpn.models.RoutingPolicy
import com.alsanex.mtvpn.models.Server
import com.alsanex.mtvpn.models.User

/**
 * The state every screen and service shares; one instance for the whole app. Each piece is one
 * LiveData, reached by the names its callers use.
 */
class AppStateHolder(private val context: Context) {

    var user = MutableLiveData<User?>()
        private set
    val selectedServer = MutableLiveData<Server?>()
    var servers = MutableLiveData<List<Server>?>()
        private set
    val gateway = MutableLiveData<Gateway?>()
    val gateways = MutableLiveData<List<Gateway>?>()
    var messages = MutableLiveData<List<Message>?>()
        private set
    val inboxMessages = MutableLiveData<List<Message>?>()
    val categories = MutableLiveData<List<OperatorCategory>?>()
    val ipInfo = MutableLiveData<IpApi?>()

    /** The selected server was dropped from the server list; the user must pick another. */
    var selectedServerMissing = false

    val themeColors = ThemeColors(ColorProfileStore(context))
    val theme get() = themeColors
    val server get() = selectedServer

    /**
     * Publishes what the files hold: account, gateway, servers and the push inbox. With no account
     * stored, its account, servers and messages start unanswered: the start takes their next
     * values as the gateway's answers.
     */
    fun init(context: Context) {
        val store = FileSettingsStore(context)
        val profile = store.getProfile()
        if (profile == null) {
            user = MutableLiveData()
            servers = MutableLiveData()
            messages = MutableLiveData()
        } else {
            user.value = profile
            servers.value = store.getServers()?.filterNotNull()
        }
        gateway.value = store.getGateway()
        selectedServer.value = store.getServer()
        categories.value = store.getCategories()?.filterNotNull()
        inboxMessages.value = store.getInbox()
    }

    fun user() = user
    fun userState() = user
    fun getCurrentUser() = user
    fun selectedServer() = selectedServer
    fun serversState() = selectedServer
    @JvmName("selectedServerState")
    fun getSelectedServer() = selectedServer
    fun servers() = servers
    fun serverListState() = servers
    fun gateway() = gateway
    @JvmName("gatewayState")
    fun getGateway() = gateway
    fun gatewayListState() = gateways
    fun messages() = messages
    fun notificationsState() = messages
    fun accountDataState() = categories
    fun ipInfo() = ipInfo
    fun colors() = themeColors
    /** The colour profile itself (the messages screen hands it to its rows). */
    fun palette() = themeColors.store
    @JvmName("themeColorsOf")
    fun getThemeColors() = themeColors

    /** The gateway's app routing policies. */
    fun routing(): List<RoutingPolicy> = RoutingPolicyLoader(context).load().orEmpty().filterNotNull()

    /** The colours of the selected category's colour profile. */
    class ThemeColors(val store: ColorProfileStore) {
        val primary: Int get() = store.getColor()
        val onPrimary: Int get() = store.getContrastColor()
        val secondary: Int get() = onPrimary
        val color: Int get() = primary
        val accentColor: Int get() = primary
        val gradient: Drawable get() = store.createBackgroundDrawable()
        fun getPrimaryColor() = primary
        fun getDarkerColor() = ColorUtils.blendARGB(primary, Color.BLACK, 0.3f)

        // The names the screens reach these colours by (BaseActivity's themeManager and others).
        @get:JvmName("primaryColorValue") val primaryColor: Int get() = primary
        val contrastColor: Int get() = onPrimary
        val currentTheme: ThemeColors get() = this
        @JvmName("currentThemeOf") fun getCurrentTheme() = this
        fun colors() = this
        fun loadProfile() = this
        fun primary() = primary
        fun onPrimary() = onPrimary
    }
}
