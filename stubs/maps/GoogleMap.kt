// Stand-in for the Google Maps SDK (com.google.android.gms.maps), which draws through Google Play services on
// a device and can't be had here. Only what the app calls, doing a plain map's own work: the camera's target
// and zoom, the visible region from them and the view's size (web-mercator tiles of 256 dp), camera-idle
// after each camera move, and tile overlays fetched off the main thread. It draws nothing.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.VisibleRegion
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class MapView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val map = GoogleMap(this)
    private var loaded = false

    /** Delivers the map on the main thread; once loaded, its camera reports idle, as a real map's does. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post {
            callback.onMapReady(map)
            if (!loaded) map.cameraIdle()
            loaded = true
        }
    }

    /**
     * These lifecycle calls do nothing here, while the SDK's MapView needs them forwarded to
     * create and run its map; onDestroy here only removes the tile overlays.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}
    fun onDestroy() = map.clear()
}

class CameraUpdate internal constructor(internal val target: LatLng, internal val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class Projection internal constructor(val visibleRegion: VisibleRegion)

class GoogleMap internal constructor(private val view: View) {
    interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    /** The overlays on the map, in the order they were added. */
    val tileOverlays = ArrayList<TileOverlay>()
    private val tileFetcher = Executors.newSingleThreadExecutor()
    private var cameraIdleListener: OnCameraIdleListener? = null

    val projection: Projection
        get() {
            val worldSize = 256.0 * 2.0.pow(cameraPosition.zoom.toDouble())
            val density = view.resources.displayMetrics.density
            val centreX = worldX(cameraPosition.target) * worldSize
            val centreY = worldY(cameraPosition.target) * worldSize
            fun at(x: Double, y: Double) = LatLng(
                Math.toDegrees(atan(sinh(PI * (1 - 2 * y.coerceIn(0.0, worldSize) / worldSize)))),
                x.coerceIn(0.0, worldSize) / worldSize * 360 - 180
            )
            val halfWidth = view.width / density / 2
            val halfHeight = view.height / density / 2
            return Projection(VisibleRegion(
                farLeft = at(centreX - halfWidth, centreY - halfHeight),
                nearRight = at(centreX + halfWidth, centreY + halfHeight)
            ))
        }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    fun animateCamera(update: CameraUpdate) {
        // The camera jumps at once and reports idle on the next main-thread turn, while the SDK's
        // animateCamera moves it over time before it idles.
        cameraPosition = CameraPosition(update.target, update.zoom)
        view.post { cameraIdle() }
    }

    fun addTileOverlay(options: TileOverlayOptions): TileOverlay {
        val overlay = TileOverlay(this, options.provider!!)
        tileOverlays += overlay
        fetchTiles(overlay)
        return overlay
    }

    fun clear() {
        tileOverlays.toList().forEach { it.remove() }
    }

    internal fun cameraIdle() {
        tileOverlays.forEach { fetchTiles(it) }
        cameraIdleListener?.onCameraIdle()
    }

    /**
     * Asks the overlay's provider, off the main thread, for the tiles that cover the visible region; once a
     * camera position, as a map just loaded reports idle where its overlay was just added.
     */
    private fun fetchTiles(overlay: TileOverlay) {
        if (overlay.fetchedAt == cameraPosition) return
        overlay.fetchedAt = cameraPosition
        val zoom = floor(cameraPosition.zoom).toInt()
        val region = projection.visibleRegion
        fun tile(worldPosition: Double) = floor(worldPosition * (1 shl zoom)).toInt().coerceIn(0, (1 shl zoom) - 1)
        tileFetcher.execute {
            for (x in tile(worldX(region.farLeft))..tile(worldX(region.nearRight))) {
                for (y in tile(worldY(region.farLeft))..tile(worldY(region.nearRight))) overlay.fetch(x, y, zoom)
            }
        }
    }

    /** Web-mercator position of [latLng] across and down the world, from 0 to 1. */
    private fun worldX(latLng: LatLng) = (latLng.longitude + 180) / 360

    private fun worldY(latLng: LatLng): Double {
        val sinLatitude = sin(Math.toRadians(latLng.latitude))
        return 0.5 - ln((1 + sinLatitude) / (1 - sinLatitude)) / (4 * PI)
    }

    internal fun remove(overlay: TileOverlay) {
        tileOverlays -= overlay
    }
}
