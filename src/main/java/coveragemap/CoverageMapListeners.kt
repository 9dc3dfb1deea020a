/*
 * Holds the listeners wired into the network filter dialog and the permission cards. The radio and
 * check box listeners share one mutable NetworkFilterSettings with the dialog, edit it in place
 * and then hand the view model a copy, so later edits never change a state that was already
 * published.
 */
package coveragemap

import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.Toast
import coveragedata.NetworkFilterSettings
import coveragedata.NetworkOperator
import coveragestate.CoverageViewState
import coveragestate.PermissionUiState
import meteor.test.and.grade.internet.connection.speed.R

/** The operator radios of the filter dialog; each radio's tag is its operator. */
class NetworkRadioListener(
    private val filterState: NetworkFilterSettings,
    private val fragment: CoverageMapFragment
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // A cleared group (id -1) or a radio without a tag leaves the filter as it is.
        val operator = group.findViewById<View>(checkedId)?.tag as NetworkOperator? ?: return
        filterState.operatorId = operator.id
        filterState.operatorName = operator.name
        fragment.getViewModel().changeFilter(filterState.copy())
    }
}

/** The network-type boxes of the filter dialog: [type] 0 is 2G/3G, 1 4G, 2 5G. The last type on stays on. */
class NetworkCheckBoxListener(
    private val fragment: CoverageMapFragment,
    private val filterState: NetworkFilterSettings,
    private val type: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // This also stops the re-entry caused by re-checking the box below, because by then the
        // flag is already back on.
        if (isShown() == isChecked) return
        show(isChecked)
        // Example: only 4G is on and the user clears it: the list empties, 4G is turned back on,
        // the box is checked again and UnselectedNetworkTypeState is published instead of a filter
        // change.
        if (filterState.networkTypes.isEmpty()) {
            show(true)
            button.isChecked = true
            fragment.getViewModel().setViewState(CoverageViewState.UnselectedNetworkTypeState)
        } else {
            fragment.getViewModel().changeFilter(filterState.copy())
        }
    }

    private fun isShown() = when (type) {
        0 -> filterState.show2g3g
        1 -> filterState.show4g
        else -> filterState.show5g
    }

    private fun show(on: Boolean) {
        when (type) {
            0 -> filterState.show2g3g = on
            1 -> filterState.show4g = on
            else -> filterState.show5g = on
        }
    }
}

/** The filter dialog's info icon: what the network types mean. */
class InfoIconClickListener private constructor() : View.OnClickListener {
    override fun onClick(view: View) {
        Toast.makeText(view.context, R.string.coverage_map_network_info, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * The listener has no state, so one instance serves every dialog.
         */
        val INSTANCE = InfoIconClickListener()
    }
}

/** Runs once the no-permission card is gone: the location-disabled card shows, or shakes. */
class LocationDisabledTransition(
    state: PermissionUiState.LocationDisabledState,
    private val fragment: CoverageMapFragment
) : () -> Unit {
    override fun invoke() = CoverageMapFragment.showLocationDisabledCard(fragment)
}
