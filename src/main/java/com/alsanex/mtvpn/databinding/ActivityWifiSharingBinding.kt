package com.alsanex.mtvpn.databinding

// WifiSharingActivity names the binding of activity_wifi_sharing from this package.
typealias ActivityWifiSharingBinding = unnamed.ActivityWifiSharingBinding
