/*
 * Passes each network that becomes available or whose capabilities change to the service as its
 * only underlying network, and clears that on loss.
 */
package com.alsanex.mtvpn.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class ServiceNetworkCallback(private val service: VPNService) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        service.setUnderlyingNetworks(arrayOf(network))
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        service.setUnderlyingNetworks(arrayOf(network))
    }

    override fun onLost(network: Network) {
        // Null lets the system track the default network again.
        service.setUnderlyingNetworks(null)
    }
}
