// Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model): see GoogleMap.kt.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap
import java.util.concurrent.ConcurrentHashMap

data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float)

/**
 * Only two corners here; the SDK's VisibleRegion also has nearLeft, farRight and latLngBounds.
 */
class VisibleRegion(val farLeft: LatLng, val nearRight: LatLng)

class Tile(val width: Int, val height: Int, val data: ByteArray?)

interface TileProvider {
    fun getTile(x: Int, y: Int, zoom: Int): Tile?

    companion object {
        val NO_TILE = Tile(-1, -1, null)
    }
}

class TileOverlayOptions {
    internal var provider: TileProvider? = null

    /** Fading needs drawing, which this stand-in doesn't do. */
    fun fadeIn(fadeIn: Boolean) = this

    fun tileProvider(tileProvider: TileProvider) = apply { provider = tileProvider }
}

class TileOverlay internal constructor(private val map: GoogleMap, private val provider: TileProvider) {
    /** The tiles the provider has given, by "zoom/x/y". */
    val tiles = ConcurrentHashMap<String, Tile>()
    @Volatile
    private var removed = false
    internal var fetchedAt: CameraPosition? = null

    internal fun fetch(x: Int, y: Int, zoom: Int) {
        if (removed) return
        val tile = provider.getTile(x, y, zoom)
        if (tile?.data != null) tiles["$zoom/$x/$y"] = tile
    }

    fun remove() {
        removed = true
        map.remove(this)
    }
}
