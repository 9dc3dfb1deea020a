/*
 * Shows a Google map with a coverage tile layer, a city search box, a network filter card and
 * location-permission prompts, all driven by a view model through the MVP base class. The view
 * model publishes CoverageViewState values, which renderViewState draws, and CoverageViewAction
 * values, which handleViewAction carries out. Click listeners and permission callbacks feed new
 * states and actions back into the view model. Views are looked up by hand in onCreateView and
 * kept in binding until onDestroyView. The map arrives later through MapReadyCallback, so every
 * map use waits until map is set, and each camera stop launches a coverage fetch for the visible
 * region.
 */
package coveragemap

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.savedstate.SavedStateRegistryOwner

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout

import coveragebinding.CoverageMapBinding
import coveragebinding.LegendBinding
import coveragedata.CityItem
import coveragedata.CityListModel
import coveragedata.NetworkFilterSettings
import coveragedata.NetworkQueryParams
import coveragestate.CoverageMapViewModel
import coveragestate.CoverageViewAction
import coveragestate.CoverageViewState
import coveragestate.FetchCoverageBlock
import coveragestate.PermissionUiState
import coveragetiles.CoverageTileProvider
import di.DependencyContainer
import difactory.SavedStateViewModelFactory
import difactory.ViewModelFactory
import diowner.StoreOwnerHolder
import app.value.Qualifier
import filterbinding.NetworkFilterDialogBinding
import holders.Quad
import hosts.CoverageMapHost
import locationbinding.LocationDisabledBinding
import mvp.MvpFragment
import mvp.ViewContract
import permissioncheck.PermissionChecker
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import pub.devrel.easypermissions.helper.PermissionHelper
import remoteconfig.RemoteConfigRepository
import support.ComponentLookup
import support.ViewLookup
import tuples.Sextet
import utils.AnalyticsTracker
import utils.UiUtils

import kotlin.reflect.KClass
import kotlinx.coroutines.launch

import meteor.test.and.grade.internet.connection.speed.R
import meteor.test.and.grade.internet.connection.speed.SearchCardView

/**
 * Implements OnCameraIdleListener itself, so MapReadyCallback can register the fragment on the
 * map. It also implements PermissionCallbacks, so EasyPermissions reports results to
 * onPermissionsGranted and onPermissionsDenied. Request code 10 covers coarse and fine location;
 * code 20 covers background location.
 */
