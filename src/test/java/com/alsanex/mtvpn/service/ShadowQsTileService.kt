package com.alsanex.mtvpn.service

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

/**
 * Robolectric has no Quick Settings panel to bind the tile: from API 34 startActivityAndCollapse
 * hands its PendingIntent to that missing system service. Here it is sent as the system sends it.
 */
@Implements(TileService::class)
class ShadowQsTileService : ShadowTileService() {
    @Implementation(minSdk = 34)
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}
