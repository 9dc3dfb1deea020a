package androidx.fragment.app

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

/** The views of the coverage map's legend. */
@Suppress("ClassName")
class l0_2(val root: RelativeLayout, val legend: View, val textViewBad: TextView)
