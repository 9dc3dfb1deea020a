package coveragebinding

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

/** The views of the coverage map's legend. */
class LegendBinding(val root: RelativeLayout, val legend: View, val textViewBad: TextView)
