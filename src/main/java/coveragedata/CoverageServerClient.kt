/*
 * Talks to the coverage server over HTTP GET, each request being the base URL plus a relative
 * path. Every reply but a tile is read whole, split into lines and fields, and operators, cities
 * and config read those fields by position; tiles come back as raw bytes.
 */
package coveragedata

import android.location.Location
import java.net.HttpURLConnection
import java.net.URL

/** The client of the coverage server at [baseUrl]. Replies are text, a record a line, fields split by ';'. */
class CoverageServerClient(private val baseUrl: String) {
    fun operators(query: NetworkQueryParams) = with(query) {
        // Empty lists join to empty parameters, as in "&types=&operators=", which the query's
        // contract reads as everything.
        records("operators?north=$north&east=$east&south=$south&west=$west&zoom=$zoom" +
            "&types=${networkTypes.joinToString(",")}&operators=${operatorIds.joinToString(",")}")
    }.map { NetworkOperator(it[0].toInt(), it[1]) }

    fun cities() = records("cities").map {
        // Fields 1 and 2 are latitude and longitude.
        CityItem(it[0], Location("coverage").apply { latitude = it[1].toDouble(); longitude = it[2].toDouble() })
    }

    /**
     * A repeated key keeps its last value.
     */
    fun config() = records("config").associate { it[0] to it[1] }

    /** A PNG of the coverage that [filter] selects in tile x, y at [zoom]; null where the server has none. */
    fun tile(filter: NetworkFilterSettings, x: Int, y: Int, zoom: Int): ByteArray? {
        val types = filter.networkTypes.joinToString(",")
        val connection = open("tiles/$zoom/$x/$y?operators=${filter.operatorId}&types=$types")
        return if (connection.responseCode == HttpURLConnection.HTTP_OK) connection.inputStream.use { it.readBytes() } else null
    }

    /**
     * Paths carry no leading slash, so baseUrl is expected to end with one.
     */
    private fun open(path: String) = URL(baseUrl + path).openConnection() as HttpURLConnection

    private fun records(path: String) = open(path).inputStream.bufferedReader().useLines { lines ->
        lines.filter { it.isNotBlank() }.map { it.split(';') }.toList()
    }
}
