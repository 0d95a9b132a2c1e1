package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * This device as the gateway knows it: a stable id and a readable name.
 */
class DeviceInfo(context: Context) {
    @SuppressLint("HardwareIds")
    val deviceId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    val deviceName: String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /** The id the push token is registered under. */
    fun compute(): String = deviceId
}

typealias DeviceFingerprint = DeviceInfo
