/*
 * A Moshi-mapped lookup result with status, location, ISP and the queried address, where the JSON
 * key query fills ip.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IpApi(
    @Json(name = "status") val status: String?,
    @Json(name = "country") val country: String?,
    @Json(name = "countryCode") val countryCode: String?,
    @Json(name = "city") val city: String?,
    @Json(name = "isp") val isp: String?,
    @Json(name = "query") val ip: String?
) {

    /**
     * The two status strings the status field can be compared against.
     */
    companion object {
        const val STATUS_OK = "success"
        const val STATUS_FAIL = "fail"
    }
}
