/*
 * Sets pivots and the search view's starting rotation, so that later rotations about the X axis
 * turn both views about their top edges.
 */
package coveragemap

import android.view.View
import meteor.test.and.grade.internet.connection.speed.R

/**
 * Posted on the operator filter card once it is laid out: the card and the search view in its place
 * fold towards their top edge, and the search view starts folded away.
 */
class SearchFoldSetup(private val fragment: CoverageMapFragment) : Runnable {
    override fun run() {
        // The posted run may come after the view is gone, and then it does nothing.
        val root = fragment.view ?: return
        root.findViewById<View>(R.id.operatorFilterCardView)?.pivotY = 0f
        root.findViewById<View>(R.id.locationSearchView)?.apply {
            pivotY = 0f
            rotationX = -90f
            visibility = View.GONE
        }
    }
}
