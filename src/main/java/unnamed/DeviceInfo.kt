package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * This device as the gateway knows it: a stable id and a readable name, under each name its
 * callers use.
 */
class DeviceInfo(activity: Context) {
    @SuppressLint("HardwareIds")
    val deviceId: String = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    val deviceName: String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    val uid get() = deviceId
    val name get() = deviceName

    fun uid() = deviceId
    fun deviceName() = deviceName
    @JvmName("deviceIdOf") fun getDeviceId() = deviceId
    fun getDeviceUid() = deviceId
    @JvmName("deviceNameOf") fun getDeviceName() = deviceName
}

typealias DeviceInfoProvider = DeviceInfo
