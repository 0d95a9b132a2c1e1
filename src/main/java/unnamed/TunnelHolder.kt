package unnamed

import android.os.ParcelFileDescriptor

/** The tun descriptor of the running VPN, which VPNService establishes and tun2socks is sent. */
object TunnelHolder {
    @Volatile
    var descriptor: ParcelFileDescriptor? = null
}
