/*
 * Hosts the coverage fragment in the content view and keeps the reference that the fragment
 * registers.
 */
package meteor.test.and.grade.internet.connection.speed

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import coveragemap.CoverageMapFragment
import hosts.CoverageMapHost

/** The launcher: shows the coverage map screen. */
class MainActivity : AppCompatActivity(), CoverageMapHost {
    /**
     * Set only through registerCoverageFragment.
     */
    var coverageFragment: CoverageMapFragment? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, and adding one again
        // would give two.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, CoverageMapFragment()).commit()
        }
    }

    override fun registerCoverageFragment(fragment: CoverageMapFragment) {
        coverageFragment = fragment
    }
}
