/*
 * Robolectric tests of the refusals and failure branches behind the jobs in JobsTest. They cover
 * empty or wrong login input, lists the Backend answers with error 1 or 404, and PunchLocation and
 * SelfAudit without permission, without location or without a matching QR code. They also cover
 * AddPhoto without a photo, or when the user presses back. backendAt swaps the server URL for the
 * length of one block, clearing RetrofitClient.retrofit before and after so the client is rebuilt
 * for each address.
 */
package com.tormevio

import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.tormevio.Common.Commons
import com.tormevio.ui.selfaudit.AddPhoto
import com.tormevio.ui.selfaudit.SelfAudit
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun loginRefusesEmptyFieldsAndShowsTheServersMessageOrTheFailure() {
        val activity = start(R.id.navigation_profile)
        // The number is checked first, then the password; each empty field is refused at once with
        // its own toast.
        activity.click(R.id.login)
        assertEquals("Enter registration number ", toast())
        activity.findViewById<EditText>(R.id.registrationNumber).setText("REG1001")
        activity.click(R.id.login)
        assertEquals("Enter password ", toast())
        activity.findViewById<EditText>(R.id.registrationPassword).setText("moon456")
        activity.click(R.id.login)
        // A wrong password gets error 1, and the app shows the Backend's message unchanged. No
        // session is saved, and the login form stays.
        waitUntil { toast() == "Invalid registration number or password" }
        assertNull(prefs.getString("r_id", null))
        assertNotNull(activity.findViewById(R.id.login))

        // No backend answers on a port just closed.
        backendAt("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/") {
            val offline = start(R.id.navigation_profile)
            offline.findViewById<EditText>(R.id.registrationNumber).setText("REG1001")
            offline.findViewById<EditText>(R.id.registrationPassword).setText("sun123")
            offline.click(R.id.login)
            // A refused connection ends in the app's generic failure toast.
            waitUntil { toast() == "something went wrong " }
        }
    }

    @Test
    fun listsShowTheServersMessageWhenItHasNoRecords() {
        loggedIn()
        val activity = start(R.id.navigation_punch_location)
        // OMD-11 has no instalments, so view_emi answers error 1, and its message becomes the
        // toast.
        activity.rows(R.id.recyclerView)[0].findViewById<View>(R.id.viewEmi).performClick()
        waitUntil { toast() == "No EMI found" }

        // r_id 3 owns no OMDs, so getOmdDetails answers error 1.
        prefs.edit().putString("r_id", "3").commit()
        start(R.id.navigation_punch_location)
        waitUntil { toast() == "No OMD application found" }

        // A server that answers 404 to the list.
        backendAt(backend.url + "moved/") {
            start(R.id.navigation_punch_location)
            // No toast is checked for the 404; the test only requires that the loading dialog be
            // dismissed.
            waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        }
    }

    @Test
    fun punchLocationAsksForPermissionThenForLocationThenForAFix() {
        val intent = Intent(app, PunchLocation::class.java).putExtra("omd_id", "13")
        // network() grants the permission but the provider is then switched off, so only the
        // location check can fail.
        network().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val punch = Robolectric.buildActivity(PunchLocation::class.java, intent).setup().get()
        punch.click(R.id.submitLocation)
        assertEquals("Please Wait while we are fetching your location ", toast())
        punch.click(R.id.getLocation)
        // With the provider off, getLocation asks the user to turn location on instead of waiting
        // for a fix.
        assertEquals("Looking like your location is Off Please Switch it On. ", dialog().message())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button opens the system location settings and finishes PunchLocation.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(punch).nextStartedActivity.action)
        assertTrue(punch.isFinishing)

        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val denied = Robolectric.buildActivity(PunchLocation::class.java, intent).setup().get()
        // With fine location denied, setup requests the whole permission list under request code
        // 5.
        assertEquals(5, shadowOf(denied).lastRequestedPermission.requestCode)
        assertArrayEquals(Commons.permissionList(), shadowOf(denied).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun selfAuditNeedsAMatchingCodeAndAFix() {
        loggedIn()
        val intent = Intent(app, SelfAudit::class.java).putExtra("omd_id", "12").putExtra("emi_id", "102").putExtra("unique_id", "OMD-12")
        val audit = Robolectric.buildActivity(SelfAudit::class.java, intent).setup().get()
        audit.click(R.id.submit)
        assertEquals("please click the get location button and punch the location ", toast())
        assertFalse(audit.isFinishing)
        audit.click(R.id.getLocation)
        // Without permission, getLocation requests it under code 9, shows no dialog and registers
        // no listener.
        assertEquals(9, shadowOf(audit).lastRequestedPermission.requestCode)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(shadowOf(audit.getSystemService(LocationManager::class.java)).locationUpdateListeners.isEmpty())

        audit.click(R.id.scan)
        val scanner = shadowOf(audit).nextStartedActivityForResult.intent
        // OMD-99 matches no omd_unique, so verification fails and the second step stays hidden.
        shadowOf(audit).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "OMD-99"))
        waitUntil { toast() == "QR code does not match any OMD" }
        assertEquals(View.GONE, audit.findViewById<View>(R.id.areaTwo).visibility)

        shadowOf(audit).receiveResult(scanner, Activity.RESULT_CANCELED, null)
        // A cancelled scan is answered at once with a local toast; no waitUntil is needed.
        assertEquals("no result found", toast())
    }

    @Test
    fun addPhotoNeedsAPhotoAndAsksBeforeLeaving() {
        val photo = Robolectric.buildActivity(AddPhoto::class.java, Intent(app, AddPhoto::class.java).putExtra("latitude", "22.7")
            .putExtra("longitude", "75.8").putExtra("uniqueId", "OMD-13").putExtra("omd_id", "13").putExtra("emi_id", "131")).setup().get()
        photo.click(R.id.submit)
        // Submit is refused while no photo has been taken.
        assertEquals("please choose photo first ", toast())

        photo.onBackPressed()
        // Back asks for confirmation before leaving.
        assertEquals("Are you sure you don't want to upload photo ", dialog().message())
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button keeps AddPhoto open.
        assertFalse(photo.isFinishing)
        photo.onBackPressed()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(photo).nextStartedActivity.component!!.className)
        // The positive button returns to MainActivity and finishes AddPhoto.
        assertTrue(photo.isFinishing)
    }
}
