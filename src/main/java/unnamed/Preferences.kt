package unnamed

import android.content.Context
import com.alsanex.mtvpn.models.Asset
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** The app's SharedPreferences. */
class Preferences(context: Context) {

    private val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    private val assetAdapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(Asset::class.java)

    fun saveGeoSite(asset: Asset) = save("geosite.dat", asset)

    fun saveGeoIp(asset: Asset) = save("geoip.dat", asset)

    fun save(name: String?, asset: Asset) {
        prefs.edit().putString("asset_$name", assetAdapter.toJson(asset)).apply()
    }

    fun loadGeoSite(): Asset? = load("geosite.dat")

    fun loadGeoIp(): Asset? = load("geoip.dat")

    fun load(name: String?): Asset? = prefs.getString("asset_$name", null)?.let { assetAdapter.fromJson(it) }
}
