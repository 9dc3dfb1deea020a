/*
 * Robolectric tests that drive MainActivity's coverage map through ScreenTest, with the app
 * talking to the local coverage server. Each test acts on views or dialogs and checks shown texts,
 * toasts, analytics log lines or started activities. The filter test works in one dialog,
 * unchecking boxes in turn. The permission test relaunches the app for each answer to the
 * background-location request and hands that answer straight back to the activity.
 */
package coveragemap

import android.Manifest
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import meteor.test.and.grade.internet.connection.speed.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The rules the features rest on: the network-type filter and the results of the background request (code 20). */
@RunWith(RobolectricTestRunner::class)
class CoverageMapRulesTest : ScreenTest() {
    @Test
    fun networkTypeFilterKeepsOneTypeAndReportsSingleTypes() {
        launch()
        click(R.id.changeFilterButton)
        val dialog = ShadowDialog.getLatestDialog()
        // Every box is looked up in the dialog captured once above, so all clicks go to that same
        // dialog; the !! fails the test if a box is missing.
        fun box(id: Int) = dialog.findViewById<CheckBox>(id)!!
        box(R.id.checkBox2g).performClick()
        assertEquals("4G, 5G", text(R.id.networkTypeTextView))
        box(R.id.checkBox5g).performClick()
        assertEquals("4G", text(R.id.networkTypeTextView))
        // Only the drop to a single type logs an event: unchecking 2G left two types and logged
        // nothing, so the list holds just this entry.
        assertEquals(listOf("tap_alloperators_select_4Gonly"), ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg })

        box(R.id.checkBox4g).performClick()
        // The toast may come from posted work, so the looper runs until one shows.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.coverage_map_unselected_network_type_error), ShadowToast.getTextOfLatestToast())
        // Unchecking the last type is refused: the box ends checked again and the shown types stay
        // as they were.
        assertTrue(box(R.id.checkBox4g).isChecked)
        assertEquals("4G", text(R.id.networkTypeTextView))
    }

    @Test
    fun backgroundRequestResults() {
        val thanks = app.getString(R.string.background_location_thanks_message)
        // Each call launches a fresh activity, so the checks after it read the newest one; grant
        // is the result passed back, -1 denied and 0 granted, as in PackageManager.
        fun answerBackgroundRequest(grant: Int, rationale: Boolean = false) {
            launch()
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, rationale)
            click(R.id.learnHowButton)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.iAmInButton)!!.performClick()
            val request = shadowOf(activity).lastRequestedPermission
            // Drops activities started so far, so peekNextStartedActivity below sees only what the
            // result started.
            shadowOf(activity).clearNextStartedActivities()
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(grant))
        }
        answerBackgroundRequest(-1)
        // Denied: after a second of looper time the thanks message must still be absent.
        shadowOf(activity.mainLooper).idleFor(1, TimeUnit.SECONDS)
        assertFalse(screen().contains(thanks))

        // Granted while a rationale would be shown: the thanks message appears.
        answerBackgroundRequest(0, rationale = true)
        waitUntil { screen().contains(thanks) }

        // Granted where the system would show no rationale: the user is sent to the app's settings.
        answerBackgroundRequest(0)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
