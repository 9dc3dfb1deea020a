/*
 * Drives the coverage screen through Robolectric from its activity, one user feature per test.
 * Each test launches the screen through the inherited helpers, acts through clicks, the map and
 * the shadow APIs, waits for asynchronous work with waitUntil, and then checks what the views,
 * dialogs and view model show.
 */
package coveragemap

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.RadioButton
import android.widget.RadioGroup
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialog
import meteor.test.and.grade.internet.connection.speed.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** One test a feature of the screen, each from MainActivity against the stand-in coverage server. */
@RunWith(RobolectricTestRunner::class)
class CoverageMapFeaturesTest : ScreenTest() {
    /**
     * Compared for exact equality with the camera target after the search picks this city.
     */
    private val manchester = LatLng(53.4808, -2.2426)

    /**
     * Reads the most recent dialog, so it is valid only after the filter dialog has been opened.
     */
    private fun radios() = ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.networkRadioGroup)!!

    /**
     * Returns the labels in child order; every child must be a RadioButton.
     */
    private fun RadioGroup.names() = (0 until childCount).map { (getChildAt(it) as RadioButton).text.toString() }

    @Test
    fun startAndMap() {
        launch()
        val overlay = map.tileOverlays.single()
        waitUntil { overlay.tiles.isNotEmpty() }
        print(screen())
        assertEquals("All operators", text(R.id.operatorTextView))
        // This is the default filter: all operators and every type, joined by networkTypeName.
        assertEquals("2G/3G, 4G, 5G", text(R.id.networkTypeTextView))

        // The view is built again, as on return from the back stack: the new map view gets the overlay.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        // Attaching again runs onCreateView and onViewCreated anew, with a new MapView.
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        // map must be fetched again, because the old reference belongs to the destroyed view.
        view<MapView>(R.id.coverageMap).getMapAsync { map = it }
        waitUntil { map.tileOverlays.isNotEmpty() }
    }

    @Test
    fun areaQueryFindsTheOperatorsInView() {
        launch()
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(manchester, 12f))
        // Three means the all-operators entry plus the two operators found in the area.
        waitUntil { fragment.getViewModel().networks.size == 3 }
        click(R.id.changeFilterButton)
        assertEquals(listOf("All operators", "Alpha Mobile", "Gamma Net"), radios().names())
    }

    @Test
    fun filterDialogOffersOperatorsAndTypes() {
        launch()
        // The 5G box is checked only after the remote config, fetched on a background thread, has
        // turned 5G on.
        waitUntil { fragment.remoteConfig.getConfig().fiveGEnabled }
        click(R.id.changeFilterButton)
        val dialog = ShadowDialog.getLatestDialog()
        val radios = radios()
        assertEquals(listOf("All operators", "Alpha Mobile", "Beta Telecom", "Gamma Net"), radios.names())
        // The all-operators radio starts checked, matching the default filter.
        assertEquals("All operators", radios.findViewById<RadioButton>(radios.checkedRadioButtonId)!!.text)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.checkBox5g)!!.visibility)
        dialog.findViewById<View>(R.id.closeIcon)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun filterChangeRefreshesLabelsAndTiles() {
        launch()
        val before = map.tileOverlays.single()
        waitUntil { before.tiles.isNotEmpty() }
        click(R.id.changeFilterButton)
        // Child 1 is the first real operator, after the all-operators entry.
        radios().getChildAt(1).performClick()
        assertEquals("Alpha Mobile", text(R.id.operatorTextView))
        val after = map.tileOverlays.single()
        // A filter change replaces the overlay rather than updating it.
        assertNotSame(before, after)
        waitUntil { after.tiles.keys == before.tiles.keys }
        // The same tile keys with at least one differing image show that the tiles were drawn
        // again for the new filter.
        assertTrue(before.tiles.keys.any { !before.tiles.getValue(it).data!!.contentEquals(after.tiles.getValue(it).data!!) })
    }

    @Test
    fun citySearchMovesTheCamera() {
        launch()
        // Puts the camera over Bristol; the expected order below ranks cities by distance from
        // there.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(51.4545, -2.5879), 10f))
        click(R.id.locationSearchButton)
        waitUntil { view<View>(R.id.locationSearchButton).isEnabled }
        val box = view<AutoCompleteTextView>(R.id.searchText)
        // Typing runs the adapter's filter, and "r" matches three cities.
        box.setText("r")
        waitUntil { box.adapter.count == 3 }
        assertEquals(listOf("Bristol", "Birmingham", "Manchester"), (0..2).map { box.adapter.getItem(it).toString() })
        // Called directly with null views, since only the position is used.
        box.onItemClickListener.onItemClick(null, null, 2, 0)
        waitUntil { view<View>(R.id.locationSearchView).visibility == View.GONE }
        assertEquals(manchester, map.cameraPosition.target)

        click(R.id.locationSearchButton)
        val inputMethods = app.getSystemService(InputMethodManager::class.java)
        inputMethods.showSoftInput(box, 0)
        val keyboard = shadowOf(inputMethods)
        assertTrue(keyboard.isSoftInputVisible)
        // The search action must hide the keyboard shown above.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertFalse(keyboard.isSoftInputVisible)
        click(R.id.searchClose)
        waitUntil { view<View>(R.id.locationSearchView).visibility == View.GONE }
    }

    @Test
    fun locateMeAsksForPermissionThenFollowsTheDevice() {
        launch(permission = false)
        click(R.id.locateMeButton)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(locationPermissions.toList(), request.requestedPermissions.toList())
        setDevice(permission = true, locationOn = true)
        // 0 is PackageManager.PERMISSION_GRANTED, one result for each requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        resume()
        // The camera is expected to follow this fix.
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12 })
        waitUntil { map.cameraPosition.target == LatLng(51.5, -0.12) }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(manchester, 12f))
        click(R.id.locateMeButton)
        // Locate me returns to the last fix, not to the area just viewed.
        assertEquals(LatLng(51.5, -0.12), map.cameraPosition.target)
        locationManager.setLocationEnabled(false)
        // With location off, locate me shows the location-disabled card instead.
        click(R.id.locateMeButton)
        assertEquals(View.VISIBLE, view<View>(R.id.layoutLocationDisabled).visibility)
    }

    @Test
    fun permissionCardsFollowThePermissionState() {
        launch(permission = false)
        assertEquals(View.VISIBLE, view<View>(R.id.layoutNoPermissionCoverage).visibility)
        // The settings button must open this app's details page.
        click(R.id.btSettingsPermissionMapFragment)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        setDevice(permission = true, locationOn = false)
        resume()
        // Granted permission with location off swaps the no-permission card for the
        // location-disabled one.
        waitUntil { view<View>(R.id.layoutLocationDisabled).visibility == View.VISIBLE }
        assertEquals(View.GONE, view<View>(R.id.layoutNoPermissionCoverage).visibility)
        setDevice(permission = true, locationOn = true)
        resume()
        waitUntil { view<View>(R.id.layoutLocationDisabled).visibility == View.GONE }
        // With location on, the background location card is offered.
        assertEquals(View.VISIBLE, view<View>(R.id.backgroundLocationPermissionView).visibility)
    }

    @Test
    fun backgroundLocationSheet() {
        launch()
        click(R.id.learnHowButton)
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        sheet.findViewById<View>(R.id.dismissButton)!!.performClick()
        assertFalse(sheet.isShowing)
        click(R.id.learnHowButton)
        // The sheet from the first opening is used again, so the second click must show that same
        // dialog.
        sheet.findViewById<View>(R.id.iAmInButton)!!.performClick()
        assertFalse(sheet.isShowing)
        // Accepting asks only for background location.
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        click(R.id.minimiseButton)
        // Minimising hides the background location card.
        assertEquals(View.GONE, view<View>(R.id.backgroundLocationPermissionView).visibility)
    }
}
