/*
 * Supplies the map's coverage overlay by asking the server for each tile under the filter that was
 * set last.
 */
package coveragetiles

import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import coveragedata.CoverageServerClient
import coveragedata.NetworkFilterSettings
import java.io.IOException

/** The coverage overlay's tiles, drawn by the coverage server for the current [filterSettings]. */
class CoverageTileProvider(private val client: CoverageServerClient) : TileProvider {
    /**
     * The map asks for tiles on background threads, so they must see a filter set on the main
     * thread.
     */
    @Volatile
    var filterSettings: NetworkFilterSettings? = null

    override fun getTile(x: Int, y: Int, zoom: Int): Tile? {
        val filter = filterSettings ?: return TileProvider.NO_TILE
        val png = try {
            client.tile(filter, x, y, zoom)
        } catch (e: IOException) {
            // null lets the map ask again later, while NO_TILE marks a tile as having no coverage.
            return null
        }
        return if (png == null) TileProvider.NO_TILE else Tile(256, 256, png)
    }
}
