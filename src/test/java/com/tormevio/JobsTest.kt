/*
 * Robolectric tests that each walk one user job through the real activities, from MainActivity's
 * bottom navigation on to PunchLocation, SelfAudit and AddPhoto. The helpers in Support.kt drive
 * every step: loggedIn writes the session into the OMMS preferences, and start builds MainActivity
 * on a chosen tab. The rows helper lays out a RecyclerView so its children exist, and waitUntil
 * pumps the main looper until the loopback Backend's HTTP answers have arrived. Assertions read
 * views, the latest toast or dialog, the preferences and the Backend's own rows and photos,
 * because put_location and selfAudit change that data in memory.
 */
package com.tormevio

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Address
import android.location.Location
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tormevio.Common.Commons
import com.tormevio.ui.home.HomeFragment
import com.tormevio.ui.selfaudit.AddPhoto
import com.tormevio.ui.selfaudit.SelfAudit
import java.io.File
import java.util.Locale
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** One test a job of the app, each from the screen its user starts on. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    /** The user opens the OMD list and taps View EMI on OMD-12. */
    private fun emiOfOmd12(): Activity {
        // The session has to exist before MainActivity is built, so that the OMD list is requested
        // for r_id 1.
        loggedIn()
        val activity = start(R.id.navigation_punch_location)
        // Row index 1 is OMD-12 (see omdListShowsEachApplicationWithItsStatusesAndActions), so the
        // EMI list that opens belongs to that OMD.
        activity.rows(R.id.recyclerView)[1].findViewById<View>(R.id.viewEmi).performClick()
        idle()
        return activity
    }

    /**
     * Checks the three tab titles in menu order, and that picking a tab retitles the action bar.
     */
    @Test
    fun startShowsBottomNavigationHomeAndAsksForPermissions() {
        val activity = start()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(listOf("Home", "OMD Applications", "Profile"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        assertEquals("Home", activity.supportActionBar!!.title.toString())
        nav.selectedItemId = R.id.navigation_profile
        assertEquals("Profile", activity.supportActionBar!!.title.toString())
        // waitUntil accepts a permission request made during setup or after it. assertArrayEquals
        // then requires the same permissions, in the same order, as Commons.permissionList.
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        assertArrayEquals(Commons.permissionList(), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun homeShowsTheCountsAndRotatesTheBanner() {
        val activity = start()
        waitUntil { activity.text(R.id.totalReg) != "" }
        // These counts come from the Backend's totalRegistration answer: all registrations, those
        // with r_competent_approve "1", all OMDs, and those with omd_competent_status "1".
        assertEquals(listOf("3", "1", "4", "1"), listOf(R.id.totalReg, R.id.approveReg, R.id.totalOmd, R.id.approveOmd).map { activity.text(it) })
        val banner = activity.findViewById<ImageButton>(R.id.image1)
        // The test takes the banner's background becoming drawable b as the sign that rotation has
        // run.
        waitUntil { shadowOf(banner.background).createdFromResId == R.drawable.b }
        // Counts live threads with any stack frame whose class name starts with HomeFragment's
        // name, so inner classes count as well.
        val banners = threadsOf(HomeFragment::class.java)
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        // Fewer such threads after switching to Profile shows that leaving Home stops at least one
        // of them.
        waitUntil { threadsOf(HomeFragment::class.java) < banners }
    }

    @Test
    fun loginSavesTheProfileAndShowsHome() {
        // No loggedIn call here, so the Profile tab shows the login form.
        val activity = start(R.id.navigation_profile)
        assertTrue(activity.text(R.id.texting).contains("an auto generated OTP will be sent"))
        // The resend control is found by position, as the first child of card2.
        val resend = activity.findViewById<CardView>(R.id.card2).getChildAt(0) as TextView
        assertEquals("Otp Resend", resend.text.toString())
        resend.performClick()
        idle()
        // One click starts a countdown from 59 seconds and disables the control while it runs.
        assertEquals("59 Sec", resend.text.toString())
        assertFalse(resend.isEnabled)

        activity.findViewById<EditText>(R.id.registrationNumber).setText("REG1001")
        activity.findViewById<EditText>(R.id.registrationPassword).setText("sun123")
        activity.click(R.id.login)
        // After a successful login the Home screen replaces the profile; totalReg appearing marks
        // that switch.
        waitUntil { activity.findViewById<View>(R.id.totalReg) != null }
        assertEquals("Login successful", toast())
        // r_id and r_name come from the registration row the Backend returns for REG1001 with
        // sun123; the Backend removes r_password from that row before answering.
        assertEquals("1", prefs.getString("r_id", ""))
        assertEquals("Asha Outdoor Media", prefs.getString("r_name", ""))
        // No log line may contain the password or the registration's e-mail address from the
        // answer.
        assertTrue(ShadowLog.getLogs().none { "sun123" in it.msg || "asha@example.com" in it.msg })
    }

    @Test
    fun logoutAsksFirstThenClearsTheProfile() {
        loggedIn()
        val activity = start(R.id.navigation_profile)
        activity.click(R.id.logout)
        // The trailing space is part of the dialog text as the app shows it.
        assertEquals("Are you sure you want to logout ", dialog().message())
        // The negative button keeps the session, so r_id is still "1" afterwards.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("1", prefs.getString("r_id", ""))

        activity.click(R.id.logout)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Reading with a null default proves the key was removed, not merely emptied; the login
        // form comes back.
        assertNull(prefs.getString("r_id", null))
        assertNotNull(activity.findViewById(R.id.login))
    }

    @Test
    fun omdListShowsEachApplicationWithItsStatusesAndActions() {
        loggedIn()
        val activity = start(R.id.navigation_punch_location)
        val rows = activity.rows(R.id.recyclerView)
        // The Backend returns only the omds whose r_id matches the session's "1", which gives
        // three rows.
        assertEquals(3, rows.size)
        // name1 holds one value per line: unique id, latitude, longitude, address and four
        // statuses. OMD-11 has no coordinates yet, so its second and third lines are empty.
        assertEquals(listOf("OMD-11", "", "", "Near Palasia Square", "Not approve", "Approved", "Not approve", "Not approve"), rows[0].lines())
        assertEquals(listOf("OMD-12", "22.7196", "75.8577", "Rajwada Chowk", "Approved", "Approved", "Approved", "Approved"), rows[1].lines())
        // Only the second row, OMD-12, has its Punch Location button GONE.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.punchLocation).visibility })
        assertTrue(rows.all { it.findViewById<View>(R.id.viewEmi).visibility == View.VISIBLE })
        // Scrolling hands the hidden row's holder to an OMD that may still be punched.
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        @Suppress("UNCHECKED_CAST")
        (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(list.getChildViewHolder(rows[1]), 0)
        // A recycled holder keeps its old visibility unless onBindViewHolder sets VISIBLE as well
        // as GONE. This checks that OMD-12's GONE does not carry over to OMD-11.
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.punchLocation).visibility)
    }

    @Test
    fun punchLocationPostsTheFixAndTheDraggedAddress() {
        loggedIn()
        val activity = start(R.id.navigation_punch_location)
        // Row 2 is OMD-13; its id reaches PunchLocation as the omd_id string extra.
        activity.rows(R.id.recyclerView)[2].findViewById<View>(R.id.punchLocation).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("13", intent.getStringExtra("omd_id"))
        // network() must run before setup, so the activity finds the permission granted and the
        // network provider on.
        val network = network()
        // Robolectric records the next activity's intent but does not start it, so PunchLocation
        // is built here from that intent.
        val controller = Robolectric.buildActivity(PunchLocation::class.java, intent).setup()
        val punch = controller.get()
        val playServices = PlayServicesMap()
        // The fake map records markers and keeps the drag listener, so the test can drag later.
        punch.onMapReady(playServices.map)
        // The geocoder is read from PunchLocation's private geoCoder field, so its shadow's
        // answers can be set before each step.
        val geocoder = geocoderOf(punch)
        geocoder.setFromLocation(listOf(Address(Locale.US).apply { setAddressLine(0, "Vijay Nagar Square") }))

        punch.click(R.id.getLocation)
        // The shadow location manager hands this fix to the listener that getLocation registered.
        network.simulateLocation(Location("network").apply { latitude = 22.75; longitude = 75.89 })
        idle()
        // Exactly one marker, placed at the fix and draggable.
        assertEquals(LatLng(22.75, 75.89), playServices.markers.single().position)
        assertTrue(playServices.markers.single().isDraggable)

        // No address for the spot: the fix and the drag are kept, submitting waits for an address.
        geocoder.setFromLocation(listOf())
        playServices.drag(LatLng(22.77, 75.91))
        punch.click(R.id.submitLocation)
        assertEquals("Please Wait while we are fetching your location ", toast())
        punch.click(R.id.getLocation)
        network.simulateLocation(Location("network").apply { latitude = 22.77; longitude = 75.91 })
        idle()
        // A second fix must not leave the loader dialog showing.
        assertFalse(punch.mainMethods.loader.isShowing)

        geocoder.setFromLocation(listOf(Address(Locale.US).apply { setAddressLine(0, "Scheme 54") }))
        playServices.drag(LatLng(22.76, 75.9))
        // With an address available, the dragged point (22.76, 75.9) is posted, not the last fix
        // (22.77, 75.91).
        punch.click(R.id.submitLocation)
        waitUntil { punch.isFinishing }
        assertEquals("Location saved", toast())
        controller.destroy()
        // Destroying PunchLocation must remove its location listener.
        assertTrue(network.locationUpdateListeners.isEmpty())
        val omd = backend.rows("omds").first { it.get("omd_id").asString == "13" }
        // OMD 13's row in the Backend now holds the dragged coordinates as strings plus the
        // geocoded address line.
        assertEquals(listOf("22.76", "75.9", "Scheme 54"), listOf("omd_latitude", "omd_longitude", "omd_app_address").map { omd.get(it).asString })
    }

    @Test
    fun viewEmiListsInstalmentsWithTheActionEachAllows() {
        val activity = emiOfOmd12()
        val rows = activity.rows(R.id.recyclerViewOne)
        // The Backend computes the total as amount plus penalty: 5000 + 250 = 5250 for the second
        // instalment. The fifth line is the transaction id, blank while unpaid.
        assertEquals(listOf("2026-01-10", "5000 ₹", "0 ₹", "5000 ₹", "TXN9001", "Paid"), rows[0].lines())
        assertEquals(listOf("2026-04-10", "5000 ₹", "250 ₹", "5250 ₹", "", "Not Paid"), rows[1].lines())
        // Self Audit shows only on the second instalment and Pay only on the fourth; the first and
        // third offer neither.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.GONE), rows.map { it.findViewById<View>(R.id.selfAudit).visibility })
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.pay).visibility })
        rows[3].findViewById<View>(R.id.pay).performClick()
        // Pay does not take payment in the app; it only shows this toast.
        assertEquals("Please pay using web browser", toast())
    }

    @Test
    fun selfAuditVerifiesTheQrCodeAndHandsTheFixToAddPhoto() {
        val activity = emiOfOmd12()
        activity.rows(R.id.recyclerViewOne)[1].findViewById<View>(R.id.selfAudit).performClick()
        // Tapping Self Audit starts SelfAudit and finishes MainActivity.
        assertTrue(activity.isFinishing)
        val network = network()
        val controller = Robolectric.buildActivity(SelfAudit::class.java, shadowOf(activity).nextStartedActivity).setup()
        val audit = controller.get()
        assertEquals(listOf("OMD-12", "REG1001"), listOf(audit.text(R.id.omdUnique), audit.text(R.id.registrationNumber)))
        // The second step stays GONE until the QR code is verified.
        assertEquals(View.GONE, audit.findViewById<View>(R.id.areaTwo).visibility)

        audit.click(R.id.scan)
        val scanner = shadowOf(audit).nextStartedActivityForResult
        // Scanning starts the journeyapps barcodescanner CaptureActivity, checked here by class
        // name.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.intent.component!!.className)
        // The scanned text comes back under SCAN_RESULT. OMD-12 matches an omd_unique in the
        // Backend data, so verifyQrCode succeeds.
        shadowOf(audit).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "OMD-12"))
        waitUntil { audit.findViewById<View>(R.id.areaTwo).visibility == View.VISIBLE }
        assertEquals("QR code verified", toast())

        audit.click(R.id.getLocation)
        network.simulateLocation(Location("network").apply { latitude = 22.7196; longitude = 75.8577 })
        idle()
        audit.click(R.id.submit)
        val next = shadowOf(audit).nextStartedActivity
        assertEquals(AddPhoto::class.java.name, next.component!!.className)
        // Every extra handed to AddPhoto is a string: the fix, the unique id, and the omd and emi
        // ids taken from the EMI row.
        assertEquals(listOf("22.7196", "75.8577", "OMD-12", "12", "102"),
            listOf("latitude", "longitude", "uniqueId", "omd_id", "emi_id").map { next.getStringExtra(it) })
        assertTrue(audit.isFinishing)
        controller.destroy()
        assertTrue(network.locationUpdateListeners.isEmpty())
    }

    /**
     * Native graphics lets the PNG bytes used as photos decode into real bitmaps.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun addPhotoTakesThePhotoAndUploadsTheAudit() {
        loggedIn()
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the camera intent has a target.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        val intent = Intent(app, AddPhoto::class.java).putExtra("latitude", "22.7").putExtra("longitude", "75.8")
            .putExtra("uniqueId", "OMD-13").putExtra("omd_id", "13").putExtra("emi_id", "131")
        val controller = Robolectric.buildActivity(AddPhoto::class.java, intent)
        val photo = controller.get()
        // A photo left by an earlier audit that was not uploaded.
        val stale = File(photo.targetDir, "abcd.jpg")
        stale.parentFile!!.mkdirs()
        stale.writeBytes(File("src/main/res/drawable/b.png").readBytes())
        // setup runs only after the leftover file exists, so AddPhoto finds it from its first
        // start.
        controller.setup()
        Thread.sleep(1500)
        idle()
        // After the wait, isPhoto is still empty: a leftover file in targetDir does not count as
        // this audit's photo.
        assertEquals("", photo.isPhoto)

        photo.click(R.id.photo)
        val camera = shadowOf(photo).nextStartedActivityForResult
        val file = File(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
        val jpeg = File("src/main/res/drawable/a.png").readBytes()
        // Writes the bytes to the EXTRA_OUTPUT path the app supplied, as a camera app would,
        // before returning RESULT_OK with no data.
        file.writeBytes(jpeg)
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null)
        waitUntil { photo.isPhoto == "Added" }
        assertNotNull(photo.findViewById<ImageButton>(R.id.viewImage).drawable)

        photo.click(R.id.submit)
        waitUntil { photo.isFinishing }
        assertEquals("Self audit submitted", toast())
        assertEquals(MainActivity::class.java.name, shadowOf(photo).nextStartedActivity.component!!.className)
        // After the upload the local file is deleted. The Backend holds the exact bytes under emi
        // 131 and has set that row's is_self_audit to "1".
        assertFalse(file.exists())
        assertArrayEquals(jpeg, backend.photos["131"])
        assertEquals("1", backend.rows("emis").first { it.get("oae_id").asString == "131" }.get("is_self_audit").asString)
        val pollers = threadsOf(AddPhoto::class.java)
        controller.destroy()
        // Destroying AddPhoto must end at least one of its threads.
        waitUntil { threadsOf(AddPhoto::class.java) < pollers }
    }
}
