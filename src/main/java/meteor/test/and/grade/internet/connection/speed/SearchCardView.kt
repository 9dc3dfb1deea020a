/*
 * Wraps the inflated search card and forwards the fragment's callbacks to its text box and close
 * control.
 */
package meteor.test.and.grade.internet.connection.speed

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.cardview.widget.CardView
import coveragedata.CityItem
import coveragemap.CitySearchAdapter

/** The city search card: a text box that completes from its adapter, and a close control. */
class SearchCardView(context: Context, attrs: AttributeSet?) : CardView(context, attrs) {
    /**
     * Initializers run in declaration order, so the layout must be inflated here, before
     * searchText looks up its view; otherwise the !! throws.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.search_card_view, this, true)
    }

    private val searchText: AutoCompleteTextView = findViewById(R.id.searchText)!!

    fun setAdapter(adapter: CitySearchAdapter) = searchText.setAdapter(adapter)

    fun setEditorActionListener(listener: (TextView, Int, KeyEvent?) -> Boolean) =
        searchText.setOnEditorActionListener { view, actionId, event -> listener(view, actionId, event) }

    fun setCloseClick(onClose: () -> Unit) = findViewById<android.view.View>(R.id.searchClose)!!.setOnClickListener { onClose() }

    /**
     * The item comes from the box's adapter at the clicked position, that is, from the current
     * suggestions.
     */
    fun setItemClick(onCity: (CityItem) -> Unit) =
        searchText.setOnItemClickListener { _, _, position, _ -> onCity(searchText.adapter.getItem(position) as CityItem) }
}
