package unnamed

import android.content.Context
import com.alsanex.mtvpn.models.Asset
import com.alsanex.mtvpn.models.PingTarget
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File

/** The app's SharedPreferences. */
class Preferences(context: Context) {

    private val context = context.applicationContext ?: context
    private val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val assetAdapter = moshi.adapter(Asset::class.java)

    /** The UI language tag chosen on the language screen ("en", "fa", ...). */
    fun getLanguage(): String = prefs.getString("language", null) ?: "en"

    fun setLanguage(language: String) = prefs.edit().putString("language", language).apply()

    @get:JvmName("languageValue")
    val language: String get() = getLanguage()

    /** Interface names whose addresses are offered for sharing, comma separated (interfaces.dat). */
    fun sharedInterfaces(): String = FileSettingsStore(context).getInterfaces()

    /** The gateway locale the downloaded assets belong to. */
    fun getLocale(): String? = prefs.getString("gateway_locale", null)

    fun setLocale(locale: String?) = prefs.edit().putString("gateway_locale", locale).apply()

    /** The access code the user signed in with; blank when signed out. */
    var userCode: String?
        get() = prefs.getString("user_code", null)
        set(value) = prefs.edit().putString("user_code", value).apply()

    fun accessCode(): String = userCode.orEmpty()

    fun isLoggedIn(): Boolean = accessCode().isNotBlank()

    var openMessages: Boolean
        get() = prefs.getBoolean("open_messages", false)
        set(value) = prefs.edit().putBoolean("open_messages", value).apply()

    fun hasOpenMessages(): Boolean = openMessages

    var isFirstLaunch: Boolean
        get() = prefs.getBoolean("first_launch", true)
        set(value) = prefs.edit().putBoolean("first_launch", value).apply()

    /** Whether the permission screen has been shown once. */
    fun isPermissionScreenShown(): Boolean = prefs.getBoolean("permission_screen_shown", false)

    fun setPermissionScreenShown(value: Boolean) = prefs.edit().putBoolean("permission_screen_shown", value).apply()

    /** The server's last word on whether freemium sign-in is allowed. */
    val isFreemiumEnabled: Boolean get() = prefs.getBoolean("freemium_enabled", false)

    fun setFreemiumEnabled(value: Boolean) = prefs.edit().putBoolean("freemium_enabled", value).apply()

    fun isEnabled(): Boolean = isFreemiumEnabled

    fun setPingTarget(target: PingTarget) =
        prefs.edit().putString("ping_target", moshi.adapter(PingTarget::class.java).toJson(target)).apply()

    fun pingTarget(): PingTarget =
        prefs.getString("ping_target", null)?.let { moshi.adapter(PingTarget::class.java).fromJson(it) } ?: PingTarget.DEFAULT

    fun userLabel(): String = prefs.getString("user_label", null).orEmpty()

    /** The exit IP last shown on Home. */
    fun setIp(ip: String?) = prefs.edit().putString("ip", ip).apply()

    fun saveGeoSite(asset: Asset) = save("geosite.dat", asset)

    fun saveGeoIp(asset: Asset) = save("geoip.dat", asset)

    fun save(name: String?, asset: Asset) {
        prefs.edit().putString("asset_$name", assetAdapter.toJson(asset)).apply()
    }

    fun loadGeoSite(): Asset? = load("geosite.dat")

    fun loadGeoIp(): Asset? = load("geoip.dat")

    fun load(name: String?): Asset? = prefs.getString("asset_$name", null)?.let { assetAdapter.fromJson(it) }

    /** Every asset whose version has been saved. */
    fun getAssets(): List<Asset> = prefs.all.keys.filter { it.startsWith("asset_") }
        .mapNotNull { load(it.removePrefix("asset_")) }

    /** Deletes the named asset files and every saved one, and forgets their versions. */
    fun clearAssets(filesDir: File, names: Collection<String>) {
        val saved = prefs.all.keys.filter { it.startsWith("asset_") }
        (names + saved.map { it.removePrefix("asset_") }).toSet().forEach { File(filesDir, it).delete() }
        prefs.edit().apply { saved.forEach { remove(it) } }.apply()
    }
}
