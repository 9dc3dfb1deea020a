/*
 * Holds the values the coverage screen passes around: the filter's flags become the server's
 * network type names, and the city list ranks search matches by distance.
 */
package coveragedata

import android.location.Location
import com.google.android.gms.maps.model.LatLng

data class CityItem(val name: String, val location: Location) {
    /**
     * The search box's completion writes this text into the box when a suggestion is picked.
     */
    override fun toString() = name
}

data class NetworkOperator(val id: Int, val name: String)

/** Operator 0 stands for all operators. */
data class NetworkFilterSettings(
    var operatorId: Int,
    var operatorName: String,
    var show2g3g: Boolean,
    var show4g: Boolean,
    var show5g: Boolean
) {
    /**
     * Example: only 2G/3G and 5G on gives [2G/3G, 5G] and the name "2G/3G, 5G"; all flags off
     * gives an empty list.
     */
    val networkTypes: List<String>
        get() = listOfNotNull("2G/3G".takeIf { show2g3g }, "4G".takeIf { show4g }, "5G".takeIf { show5g })
    val networkTypeName: String
        get() = networkTypes.joinToString(", ")
}

/** The area of an area query; empty lists mean every network type and every operator. */
data class NetworkQueryParams(
    val north: Double, val east: Double, val south: Double, val west: Double, val zoom: Float,
    val networkTypes: List<String>, val operatorIds: List<Int>
)

/** The cities that the search offers. */
class CityListModel(val cities: ArrayList<CityItem>) {
    /** The cities whose name holds [text], nearest [from] first. */
    fun matching(text: CharSequence?, from: LatLng?): List<CityItem> {
        // A null text matches every city, as every name contains the empty string.
        val found = cities.filter { it.name.contains(text ?: "", ignoreCase = true) }
        from ?: return found
        val distance = FloatArray(1)
        // One buffer serves every comparison: distanceBetween writes metres into slot 0, which is
        // read at once; sortedBy is stable, so equal distances keep list order.
        return found.sortedBy {
            Location.distanceBetween(from.latitude, from.longitude, it.location.latitude, it.location.longitude, distance)
            distance[0]
        }
    }
}