class CoverageMapFragment :
    MvpFragment<CoverageViewState, CoverageViewAction, CoverageMapViewModel>(),
    GoogleMap.OnCameraIdleListener,
    EasyPermissions.PermissionCallbacks,
    ViewContract {

    /**
     * The renamed JVM getter keeps this private property apart from the getViewModel override
     * below, which simply returns it.
     */
    @get:JvmName("getCoverageMapViewModel")
    private val viewModel: CoverageMapViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // Pairs this fragment's own ViewModelStore with the fragment as owner, so the model is
        // kept in this fragment's store.
        val ownerHolder = StoreOwnerHolder(viewModelStore, this)
        // Takes the root scope of the fragment's dependency container, which the factories use to
        // build the model. The permission checker, remote config and tile provider below are
        // resolved from the same kind of root scope.
        val scope = (ComponentLookup.containerOf(this).first as DependencyContainer).rootScope()
        // Slot meanings: first is the model class, second an optional qualifier, fourth an
        // optional initial-state Bundle, fifth the store, sixth the registry owner.
        val parameters = Sextet(
            CoverageMapViewModel::class, null, null, null,
            ownerHolder.store, ownerHolder.owner
        )
        // A saved-state aware factory is only used when both a registry owner and initial state exist
        val factory: ViewModelProvider.Factory =
            if (parameters.sixth as SavedStateRegistryOwner? != null && parameters.fourth as Bundle? != null) {
                SavedStateViewModelFactory<CoverageMapViewModel>(scope, parameters)
            } else {
                ViewModelFactory<CoverageMapViewModel>(scope, parameters)
            }
        // ViewModelProvider returns a model already held in the store and only asks the factory
        // when none exists, so a rebuilt view gets the same model.
        val provider = ViewModelProvider(parameters.fifth as ViewModelStore, factory)
        @Suppress("UNCHECKED_CAST")
        val modelClass = (parameters.first as KClass<CoverageMapViewModel>).java
        val qualifier = parameters.second as Qualifier?
        val model: ViewModel = if (qualifier != null) {
            // With a qualifier, its string becomes the store key, so differently qualified models
            // of one class are kept apart.
            provider.get(qualifier.toString(), modelClass)
        } else {
            provider.get(modelClass)
        }
        model as CoverageMapViewModel
    }
    /**
     * Looked up from the root scope on first access; SYNCHRONIZED makes concurrent first accesses
     * share one lookup.
     */
    val permissionChecker: PermissionChecker by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        (ComponentLookup.containerOf(this).first as DependencyContainer).rootScope()
            .get(PermissionChecker::class, null, null) as PermissionChecker
    }
    /**
     * Read when the filter dialog decides whether the 5G checkbox is shown.
     */
    val remoteConfig: RemoteConfigRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        (ComponentLookup.containerOf(this).first as DependencyContainer).rootScope()
            .get(RemoteConfigRepository::class, null, null) as RemoteConfigRepository
    }
    /**
     * Shared with every coverage overlay; displayNetworkFilterState writes its filterSettings
     * before a new overlay is added.
     */
    private val coverageTileProvider: CoverageTileProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        (ComponentLookup.containerOf(this).first as DependencyContainer).rootScope()
            .get(CoverageTileProvider::class, null, null) as CoverageTileProvider
    }

    /**
     * Set in onCreateView and set back to null in onDestroyView; every binding!! below assumes it
     * runs while the view exists.
     */
    private var binding: CoverageMapBinding? = null
    /**
     * Replaced each time the filter dialog is opened, since that dialog is inflated anew every
     * time.
     */
    private var networkFilterDialogBinding: NetworkFilterDialogBinding? = null
    /**
     * The MapView that lifecycle calls are forwarded to. onViewCreated compares it with the
     * binding's map so that a rebuilt view gets onCreate and getMapAsync exactly once.
     */
    private var mapView: MapView? = null
    private val layout: Int = R.layout.fragment_coverage

    /**
     * Refreshed from the camera on every idle and sent along with the coverage query.
     */
    private var currentZoom: Float = 0f
    /**
     * Zoom used whenever the camera is moved to a location, whatever the current zoom is.
     */
    private var defaultZoom: Float = 12f

    private val cities = ArrayList<CityItem>()
    /**
     * Created in onViewCreated. onCameraIdle hands it the camera target, and SearchResultsState
     * refills it.
     */
    private lateinit var searchViewAdapter: CitySearchAdapter

    /**
     * Built when ShowNetworkFiltersAction is handled. The close icon (button 9) dismisses it, and
     * that icon only exists inside this dialog.
     */
    private lateinit var filtersDialog: AlertDialog
    /**
     * Set by MapReadyCallback, and checked with isInitialized everywhere it is used, except
     * onCameraIdle. That callback only fires after onMapReady has registered this fragment.
     */
    private lateinit var map: GoogleMap
    /**
     * Handle to the current coverage layer, kept so a filter change can remove it before a new one
     * is added.
     */
    private var coverageTileOverlay: TileOverlay? = null

    /**
     * Set when the background request starts and cleared when the thanks snackbar is shown.
     */
    private var shouldShowThanksMessage: Boolean = false
    /**
     * Captured before the background request. It is true when the checker reports that no
     * rationale should be shown, and a code 20 grant then opens app settings instead of showing
     * thanks.
     */
    private var backgroundPermissionMissing: Boolean = false
    /**
     * Built once, on the first ShowBackgroundPermissionAction, and reused for every later one.
     */
    private lateinit var backgroundLocationPermissionDialog: BottomSheetDialog
    /**
     * Full width, wrap-content height and a 20 dp bottom margin. It is set in onViewCreated and
     * applied to every operator radio button in the filter dialog.
     */
    private lateinit var radioButtonLayoutParams: LinearLayout.LayoutParams

    companion object {
        /**
         * Shakes the location-disabled card when it is already visible; otherwise it only makes
         * the card visible. The fragment's binding must be set.
         */
        @JvmStatic
        fun showLocationDisabledCard(fragment: CoverageMapFragment) {
            val locationDisabledCard = fragment.binding!!.layoutLocationDisabled.root as CardView
            if (locationDisabledCard.visibility == View.VISIBLE) {
                locationDisabledCard.startAnimation(
                    AnimationUtils.loadAnimation(
                        fragment.context,
                        R.anim.anim_shake
                    )
                )
            } else {
                locationDisabledCard.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Marks that a background request is under way, records the rationale state, asks for
     * background location under code 20 and closes the explanation sheet. The answer arrives
     * through onRequestPermissionsResult.
     */
    private fun requestBackgroundPermission() {
        shouldShowThanksMessage = true

        // Read before requestPermissions, so it reflects the state from before this request.
        backgroundPermissionMissing = !permissionChecker.shouldShowRationale(
            this,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )

        // Uses Fragment.requestPermissions directly, yet the result still reaches
        // onPermissionsGranted or onPermissionsDenied with code 20 through the forwarding in
        // onRequestPermissionsResult.
        requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 20)
        dismissBackgroundPermissionDialog()
    }

    override fun getViewModel(): CoverageMapViewModel {
        return viewModel
    }

    /**
     * Draws one state. Search results refill the adapter, and a chosen city moves the camera and
     * folds the search box. A full UI update shows the permission cards, moves the camera and
     * applies filters, while a filter change only applies filters.
     */
    override fun renderViewState(viewState: CoverageViewState) {
        when (viewState) {
            is CoverageViewState.SearchResultsState -> {
                // The search button was disabled in unfoldSearchView while the cities load; the
                // results make it usable again.
                binding!!.locationSearchButton.isEnabled = true
                searchViewAdapter.clear()
                searchViewAdapter.addAll(viewState.cities)
            }
            is CoverageViewState.CitySelectedState -> {
                // Jumps to the city at defaultZoom, then folds the search box back to the button
                // and the filter card.
                moveCameraToLocation(viewState.item.location)
                showSearchView()
            }
            CoverageViewState.UnselectedNetworkTypeState -> Toast.makeText(
                requireContext(),
                getString(R.string.coverage_map_unselected_network_type_error), Toast.LENGTH_SHORT
            ).show()
            is CoverageViewState.UiStateUpdate -> {
                // The permission state decides which card shows. The location and the filter
                // settings are applied only when they are non-null.
                val coverageUiState = viewState.uiState
                when (val permissionState = coverageUiState.permissionState) {
                    // Without permission, a visible no-permission card shakes and a hidden one
                    // appears. In both cases the location-disabled card and the background prompts
                    // are hidden.
                    PermissionUiState.NoPermissionState -> {
                        val noPermissionCard = binding!!.layoutNoPermissionCoverage.fourth as CardView
                        if (noPermissionCard.visibility == View.VISIBLE) {
                            noPermissionCard.startAnimation(
                                AnimationUtils.loadAnimation(
                                    context,
                                    R.anim.anim_shake
                                )
                            )
                        } else {
                            noPermissionCard.visibility = View.VISIBLE
                            (binding!!.layoutLocationDisabled.root as CardView).visibility = View.GONE
                        }

                        (binding!!.layoutLocationDisabled.root as CardView).visibility = View.GONE
                        hideLocationPrompts()
                    }
                    is PermissionUiState.LocationDisabledState -> {
                        // The no-permission card slides away first. LocationDisabledTransition
                        // runs afterwards, or at once if the card is already GONE.
                        hideNoPermissionCard(LocationDisabledTransition(permissionState, this))
                        hideLocationPrompts()
                    }
                    is PermissionUiState.LocationEnabledState -> {
                        // Once the card is hidden, LocationEnabledTransition hides the
                        // location-disabled card. The map image and the background prompt appear
                        // immediately.
                        hideNoPermissionCard(LocationEnabledTransition(permissionState, this))
                        binding!!.locationPermissionMapImage.visibility = View.VISIBLE
                        binding!!.backgroundLocationPermissionView.rootCard().visibility = View.VISIBLE
                    }
                    else -> {
                    }
                }

                // Every UiStateUpdate that carries a location recenters the camera at defaultZoom.
                coverageUiState.location?.let {
                    moveCameraToLocation(it)
                }

                // Reapplying the filters also replaces the coverage overlay when the map is ready.
                coverageUiState.filterSettings?.let {
                    displayNetworkFilterState(it)
                }
            }
            is CoverageViewState.FilterChangedState -> {
                displayNetworkFilterState(viewState.filterSettings)
            }
        }
    }

    override fun getLayoutResId(): Int {
        return layout
    }

    /**
     * Carries out one view-model action. The branches are independent, and the filter-dialog
     * branch rebuilds its whole dialog every time.
     */
    override fun handleViewAction(viewAction: CoverageViewAction) {
        // When the checker reports coarse and fine location missing, an EasyPermissions request
        // with code 10 is made. When both are held, the state is recomputed and published and
        // location updates start.
        if (viewAction == CoverageViewAction.RequestLocationPermissionAction) {
            val permissions = arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )

            if (!permissionChecker.hasPermissions(*permissions)) {
                val permissionHost: PermissionHelper<Fragment> = PermissionHelper.newInstance(this)
                val rationale =
                    permissionHost.context.getString(R.string.missing_location_permissions_rationale_label)
                        ?: permissionHost.context.getString(R.string.rationale_ask)
                // copyOf hands the builder its own array. The rationale and the OK and Cancel
                // texts feed EasyPermissions' rationale dialog, styled with AlertDialogCustom.
                val request = PermissionRequest.Builder(this, 10, *permissions.copyOf())
                    .setRationale(rationale)
                    .setPositiveButtonText(permissionHost.context.getString(android.R.string.ok))
                    .setNegativeButtonText(permissionHost.context.getString(android.R.string.cancel))
                    .setTheme(R.style.AlertDialogCustom)
                    .build()
                EasyPermissions.requestPermissions(request)
            } else {
                // No request is made here, so no permission callback follows; this branch does the
                // same work the code 10 callbacks would.
                viewModel.uiState.permissionState = viewModel.computePermissionState()
                viewModel.setViewState(CoverageViewState.UiStateUpdate(viewModel.uiState))
                viewModel.requestLocationUpdates()
            }
        } else if (viewAction == CoverageViewAction.ShowBackgroundPermissionAction) {
            // The sheet and its listeners are built only once; later actions just show it again.
            if (!::backgroundLocationPermissionDialog.isInitialized) {
                val contentView =
                    requireActivity().layoutInflater.inflate(
                        R.layout.background_permission_request_dialog,
                        null
                    )
                backgroundLocationPermissionDialog = BottomSheetDialog(
                    requireContext(),
                    R.style.TransparentBottomSheetDialog
                )
                backgroundLocationPermissionDialog.setContentView(contentView)
                val messageBackgroundLocationTextView =
                    contentView.findViewById<TextView>(R.id.messageBackgroundLocation)
                // Lets a long HTML message scroll inside the sheet.
                messageBackgroundLocationTextView.movementMethod = ScrollingMovementMethod()

                messageBackgroundLocationTextView.text = UiUtils.fromHtml(
                    resources
                        .getString(R.string.message_background_location_permission)
                )

                backgroundLocationPermissionDialog.setCancelable(false)

                contentView
                    .findViewById<View>(R.id.dismissButton)
                    .setOnClickListener(CoverageClickListener(this, 7))

                contentView
                    .findViewById<View>(R.id.iAmInButton)
                    .setOnClickListener(CoverageClickListener(this, 8))
            }

            val bottomSheetBehavior =
                backgroundLocationPermissionDialog.behavior
            // Not hideable, so dragging cannot hide it either; it opens fully expanded.
            bottomSheetBehavior.isHideable = false
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            backgroundLocationPermissionDialog.show()
        } else if (viewAction == CoverageViewAction.DismissBackgroundDialogAction) {
            dismissBackgroundPermissionDialog()
        } else if (viewAction == CoverageViewAction.OpenSettingsAction) {
            openAppSettings()
        } else if (viewAction == CoverageViewAction.OpenSettingsAndDismissAction) {
            openAppSettings()
            dismissBackgroundPermissionDialog()
        } else if (viewAction == CoverageViewAction.RequestBackgroundPermissionAction) {
            requestBackgroundPermission()
        } else if (viewAction is CoverageViewAction.ShowNetworkFiltersAction) {
            // A copy of the current filters, because button 2 passes copy(). The radio and
            // checkbox listeners below all receive this same object.
            val filterState = viewAction.filterSettings

            // A fresh view each time. Every child view is required, and a missing one throws with
            // its resource name.
            val dialogView =
                layoutInflater.inflate(R.layout.coverage_map_network_filter_dialog, null, false)
            val checkBox2g = ViewLookup.findChildViewById(dialogView, R.id.checkBox2g) as AppCompatCheckBox?
                ?: throw missingViewError(dialogView, R.id.checkBox2g)
            val checkBox4g = ViewLookup.findChildViewById(dialogView, R.id.checkBox4g) as AppCompatCheckBox?
                ?: throw missingViewError(dialogView, R.id.checkBox4g)
            val checkBox5g = ViewLookup.findChildViewById(dialogView, R.id.checkBox5g) as AppCompatCheckBox?
                ?: throw missingViewError(dialogView, R.id.checkBox5g)
            val closeIcon = ViewLookup.findChildViewById(dialogView, R.id.closeIcon) as ImageView?
                ?: throw missingViewError(dialogView, R.id.closeIcon)
            val guideline1 = ViewLookup.findChildViewById(dialogView, R.id.guideline1) as Guideline?
                ?: throw missingViewError(dialogView, R.id.guideline1)
            val guideline3 = ViewLookup.findChildViewById(dialogView, R.id.guideline3) as Guideline?
                ?: throw missingViewError(dialogView, R.id.guideline3)
            val infoIcon = ViewLookup.findChildViewById(dialogView, R.id.infoIcon) as ImageView?
                ?: throw missingViewError(dialogView, R.id.infoIcon)
            val networkRadioGroup = ViewLookup.findChildViewById(dialogView, R.id.networkRadioGroup) as RadioGroup?
                ?: throw missingViewError(dialogView, R.id.networkRadioGroup)
            val operatorLabel = ViewLookup.findChildViewById(dialogView, R.id.operatorLabel) as TextView?
                ?: throw missingViewError(dialogView, R.id.operatorLabel)
            val typeLabel = ViewLookup.findChildViewById(dialogView, R.id.typeLabel) as TextView?
                ?: throw missingViewError(dialogView, R.id.typeLabel)

            // Kept in a field so the code below can reach the dialog's views through one object.
            networkFilterDialogBinding = NetworkFilterDialogBinding(
                dialogView as CardView, checkBox2g, checkBox4g, checkBox5g, closeIcon,
                guideline1, guideline3, infoIcon, networkRadioGroup, operatorLabel, typeLabel
            )

            // Operator radio buttons
            networkRadioGroup.removeAllViews()
            // Adds one radio button per network, tagged with its item, and checks the one whose id
            // equals operatorId. If operatorId matches no network, no button is checked.
            viewAction.networks.forEach {
                val radioButton = LayoutInflater.from(requireContext()).inflate(
                    R.layout.styled_radio_button, null
                ) as AppCompatRadioButton
                radioButton.text = it.name
                radioButton.tag = it

                // RadioGroup gives a radio button without an id a generated one when it is added,
                // which check needs just below. The shared params give each button full width and
                // a 20 dp gap.
                networkRadioGroup
                    .addView(radioButton, radioButtonLayoutParams)

                if (filterState.operatorId == it.id) {
                    networkRadioGroup.check(radioButton.id)
                }
            }

            // The listener is set only after the initial check, so restoring the current operator
            // is not reported as a change.
            networkRadioGroup
                .setOnCheckedChangeListener(NetworkRadioListener(filterState, this))

            //Update the 2g filter here
            (networkFilterDialogBinding!!.checkBox2g as AppCompatCheckBox).isChecked = filterState.show2g3g
            (networkFilterDialogBinding!!.checkBox2g as AppCompatCheckBox)
                .setOnCheckedChangeListener(NetworkCheckBoxListener(this, filterState, 0))

            //Update the 4g filter here
            (networkFilterDialogBinding!!.checkBox4g as AppCompatCheckBox).isChecked = filterState.show4g
            (networkFilterDialogBinding!!.checkBox4g as AppCompatCheckBox)
                .setOnCheckedChangeListener(NetworkCheckBoxListener(this, filterState, 1))

            //Update the 5g filter here
            (networkFilterDialogBinding!!.checkBox5g as AppCompatCheckBox).visibility =
                if (remoteConfig.getConfig().fiveGEnabled) View.VISIBLE else View.GONE
            (networkFilterDialogBinding!!.checkBox5g as AppCompatCheckBox).isChecked = filterState.show5g
            (networkFilterDialogBinding!!.checkBox5g as AppCompatCheckBox)
                .setOnCheckedChangeListener(NetworkCheckBoxListener(this, filterState, 2))

            (networkFilterDialogBinding!!.infoIcon as ImageView).setOnClickListener(InfoIconClickListener.INSTANCE)

            (networkFilterDialogBinding!!.closeIcon as ImageView).setOnClickListener(CoverageClickListener(this, 9))

            // The dialog is placed at the top of the window with a vertical offset computed from
            // the filter card.
            val builder = AlertDialog.Builder(requireContext())
            builder.setView(networkFilterDialogBinding!!.root as CardView)


            // Screen position of the filter card; only y is used. For example, a card top at 400
            // px and a card height of 150 px give a window offset of 250, one card height above
            // the card's top.
            val location = IntArray(2)
            (binding!!.operatorFilterCardView.fourth as CardView).getLocationOnScreen(location)
            val y = location[1]
            val cardHeight = (binding!!.operatorFilterCardView.fourth as CardView).height

            filtersDialog = builder.create()

            // The title feature is removed before show. The transparent window background lets the
            // CardView's own shape show.
            filtersDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            filtersDialog.window?.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )

            // With TOP gravity, y is measured downward from the top edge.
            val dialogLayoutParams = filtersDialog.window?.attributes
            dialogLayoutParams?.gravity = Gravity.TOP
            dialogLayoutParams?.y = y - cardHeight

            filtersDialog.show()
        } else if (viewAction == CoverageViewAction.BackgroundPermissionGrantedAction) {
            // The thanks message is shown now, so the flag is cleared.
            shouldShowThanksMessage = false
            val snackbar = Snackbar.make(
                requireView(),
                R.string.background_location_thanks_message,
                Snackbar.LENGTH_LONG
            )
            // The message text and the background get the background-permission colors. The cast
            // to SnackbarContentLayout relies on it being the first child of the snackbar's view.
            val thanksColor =
                resources.getColor(R.color.backgroundLocationPermissionColorPrimary)

            ((snackbar.view as ViewGroup).getChildAt(0) as SnackbarContentLayout).messageView.setTextColor(thanksColor)

            val colorStateList = ColorStateList.valueOf(
                resources.getColor(R.color.backgroundLocationPermissionColor)
            )
            snackbar.view.backgroundTintList = colorStateList

            snackbar.show()
        }
    }

    /**
     * Returned rather than thrown, so callers can write ?: throw. The message names the id by its
     * full resource name.
     */
    private fun missingViewError(parent: View, id: Int): NullPointerException {
        return NullPointerException("Missing required view with ID: " + parent.resources.getResourceName(id))
    }

    /**
     * Moves the view by offsetY from wherever it already is, over 230 ms with an overshoot.
     * Passing null clears any listener left on the view's animator.
     */
    fun animateTranslationY(view: View, offsetY: Float, listener: AnimatorListenerAdapter?) {
        val interpolator = OvershootInterpolator()
        view.animate().translationYBy(offsetY).setInterpolator(interpolator).setListener(listener).setDuration(230L)
    }

    /**
     * Slides the no-permission card up by its own height and runs onCardHidden when the slide
     * ends. A GONE card runs the callback at once. A call made during the slide returns without
     * running its callback; only the callback of the slide in progress runs.
     */
    fun hideNoPermissionCard(onCardHidden: () -> Unit) {
        val noPermissionCard = binding!!.layoutNoPermissionCoverage.rootCard()
        if (noPermissionCard.visibility == View.GONE) {
            onCardHidden.invoke()
            return
        }

        // The tag stops a second slide from starting, which would move the card up by another card
        // height.
        val isAnimating = noPermissionCard.getTag(R.id.IS_ANIMATING_TAG)
        if (isAnimating as? Boolean == true) return
        noPermissionCard.setTag(R.id.IS_ANIMATING_TAG, true)

        // For example, a 180 px card moves 180 px up. The tag is reset and the card hidden before
        // onCardHidden runs.
        animateTranslationY(noPermissionCard, -noPermissionCard.height.toFloat(), object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                noPermissionCard.setTag(R.id.IS_ANIMATING_TAG, false)
                noPermissionCard.visibility = View.GONE
                onCardHidden.invoke()
            }
        })
    }

    /**
     * Folds the search UI back. The search button grows back, the search box flips away and is
     * hidden, and the filter card returns after a 100 ms delay.
     */
    fun showSearchView() {
        UiUtils.hideKeyboard(view)
        // Show search view and animate it
        binding!!.locationSearchButton.visibility = View.VISIBLE
        // unfoldSearchView runs this button's animator without a listener; this listener makes the
        // button visible at the end.
        binding!!.locationSearchButton.animate()
            .scaleX(1.0f)
            .scaleY(1.0f)
            .alpha(1.0f)
            .setDuration(400)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding!!.locationSearchButton.visibility = View.VISIBLE
                }
            })

        binding!!.locationSearchView.isEnabled = false
        binding!!.locationSearchButton.visibility = View.VISIBLE
        // Rotating to -90 degrees around X turns the box edge-on before it is hidden.
        binding!!.locationSearchView.animate()
            .rotationX(-90f)
            .setDuration(200)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding!!.locationSearchView.visibility = View.GONE
                }
            })

        (binding!!.operatorFilterCardView.fourth as CardView).animate()
            .scaleY(1.0f)
            .alpha(1.0f)
            .setDuration(100)
            .setStartDelay(100)
            .setListener(object : AnimatorListenerAdapter() {
                // Visibility and enabled state return only when the card's animation ends, undoing
                // unfoldSearchView, which hid and disabled the card.
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    (binding!!.operatorFilterCardView.fourth as CardView).visibility = View.VISIBLE
                    (binding!!.operatorFilterCardView.fourth as CardView).isEnabled = true
                }
            })
    }

    /**
     * Shows the chosen filters and replaces the coverage layer. For all operators (operatorId 0)
     * with exactly one type on, such as only show4g, it logs the matching event. Two or more types
     * on log nothing.
     */
    fun displayNetworkFilterState(filterSettings: NetworkFilterSettings) {
        if (filterSettings.operatorId == 0) {
            if (filterSettings.show5g && !filterSettings.show4g && !filterSettings.show2g3g)
                AnalyticsTracker.trackEvent("tap_alloperators_select_5Gonly")
            if (filterSettings.show4g && !filterSettings.show5g && !filterSettings.show2g3g)
                AnalyticsTracker.trackEvent("tap_alloperators_select_4Gonly")
            if (filterSettings.show2g3g && !filterSettings.show5g && !filterSettings.show4g)
                AnalyticsTracker.trackEvent("tap_alloperators_select_2G3Gonly")
        }

        (binding!!.operatorFilterCardView.fifth as TextView).text = filterSettings.operatorName
        (binding!!.operatorFilterCardView.third as TextView).text = filterSettings.networkTypeName
        //Pass the new filter settings to the tile provider
        coverageTileProvider.filterSettings = filterSettings

        // Before the map is ready, only the provider changes; MapReadyCallback then adds the
        // overlay with these settings.
        if (::map.isInitialized) {
            //Remove the current coverage layer
            coverageTileOverlay?.remove()

            //Add the new coverage layer
            addCoverageOverlay(map)
        }
    }


    /**
     * The layer draws tiles from the shared provider, which holds the current filterSettings.
     * fadeIn false shows new tiles at once instead of fading them in.
     */
    fun addCoverageOverlay(map: GoogleMap) {
        coverageTileOverlay = map.addTileOverlay(
            TileOverlayOptions()
                .fadeIn(false)
                .tileProvider(
                    coverageTileProvider
                )
        )
    }

    /**
     * Animates to the location at defaultZoom when the map is ready and does nothing before that.
     */
    fun moveCameraToLocation(location: Location) {
        try {
            if (::map.isInitialized) {
                val update: CameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    LatLng(location.latitude, location.longitude),
                    defaultZoom
                )
                map.animateCamera(update)
            }
        } catch (e: NullPointerException) {
        }
    }

    /**
     * Does nothing when the sheet was never built or is not showing.
     */
    fun dismissBackgroundPermissionDialog() {
        if (::backgroundLocationPermissionDialog.isInitialized) {
            if (backgroundLocationPermissionDialog.isShowing) {
                backgroundLocationPermissionDialog.dismiss()
            }
        }
    }

    /**
     * EasyPermissions routes the result to onPermissionsGranted or onPermissionsDenied by request
     * code.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Handles grants by request code: 10 is foreground location and 20 is background location.
     * Other codes are ignored.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        when (requestCode) {
            10 -> {
                // Clears the flag that the locate-me button sets before it asks for permission.
                viewModel.ignorePermissionResult = false

                viewModel.uiState.permissionState = viewModel.computePermissionState()

                //Update whatever relies on the permissions UiState
                viewModel.setViewState(CoverageViewState.UiStateUpdate(viewModel.uiState))
            }
            20 -> {
                // When no rationale was to be shown before asking, app settings open and no state
                // is published here. Otherwise the state is refreshed and the thanks snackbar is
                // requested.
                if (backgroundPermissionMissing) {
                    openAppSettings()
                } else {
                    viewModel.uiState.permissionState = viewModel.computePermissionState()

                    //Update whatever relies on the permissions UiState
                    viewModel.setViewState(CoverageViewState.UiStateUpdate(viewModel.uiState))

                    viewModel.setViewAction(CoverageViewAction.BackgroundPermissionGrantedAction)
                }
            }
        }
    }

    /**
     * Hides the background-permission image and card, returning at once if the card is already
     * GONE. Both views are moved down by the image's height and set GONE.
     */
    fun hideLocationPrompts() {
        if (binding!!.backgroundLocationPermissionView.rootCard().visibility == View.GONE) return

        //Slide animation
        animateTranslationY(
            binding!!.locationPermissionMapImage,
            binding!!.locationPermissionMapImage.height.toFloat(),
            null
        )
        animateTranslationY(
            binding!!.backgroundLocationPermissionView.rootCard(),
            binding!!.locationPermissionMapImage.height.toFloat(),
            null
        )

        binding!!.locationPermissionMapImage.visibility = View.GONE
        binding!!.backgroundLocationPermissionView.rootCard().visibility = View.GONE
    }

    /**
     * Opens this app's details page in system settings, and is skipped when the fragment is not
     * attached to an activity. NEW_TASK starts that page in its own task.
     */
    fun openAppSettings() {
        activity?.let {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context?.packageName}")
            )
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * A denial still refreshes the state, so the no-permission card can show. For code 10,
     * location updates are requested as well.
     */
    override fun onPermissionsDenied(requestCode: Int, permissions: List<String>) {
        when (requestCode) {
            10 -> {
                viewModel.uiState.permissionState = viewModel.computePermissionState()

                //Update whatever relies on the permissions UiState
                viewModel.setViewState(CoverageViewState.UiStateUpdate(viewModel.uiState))

                //Request the location updates
                viewModel.requestLocationUpdates()
            }
            20 -> {
                viewModel.uiState.permissionState = viewModel.computePermissionState()

                //Update whatever relies on the permissions UiState
                viewModel.setViewState(CoverageViewState.UiStateUpdate(viewModel.uiState))
            }
        }
    }

    /**
     * Builds the binding by hand; a missing required view throws through missingViewError. Slot
     * orders: the background prompt is (card, learn how, minimise, short message), the
     * no-permission group is (card, settings, message, card) and the filter group is (card, change
     * filter, network type, card, operator text, network rank).
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        val view = inflater.inflate(R.layout.fragment_coverage, container, false)

        val backgroundPermissionRoot =
            ViewLookup.findChildViewById(view, R.id.backgroundLocationPermissionView)
                ?: throw missingViewError(view, R.id.backgroundLocationPermissionView)
        val learnHowButton =
            ViewLookup.findChildViewById(backgroundPermissionRoot, R.id.learnHowButton) as Button?
                ?: throw missingViewError(backgroundPermissionRoot, R.id.learnHowButton)
        val minimiseButton =
            ViewLookup.findChildViewById(backgroundPermissionRoot, R.id.minimiseButton) as TextView?
                ?: throw missingViewError(backgroundPermissionRoot, R.id.minimiseButton)
        val shortMessage =
            ViewLookup.findChildViewById(backgroundPermissionRoot, R.id.shortMessageBackgroundLocation) as TextView?
                ?: throw missingViewError(backgroundPermissionRoot, R.id.shortMessageBackgroundLocation)
        val backgroundPermissionCard = backgroundPermissionRoot as CardView
        val backgroundPermissionBinding =
            Quad(backgroundPermissionCard, learnHowButton, minimiseButton, shortMessage)

        val coverageMap = ViewLookup.findChildViewById(view, R.id.coverageMap) as MapView?
            ?: throw missingViewError(view, R.id.coverageMap)

        val legendRoot = ViewLookup.findChildViewById(view, R.id.coverageMapLegend)
            ?: throw missingViewError(view, R.id.coverageMapLegend)
        val legend = ViewLookup.findChildViewById(legendRoot, R.id.legend)
            ?: throw missingViewError(legendRoot, R.id.legend)
        val textViewBad = ViewLookup.findChildViewById(legendRoot, R.id.textViewBad) as TextView?
            ?: throw missingViewError(legendRoot, R.id.textViewBad)
        val legendBinding = LegendBinding(legendRoot as RelativeLayout, legend, textViewBad)

        val locationDisabledRoot = ViewLookup.findChildViewById(view, R.id.layoutLocationDisabled)
            ?: throw missingViewError(view, R.id.layoutLocationDisabled)
        val locationDisabledTextView =
            ViewLookup.findChildViewById(locationDisabledRoot, R.id.locationDisabledTextView) as TextView?
                ?: throw missingViewError(locationDisabledRoot, R.id.locationDisabledTextView)
        val locationDisabledBinding =
            LocationDisabledBinding(locationDisabledRoot as CardView, locationDisabledTextView)

        val noPermissionRoot = ViewLookup.findChildViewById(view, R.id.layoutNoPermissionCoverage)
            ?: throw missingViewError(view, R.id.layoutNoPermissionCoverage)
        val settingsButton =
            ViewLookup.findChildViewById(noPermissionRoot, R.id.btSettingsPermissionMapFragment) as Button?
                ?: throw missingViewError(noPermissionRoot, R.id.btSettingsPermissionMapFragment)
        val messageNoPermission =
            ViewLookup.findChildViewById(noPermissionRoot, R.id.messageNoPermission) as TextView?
                ?: throw missingViewError(noPermissionRoot, R.id.messageNoPermission)
        val noPermissionCard = noPermissionRoot as CardView
        // The card fills both the first and the fourth slot; renderViewState reads it through
        // fourth.
        val noPermissionBinding = Quad(noPermissionCard, settingsButton, messageNoPermission, noPermissionCard)

        val locateMeButton = ViewLookup.findChildViewById(view, R.id.locateMeButton) as FloatingActionButton?
            ?: throw missingViewError(view, R.id.locateMeButton)
        val locationPermissionMapImage =
            ViewLookup.findChildViewById(view, R.id.locationPermissionMapImage) as ImageView?
                ?: throw missingViewError(view, R.id.locationPermissionMapImage)
        val locationSearchButton =
            ViewLookup.findChildViewById(view, R.id.locationSearchButton) as FloatingActionButton?
                ?: throw missingViewError(view, R.id.locationSearchButton)
        val locationSearchView = ViewLookup.findChildViewById(view, R.id.locationSearchView) as SearchCardView?
            ?: throw missingViewError(view, R.id.locationSearchView)

        val operatorFilterRoot = ViewLookup.findChildViewById(view, R.id.operatorFilterCardView)
            ?: throw missingViewError(view, R.id.operatorFilterCardView)
        val changeFilterButton =
            ViewLookup.findChildViewById(operatorFilterRoot, R.id.changeFilterButton) as Button?
                ?: throw missingViewError(operatorFilterRoot, R.id.changeFilterButton)
        val networkTypeTextView =
            ViewLookup.findChildViewById(operatorFilterRoot, R.id.networkTypeTextView) as TextView?
                ?: throw missingViewError(operatorFilterRoot, R.id.networkTypeTextView)
        val operatorFilterCard = operatorFilterRoot as CardView
        val operatorTextView =
            ViewLookup.findChildViewById(operatorFilterRoot, R.id.operatorTextView) as TextView?
                ?: throw missingViewError(operatorFilterRoot, R.id.operatorTextView)
        val showNetworkRankButton =
            ViewLookup.findChildViewById(operatorFilterRoot, R.id.showNetworkRankButton) as Button?
                ?: throw missingViewError(operatorFilterRoot, R.id.showNetworkRankButton)
        // The card fills the first and the fourth slot. Code reads fourth for the card, second for
        // change filter, third for network type and fifth for operator text.
        val operatorFilterBinding = Sextet(
            operatorFilterCard, changeFilterButton, networkTypeTextView,
            operatorFilterCard, operatorTextView, showNetworkRankButton
        )

        val topBarBarrier = ViewLookup.findChildViewById(view, R.id.topBarBarrier) as Barrier?
            ?: throw missingViewError(view, R.id.topBarBarrier)

        val root = view as ConstraintLayout
        this.binding = CoverageMapBinding(
            root, backgroundPermissionBinding, coverageMap, legendBinding, locationDisabledBinding,
            noPermissionBinding, locateMeButton, locationPermissionMapImage, locationSearchButton,
            locationSearchView, operatorFilterBinding, topBarBarrier
        )

        return root
    }

    /**
     * Wires the screen once the binding exists. It registers with the context as a
     * CoverageMapHost, and a non-null context of another type fails that cast. It then starts the
     * map, sets up search and the click listeners, and hides the background prompts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (context as CoverageMapHost?)?.registerCoverageFragment(this)

        // Must exist before any ShowNetworkFiltersAction, which adds radio buttons with these
        // params.
        radioButtonLayoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = UiUtils.dpToPx(requireContext(), 20)
            }

        // getMapAsync is started once for each new map view.
        if (mapView !== binding!!.coverageMap) {
            // A new MapView after a view rebuild gets onCreate with the saved state and an async
            // map request. The same MapView is never set up twice.
            mapView = binding!!.coverageMap
            mapView?.onCreate(savedInstanceState)
            mapView?.getMapAsync(MapReadyCallback(this))
        }

        (binding!!.operatorFilterCardView.fourth as CardView).post(SearchFoldSetup(this))

        //Search box
        searchViewAdapter = CitySearchAdapter(requireContext(), CityListModel(cities))
        // The search box's editor action only hides the keyboard. Closing the box folds the search
        // back, and picking a city publishes CitySelectedState.
        binding!!.locationSearchView.setAdapter(searchViewAdapter)
        binding!!.locationSearchView.setEditorActionListener { textView: TextView, actionId: Int, event: KeyEvent? ->
            UiUtils.hideKeyboard(textView)
        }
        binding!!.locationSearchView.setCloseClick { this.showSearchView() }
        binding!!.locationSearchView.setItemClick { city ->
            getViewModel().setViewState(CoverageViewState.CitySelectedState(city))
        }

        // The index picks the branch in CoverageClickListener.onClick.
        binding!!.locateMeButton.setOnClickListener(CoverageClickListener(this, 0))

        binding!!.locationSearchButton.setOnClickListener(CoverageClickListener(this, 1))

        (binding!!.operatorFilterCardView.second as Button).setOnClickListener(CoverageClickListener(this, 2))

        (binding!!.backgroundLocationPermissionView.second as Button).setOnClickListener(CoverageClickListener(this, 3))

        (binding!!.backgroundLocationPermissionView.third as TextView).setOnClickListener(CoverageClickListener(this, 4))
        (binding!!.layoutNoPermissionCoverage.third as TextView).setText(
            resources
                .getString(R.string.message_no_permission_coverage_map)
        )
        (binding!!.layoutLocationDisabled.message as TextView).text =
            resources
                .getString(R.string.message_location_disabled_coverage_map)
        (binding!!.layoutNoPermissionCoverage.second as Button).setOnClickListener(CoverageClickListener(this, 5))

        // The background prompts start hidden; only a LocationEnabledState shows them.
        binding!!.backgroundLocationPermissionView.rootCard().visibility = View.GONE
        binding!!.locationPermissionMapImage.visibility = View.GONE

        // Clickable with no listener, so taps on the image are taken by it and lead nowhere.
        binding!!.locationPermissionMapImage.isClickable = true
        binding!!.locationPermissionMapImage.setOnClickListener(null)
    }

    /**
     * Every resume re-checks permissions and republishes state, which picks up changes made in
     * system settings. Location updates start only when permission is granted, and the MapView
     * resumes last.
     */
    override fun onResume() {
        super.onResume()

        val permissionGranted = viewModel.permissionStatus.isGranted()
        viewModel.uiState.permissionState = viewModel.computePermissionState()
        viewModel.setViewState(CoverageViewState.UiStateUpdate(viewModel.uiState))
        if (permissionGranted) {
            viewModel.requestLocationUpdates()
        }
        viewModel.isPaused = false
        if (mapView != null) mapView!!.onResume()
    }

    /**
     * Called when the view model is attached. It re-adds the overlay if the map already exists,
     * and requests location updates while ignorePermissionResult is set.
     */
    override fun onPresenterAttached() {
        if (::map.isInitialized) addCoverageOverlay(map)

        if (viewModel.ignorePermissionResult) {
            viewModel.requestLocationUpdates()
        }
    }

    /**
     * Runs whenever the camera stops. It records the zoom, gives the search adapter the camera
     * center and builds a query from the visible corners. For example, farLeft (10.6, 20.2) and
     * nearRight (10.4, 20.6) give the values 10.6, 20.6, 10.4 and 20.2 in that order, followed by
     * the zoom and two empty lists.
     */
    override fun onCameraIdle() {
        currentZoom = map.cameraPosition.zoom
        val currentLatLng = map.cameraPosition.target

        searchViewAdapter.currentLocation = currentLatLng
        val farLeft = map.projection.visibleRegion.farLeft
        val nearRight = map.projection.visibleRegion.nearRight

        val query = NetworkQueryParams(
            farLeft.latitude, nearRight.longitude, nearRight.latitude, farLeft.longitude,
            currentZoom, emptyList<String>(), emptyList<Int>()
        )
        val coverageViewModel = getViewModel()
        // The fetch runs in viewModelScope, so it outlives this view and is cancelled only when
        // the model is cleared.
        coverageViewModel.viewModelScope.launch(block = FetchCoverageBlock(coverageViewModel, query, null))
    }

    /**
     * MapView needs the host's lifecycle calls forwarded to it. This and the forwarding methods
     * below skip the call while no map view has been set up.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mapView != null) mapView!!.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        if (mapView != null) mapView!!.onStart()
    }

    override fun onPause() {
        super.onPause()
        if (mapView != null) mapView!!.onPause()
    }

    override fun onStop() {
        super.onStop()
        if (mapView != null) mapView!!.onStop()
    }

    /**
     * The MapView is destroyed before the binding is dropped. After this, binding is null until
     * onCreateView runs again.
     */
    override fun onDestroyView() {
        if (mapView != null) mapView!!.onDestroy()
        binding = null
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (mapView != null) mapView!!.onLowMemory()
    }

    /**
     * GoogleMap.clear removes every overlay, the coverage layer included, until addCoverageOverlay
     * runs again.
     */
    override fun clearMap() {
        if (::map.isInitialized) map.clear()
    }

    /** Keeps the delivered map, listens for its camera stopping and adds the coverage overlay. */
    class MapReadyCallback(private val fragment: CoverageMapFragment) : OnMapReadyCallback {
        /**
         * Until this runs, map is unset, which is why other methods test isInitialized. The
         * fragment becomes the camera-idle listener here and the first overlay is added.
         */
        override fun onMapReady(googleMap: GoogleMap) {
            fragment.map = googleMap
            googleMap.setOnCameraIdleListener(fragment)
            fragment.addCoverageOverlay(googleMap)
        }
    }

    /** Runs once the no-permission card is gone: the location-disabled card goes too. */
    class LocationEnabledTransition(
        state: PermissionUiState.LocationEnabledState,
        private val fragment: CoverageMapFragment
    ) : () -> Unit {
        /**
         * The binding may already be null if the view was destroyed during the slide, and in that
         * case nothing is hidden.
         */
        override fun invoke() {
            fragment.binding?.layoutLocationDisabled?.root?.visibility = View.GONE
        }
    }

    /**
     * The screen's buttons by [button]: 0 locate me, 1 search, 2 change filter, 3 learn how, 4 minimise,
     * 5 no-permission settings, 7 sheet dismiss, 8 I'm in, 9 filter dialog close.
     */
    class CoverageClickListener(private val fragment: CoverageMapFragment, private val button: Int) : View.OnClickListener {
        /**
         * Locate me reads the permission state fresh. Without permission, it sets
         * ignorePermissionResult and asks for permission. With location disabled, it shows or
         * shakes that card. Otherwise it moves to the last known location, or requests updates
         * when no location is known.
         */
        override fun onClick(view: View) {
            val viewModel = fragment.viewModel
            when (button) {
                0 -> when (viewModel.computePermissionState()) {
                    PermissionUiState.NoPermissionState -> {
                        viewModel.ignorePermissionResult = true
                        viewModel.setViewAction(CoverageViewAction.RequestLocationPermissionAction)
                    }
                    is PermissionUiState.LocationDisabledState -> showLocationDisabledCard(fragment)
                    else -> viewModel.uiState.location?.let { fragment.moveCameraToLocation(it) }
                        ?: viewModel.requestLocationUpdates()
                }
                1 -> unfoldSearchView()
                // The filter dialog gets a copy of the current settings and the network list.
                // filterSettings must be set before the filter button is tapped, or the !! throws.
                2 -> viewModel.setViewAction(
                    CoverageViewAction.ShowNetworkFiltersAction(viewModel.uiState.filterSettings!!.copy(), viewModel.networks)
                )
                3 -> viewModel.setViewAction(CoverageViewAction.ShowBackgroundPermissionAction)
                4 -> fragment.hideLocationPrompts()
                5 -> viewModel.setViewAction(CoverageViewAction.OpenSettingsAction)
                7 -> viewModel.setViewAction(CoverageViewAction.DismissBackgroundDialogAction)
                8 -> viewModel.setViewAction(CoverageViewAction.RequestBackgroundPermissionAction)
                // Reached only from the filter dialog's close icon, so filtersDialog has been
                // built by then.
                9 -> fragment.filtersDialog.dismiss()
            }
        }

        /** The reverse of showSearchView; the search button stays disabled until the cities arrive. */
        private fun unfoldSearchView() {
            // Returns when the view is gone. Otherwise it hides the button and the filter card,
            // shows the search box and then asks the view model to load the cities.
            val binding = fragment.binding ?: return
            val filterCard = binding.operatorFilterCardView.fourth as CardView
            binding.locationSearchButton.isEnabled = false
            // setListener(null) removes the listener that showSearchView left on this animator, so
            // its make-visible end action cannot fire after the shrink.
            binding.locationSearchButton.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(400).setListener(null)
            binding.locationSearchView.visibility = View.VISIBLE
            binding.locationSearchView.isEnabled = true
            binding.locationSearchView.animate().rotationX(0f).setDuration(200).setListener(null)
            filterCard.isEnabled = false
            // setStartDelay(0) resets the 100 ms delay that showSearchView leaves on the card's
            // animator, and the new listener hides the card once it has shrunk.
            filterCard.animate().scaleY(0f).alpha(0f).setDuration(100).setStartDelay(0)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        filterCard.visibility = View.GONE
                    }
                })
            fragment.viewModel.loadCities()
        }
    }
}
