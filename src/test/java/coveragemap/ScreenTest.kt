/*
 * Base for the Robolectric screen tests. It keeps one coverage server running per test class, on
 * the port of the app's coverage_server_url, and launch sets the device's location permissions and
 * switch before building MainActivity. launch then waits until the map has been handed over and
 * the view model holds its networks. Since activity, fragment and map are lateinit, launch must
 * run before any helper that reads a view, and the helpers always act on the latest launched
 * activity.
 */
package coveragemap

import android.Manifest
import android.app.Application
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import coverageserver.CoverageServer
import meteor.test.and.grade.internet.connection.speed.MainActivity
import meteor.test.and.grade.internet.connection.speed.R
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URI
import java.util.concurrent.TimeUnit

/** Starts the stand-in coverage server where the app's setting points, and the app from MainActivity. */
abstract class ScreenTest {
    lateinit var activity: MainActivity
    lateinit var fragment: CoverageMapFragment
    lateinit var map: GoogleMap
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Started only once and kept in the companion, because @Before runs before every test;
        // stopServer clears it after the class so the next class starts its own.
        if (server == null) server = CoverageServer(URI(app.getString(R.string.coverage_server_url)).port).start()
    }

    val locationPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    val locationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))
    lateinit var controller: ActivityController<MainActivity>

    fun launch(permission: Boolean = true, locationOn: Boolean = true) {
        setDevice(permission, locationOn)
        // setup() runs the activity through create, start and resume, so its coverage fragment
        // exists when it is read below.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        fragment = activity.coverageFragment!!
        view<MapView>(R.id.coverageMap).getMapAsync { map = it }
        // Ready once the map callback has run and the view model holds more than one network,
        // which needs the server's answer to have come in.
        waitUntil { ::map.isInitialized && fragment.getViewModel().networks.size > 1 }
    }

    fun setDevice(permission: Boolean, locationOn: Boolean) {
        // Coarse and fine location are always granted or denied together.
        if (permission) shadowOf(app).grantPermissions(*locationPermissions) else shadowOf(app).denyPermissions(*locationPermissions)
        locationManager.setLocationEnabled(locationOn)
    }

    /** As after a system dialog: the screen pauses and resumes. */
    fun resume() = controller.pause().resume()

    fun <T : View> view(id: Int): T = activity.findViewById(id)!!

    fun text(id: Int) = view<TextView>(id).text.toString()

    fun click(id: Int) = view<View>(id).performClick()

    /** Runs the main looper (and its animations) until [done], while the server and tile threads work. */
    fun waitUntil(done: () -> Boolean) {
        // Up to 200 rounds: 10 s of looper time in all and at least 4 s of real sleep so that
        // other threads can finish; done is checked after each advance, and the test fails only
        // when every round has passed.
        repeat(200) {
            shadowOf(activity.mainLooper).idleFor(50, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** The visible views, one a line, with their texts. */
    fun screen(view: View = activity.window.decorView, depth: Int = 0): String {
        // A hidden view drops out with its whole subtree. Each visible view adds one line,
        // indented two spaces per level, with its text in quotes when it is a TextView (buttons
        // included), e.g. a TextView at depth 1 showing 4G gives `  TextView "4G"`.
        if (view.visibility != View.VISIBLE) return ""
        val line = "  ".repeat(depth) + view.javaClass.simpleName + ((view as? TextView)?.text?.let { " \"$it\"" } ?: "") + "\n"
        return line + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).joinToString("") { screen(group.getChildAt(it), depth + 1) } } ?: "")
    }

    companion object {
        var server: CoverageServer? = null

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server?.stop()
            server = null
        }
    }
}
