package com.alsanex.mtvpn.service

import android.app.PendingIntent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowService

/**
 * Robolectric has no Quick Settings panel to bind the tile to: the tile gets a Tile of its own, and
 * from API 34 startActivityAndCollapse, which hands its PendingIntent to that missing system
 * service, sends it as the system does.
 */
@Implements(TileService::class)
class ShadowQsTileService : ShadowService() {
    private val tile = Tile()

    @Implementation
    protected fun getQsTile(): Tile = tile

    @Implementation(minSdk = 34)
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}
