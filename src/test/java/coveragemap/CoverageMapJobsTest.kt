package coveragemap

import coveragetiles.CoverageTileProvider
import meteor.test.and.grade.internet.connection.speed.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test a job, each from MainActivity against the stand-in coverage server. */
@RunWith(RobolectricTestRunner::class)
class CoverageMapJobsTest : ScreenTest() {
    @Test
    fun startAndMap() {
        launch()
        val overlay = map.tileOverlays.single()
        waitUntil { overlay.tiles.isNotEmpty() }
        print(screen())
        assertEquals("All operators", text(R.id.operatorTextView))
        assertEquals("2G/3G, 4G, 5G", text(R.id.networkTypeTextView))
    }
}
