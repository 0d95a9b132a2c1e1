/*
 * Holds the JSON body sent with each API call. Moshi's generated adapter writes each property
 * under the key in its @Json annotation, so code goes out as "un". Callers pick a request value
 * from the companion and fill the other fields through Builder, whose build() passes them to the
 * constructor.
 */
package com.alsanex.mtvpn.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MTRequestBody(
        @Json(name = "request") val request: String,
        @Json(name = "un") val code: String,
        @Json(name = "device_name") val devName: String?,
        @Json(name = "device_id") val devID: String?,
        @Json(name = "terminate_id") val terminateID: String?,
        @Json(name = "flow") val flow: Int?,
        @Json(name = "message_ids") val messageIds: String?,
        @Json(name = "fcm_token") val fcmToken: String? = null,
        @Json(name = "ids") val ids: List<Int>? = null,
        @Json(name = "token") val token: String? = null
) {

    /**
     * Values for the request property; nothing here checks which other fields go with each value.
     */
    companion object {
        const val REQUEST_SERVERS = "servers"
        const val REQUEST_USER = "user"
        const val REQUEST_FLOW = "flow"
        const val REQUEST_CATEGORIES = "categories"
        const val REQUEST_TERMINATE_DEVICE = "terminate_device"
        const val REQUEST_REGISTER_FCM_TOKEN = "register_fcm_token"
        const val REQUEST_MESSAGES = "messages"
        const val REQUEST_MARK_MESSAGES_READ = "mark_messages_read"
    }

    /**
     * Starts a Builder from this body so a few fields can be changed before build(); only the
     * setters chained here carry values over.
     */
    fun toBuilder(): Builder {
        return Builder().request(request)
                .code(code)
                .deviceName(devName)
                .deviceID(devID)
                .terminateID(terminateID)
                .flow(flow)
                .messageIds(messageIds)
                .fcmToken(fcmToken)
    }

    class Builder {
        /**
         * request and code start as empty strings, so build() succeeds even if they were never
         * set.
         */
        private var request = ""
        private var code = ""
        private var devName: String? = null
        private var devID: String? = null
        private var terminateID: String? = null
        private var flow: Int? = null
        private var messageIds: String? = null
        private var fcmToken: String? = null
        private var ids: List<Int>? = null
        private var token: String? = null

        fun request(request: String) = apply { this.request = request }

        fun code(code: String) = apply { this.code = code }

        fun deviceName(devName: String?) = apply { this.devName = devName }

        fun deviceID(devID: String?) = apply { this.devID = devID }

        fun terminateID(terminateID: String?) = apply { this.terminateID = terminateID }

        fun flow(flow: Int?) = apply { this.flow = flow }

        fun messageIds(messageIds: String?) = apply { this.messageIds = messageIds }

        /**
         * Joins the ids with commas in iteration order, e.g. listOf(3, 7, 9) gives "3,7,9"; an
         * empty collection gives an empty string. This replaces any value set by the String
         * overload.
         */
        fun messageIds(ids: Collection<Int>) = apply { this.messageIds = ids.toList().joinToString(",") }

        fun fcmToken(fcmToken: String?) = apply { this.fcmToken = fcmToken }

        /**
         * toList() copies the collection, so later changes to the caller's collection do not reach
         * this body.
         */
        fun ids(ids: Collection<Int>) = apply { this.ids = ids.toList() }

        /**
         * Delegates to the String overload of messageIds and replaces any earlier value.
         */
        fun messageId(messageId: String?) = messageIds(messageId)

        fun device(device: String?) = deviceID(device)

        fun token(token: String?) = apply { this.token = token }

        fun build() = MTRequestBody(request, code, devName, devID, terminateID, flow, messageIds, fcmToken, ids, token)
    }
}
