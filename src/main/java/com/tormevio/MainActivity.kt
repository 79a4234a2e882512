/*
 * Sets up the main screen, connecting the bottom navigation bar and the action bar to the
 * navigation host controller. A background thread then checks the required permissions once per
 * second and requests them all when any one is missing.
 */
package com.tormevio

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.tormevio.Common.Commons
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        val navController = findNavController(R.id.nav_host_fragment)

        // These three destinations are top-level, so the action bar shows no up arrow on them.
        val appBarConfiguration = AppBarConfiguration(
            setOf(R.id.navigation_home, R.id.navigation_punch_location, R.id.navigation_profile))


        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        // Loops while every permission in Commons.permissionList is granted; when one is missing
        // it requests the whole list with request code 4 and stops.
        val thread = Thread() {
            while (true) {
                Thread.sleep(1000)
                if (Commons.permissionList().any { ActivityCompat.checkSelfPermission (this, it) !=
                    PackageManager.PERMISSION_GRANTED }) {
                    ActivityCompat.requestPermissions (this@MainActivity, Commons.permissionList (), 4)
                    break;
                }
                println ("hello ")
            }
        }
        thread.start()
    }
}
