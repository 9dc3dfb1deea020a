/*
 * Backs the city search box: the model keeps every city, while shown holds the current
 * suggestions. Typed text goes through the adapter's Filter, which ranks matches off the main
 * thread and swaps them in on it, so the list views only ever read shown.
 */
package coveragemap

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import coveragedata.CityItem
import coveragedata.CityListModel

/** The search box's suggestions: the model's cities that hold the typed text, nearest [currentLocation] first. */
class CitySearchAdapter(private val context: Context, private val model: CityListModel) : BaseAdapter(), Filterable {
    var currentLocation: LatLng? = null
    /**
     * Replaced only in publishResults or clear, both on the main thread.
     */
    private var shown = emptyList<CityItem>()

    fun clear() {
        model.cities.clear()
        shown = emptyList()
        notifyDataSetChanged()
    }

    /**
     * Only grows the model; the suggestions pick up the new cities at the next filtering.
     */
    fun addAll(cities: List<CityItem>) {
        model.cities.addAll(cities)
    }

    override fun getCount() = shown.size
    override fun getItem(position: Int) = shown[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when there is one; the platform row layout's root is a TextView.
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_dropdown_item_1line, parent, false)
        return (view as TextView).apply { text = shown[position].name }
    }

    override fun getFilter() = object : Filter() {
        override fun performFiltering(text: CharSequence?) =
            FilterResults().apply { values = model.matching(text, currentLocation) }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(text: CharSequence?, results: FilterResults) {
            shown = results.values as List<CityItem>
            notifyDataSetChanged()
        }
    }
}
