/*
 * Keeps the coverage screen's state: permission and location status, device fixes, the filter and
 * the operators on offer. Each change goes into the shared uiState and out as a view state through
 * MvpViewModel, so callers must be on the main thread; server work runs on the IO dispatcher
 * inside viewModelScope.
 */
package coveragestate

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.viewModelScope
import coveragedata.CoverageServerClient
import coveragedata.NetworkFilterSettings
import coveragedata.NetworkOperator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mvp.MvpViewModel
import permissioncheck.PermissionChecker
import java.io.IOException

class CoverageMapViewModel(
    val permissionStatus: PermissionChecker,
    private val locationManager: LocationManager,
    val client: CoverageServerClient,
    allOperatorsName: String
) : MvpViewModel<CoverageViewState, CoverageViewAction>(), LocationListener {
    val allOperators = NetworkOperator(0, allOperatorsName)
    /**
     * Starts with the all-operators entry (id 0) and every network type on.
     */
    val uiState = CoverageUiState(filterSettings = NetworkFilterSettings(allOperators.id, allOperators.name, true, true, true))

    /** The operators found by the last area query, all operators first: what the filter dialog offers. */
    var networks = listOf(allOperators)
    var isPaused = false

    /** Set while a foreground location request is pending, cleared when it is granted. */
    var ignorePermissionResult = false

    fun computePermissionState(): PermissionUiState = when {
        // Permission is checked first, so a missing permission wins over location being off; the
        // other two states are new instances on each call, so test them with is.
        !permissionStatus.isGranted() -> PermissionUiState.NoPermissionState
        !locationManager.isLocationEnabled -> PermissionUiState.LocationDisabledState()
        else -> PermissionUiState.LocationEnabledState()
    }

    /** Only with permission and location on; each fix is rendered with the ui state. */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates() {
        if (computePermissionState() is PermissionUiState.LocationEnabledState) {
            // Asks for GPS fixes at most every 5000 ms or 10 m, delivered on the main looper so
            // that onLocationChanged may set view states.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10f, this, Looper.getMainLooper())
        }
    }

    override fun onLocationChanged(location: Location) {
        uiState.location = location
        setViewState(CoverageViewState.UiStateUpdate(uiState))
    }

    fun changeFilter(filterSettings: NetworkFilterSettings) {
        uiState.filterSettings = filterSettings
        setViewState(CoverageViewState.FilterChangedState(filterSettings))
    }

    /** The cities come back as SearchResultsState. */
    fun loadCities() {
        viewModelScope.launch {
            try {
                // The state is set after withContext returns to the main dispatcher; an
                // IOException publishes nothing.
                setViewState(CoverageViewState.SearchResultsState(withContext(Dispatchers.IO) { client.cities() }))
            } catch (e: IOException) {
            }
        }
    }

    override fun onCleared() {
        // Stops the fixes, so the location manager no longer calls this cleared view model.
        locationManager.removeUpdates(this)
    }
}
