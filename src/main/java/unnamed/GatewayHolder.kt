package unnamed

import com.alsanex.mtvpn.models.Gateway

/** The gateway in use, kept in step with gateway.dat by FileSettingsStore. */
object GatewayHolder {

    @Volatile
    var current: Gateway? = null
        private set

    fun update(gateway: Gateway?) {
        current = gateway
    }
}
