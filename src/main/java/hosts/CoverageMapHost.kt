/*
 * The coverage fragment hands itself to its activity through this.
 */
package hosts

import coveragemap.CoverageMapFragment

/** The activity that shows the coverage map screen. */
interface CoverageMapHost {
    fun registerCoverageFragment(fragment: CoverageMapFragment)
}
