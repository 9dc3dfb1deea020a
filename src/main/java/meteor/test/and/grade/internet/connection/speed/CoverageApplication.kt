/*
 * Builds the dependency container when the process starts, before any screen asks for it, and then
 * starts the remote config fetch. All definitions share one server client; the view model is a
 * factory, so each lookup builds a new one.
 */
package meteor.test.and.grade.internet.connection.speed

import android.app.Application
import android.location.LocationManager
import coveragedata.CoverageServerClient
import coveragestate.CoverageMapViewModel
import coveragetiles.CoverageTileProvider
import di.DependencyContainer
import permissioncheck.PermissionChecker
import remoteconfig.RemoteConfigRepository

/** Builds and holds the app's dependency container; screens reach it through support.ComponentLookup. */
class CoverageApplication : Application() {
    lateinit var container: DependencyContainer

    override fun onCreate() {
        super.onCreate()
        val client = CoverageServerClient(getString(R.string.coverage_server_url))
        container = DependencyContainer().apply {
            // Takes the Application as its context, which outlives every screen.
            single(PermissionChecker::class) { PermissionChecker(this@CoverageApplication) }
            single(RemoteConfigRepository::class) { RemoteConfigRepository(client) }
            single(CoverageTileProvider::class) { CoverageTileProvider(client) }
            factory(CoverageMapViewModel::class) {
                // Inside apply, get is the container's own, so the view model shares the single
                // PermissionChecker.
                CoverageMapViewModel(
                    get(PermissionChecker::class, null, null) as PermissionChecker,
                    getSystemService(LOCATION_SERVICE) as LocationManager,
                    client,
                    getString(R.string.all_operators)
                )
            }
        }
        // The remote config is fetched once, at launch.
        (container.rootScope().get(RemoteConfigRepository::class, null, null) as RemoteConfigRepository).fetch()
    }
}
