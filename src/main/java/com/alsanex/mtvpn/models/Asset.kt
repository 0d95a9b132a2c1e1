/*
 * Describes a downloadable asset and stores or restores it in Preferences by name. geosite.dat and
 * geoip.dat use dedicated slots, and every other name uses the generic save and load.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import unnamed.Preferences

@JsonClass(generateAdapter = true)
data class Asset(
    @Json(name = "name")
    val name: String?,
    @Json(name = "version")
    val version: Int?,
    @Json(name = "type")
    val type: String?,
    @Json(name = "destination")
    val link: String?
) {
    /**
     * Compares ignoring case, so "ZIP" also counts, and a null type gives false.
     */
    fun isZip() = type.equals("zip", ignoreCase = true)

    fun saveToLocal(pref: Preferences) {
        when (this.name) {
            "geosite.dat" -> pref.saveGeoSite(this)
            "geoip.dat" -> pref.saveGeoIp(this)
            else -> pref.save(this.name, this)
        }
    }

    companion object {
        /**
         * Routes names the same way as saveToLocal, so an asset is read back from the slot it was
         * saved to.
         */
        fun loadFromLocal(name: String?, pref: Preferences): Asset? {
            return when (name) {
                "geosite.dat" -> pref.loadGeoSite()
                "geoip.dat" -> pref.loadGeoIp()
                else -> pref.load(name)
            }
        }
    }
}
