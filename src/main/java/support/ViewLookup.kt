/*
 * Searches a view tree for an id while skipping its root.
 */
package support

import android.view.View
import android.view.ViewGroup

object ViewLookup {
    /** The view with [id] below [rootView]'s children (the root itself is not matched), or null. */
    fun findChildViewById(rootView: View, id: Int): View? {
        if (rootView !is ViewGroup) return null
        for (i in 0 until rootView.childCount) {
            // findViewById also checks the child itself; the first child in order with a match
            // wins.
            rootView.getChildAt(i).findViewById<View>(id)?.let { return it }
        }
        return null
    }
}
