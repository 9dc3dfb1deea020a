/*
 * Finds the Application's dependency container from any attached fragment.
 */
package support

import androidx.fragment.app.Fragment
import meteor.test.and.grade.internet.connection.speed.CoverageApplication

object ComponentLookup {
    /** The container that the Application holds (first), with the Application (second). */
    fun containerOf(fragment: Fragment): Pair<Any, CoverageApplication> {
        // requireActivity throws when the fragment is detached.
        val application = fragment.requireActivity().application as CoverageApplication
        return application.container to application
    }
}
