/*
 * Defines what flows from the view model to the coverage screen: view states for it to render and
 * one-off actions for it to carry out, with PermissionUiState describing the location permission
 * and service.
 */
package coveragestate

import android.location.Location
import coveragedata.CityItem
import coveragedata.NetworkFilterSettings
import coveragedata.NetworkOperator

/** What the coverage screen shows. */
class CoverageUiState(
    var permissionState: PermissionUiState? = null,
    var location: Location? = null,
    var filterSettings: NetworkFilterSettings? = null
)

/**
 * Only NoPermissionState is a singleton; the other two use identity equality, so compare kinds
 * with is.
 */
sealed class PermissionUiState {
    object NoPermissionState : PermissionUiState()
    class LocationDisabledState : PermissionUiState()
    class LocationEnabledState : PermissionUiState()
}

sealed class CoverageViewState {
    class SearchResultsState(val cities: List<CityItem>) : CoverageViewState()
    class CitySelectedState(val item: CityItem) : CoverageViewState()
    /**
     * Published when the last network type was unchecked and then turned back on.
     */
    object UnselectedNetworkTypeState : CoverageViewState()
    /**
     * Carries the view model's single mutable uiState, so every update hands over the same object.
     */
    class UiStateUpdate(val uiState: CoverageUiState) : CoverageViewState()
    class FilterChangedState(val filterSettings: NetworkFilterSettings) : CoverageViewState()
}

sealed class CoverageViewAction {
    object RequestLocationPermissionAction : CoverageViewAction()
    object ShowBackgroundPermissionAction : CoverageViewAction()
    object DismissBackgroundDialogAction : CoverageViewAction()
    object OpenSettingsAction : CoverageViewAction()
    object OpenSettingsAndDismissAction : CoverageViewAction()
    object RequestBackgroundPermissionAction : CoverageViewAction()
    object BackgroundPermissionGrantedAction : CoverageViewAction()
    class ShowNetworkFiltersAction(
        val filterSettings: NetworkFilterSettings,
        val networks: List<NetworkOperator>
    ) : CoverageViewAction()
}
