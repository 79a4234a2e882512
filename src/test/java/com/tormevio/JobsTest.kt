package com.tormevio

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tormevio.Common.Commons
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobsTest {

    @Before
    fun pointAtBackend() {
        backend
    }

    private fun start(): AppCompatActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startShowsBottomNavigationHomeAndAsksForPermissions() {
        val activity = start()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(listOf("Home", "OMD Applications", "Profile"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        assertEquals("Home", activity.supportActionBar!!.title.toString())
        activity.findViewById<TextView>(R.id.totalReg)
        nav.selectedItemId = R.id.navigation_profile
        assertEquals("Profile", activity.supportActionBar!!.title.toString())
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        assertArrayEquals(Commons.permissionList(), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
