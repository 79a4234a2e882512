/*
 * Lets the user set a location for one omd_id on a map and send it to the server. A tap on
 * getLocation shows the loader and requests network-provider updates. The listener places a
 * draggable marker at the first fix, reverse-geocodes it and dismisses the loader. Dragging the
 * marker replaces the coordinates and address. Submit sends lat, lon and addressString with the id
 * through putLocation, and closes the screen when the reply's error is 0. These fields and
 * awaitingFix are the state shared by the listener, the drag handler and submit.
 */
package com.tormevio

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.tormevio.dataclass.ResponseClass

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PunchLocation : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    lateinit var mainMethods: MainMethods
    /**
     * These are the starting coordinates until a fix or a drag replaces them. Submit cannot send
     * them, because addressString is still empty until one of those has run.
     */
    var lat = 23.2599
    var lon = 77.4126
    /**
     * If the extra is absent, toString on the null result gives the text "null".
     */
    var omdId= ""
    private lateinit var submitLocation: TextView
    private lateinit var getLocation: TextView
    /**
     * Only the first fix after a tap on getLocation is applied. Later updates are ignored until
     * the next tap sets this back to true.
     */
    var awaitingFix = true
    private lateinit var geoCoder: Geocoder
    var addressString = ""



    /**
     * Updates keep arriving after the first fix, until the screen is destroyed, and awaitingFix
     * discards them.
     */
    var locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {

            if (awaitingFix) {
                lat = location.latitude
                lon = location.longitude
                val position = LatLng(lat, lon)
                // Each accepted fix adds another marker and none are removed, so repeated taps
                // leave several markers on the map.
                mMap.addMarker(MarkerOptions().position(position).title("Select").draggable(true))
                mMap.moveCamera(CameraUpdateFactory.newLatLng(position))
                // The camera first jumps to the point, then animates to zoom level 17 on that same
                // point.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 17.0f))


                // Only the first address line of the single best match is kept, and it is the
                // address sent on submit. With no match it stays empty, so submit waits.
                var address = geoCoder.getFromLocation(lat,lon,1)
                addressString = address?.firstOrNull()?.getAddressLine(0) ?: ""
                awaitingFix =false
                // Dismisses the loader shown by the getLocation tap.
                mainMethods.loader.dismiss()

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_punch)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        omdId = intent.getStringExtra("omd_id").toString()
        // Created before the permission check, so the loader and the service exist even on the
        // early-return path.
        mainMethods = MainMethods(this)
        geoCoder = Geocoder(applicationContext)


        // If neither fine nor coarse permission is held, it asks for them and returns. The buttons
        // are then never looked up and get no listeners on this screen.
        if (ActivityCompat.checkSelfPermission(this@PunchLocation,android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this@PunchLocation,android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this@PunchLocation, Common.Commons.permissionList(),5)
            return
        }

        submitLocation = findViewById(R.id.submitLocation)
        getLocation = findViewById(R.id.getLocation)


        var locationManager : LocationManager =  getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Read once here and captured by the click listener. Any exception leaves it false, which
        // leads to the "location is Off" dialog.
        var isNetworkEnabled = false
        try {
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
        }





        getLocation.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {


                if (isNetworkEnabled)
                {
                    awaitingFix = true
                    mainMethods.loader.show()
                    // A minimum time of 0 and a distance of 0 ask for every update the provider
                    // produces. The listener keeps only the first one.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0.0f,locationListener)


                }else {
                    val builder = AlertDialog.Builder(this@PunchLocation)
                    builder.setTitle("Action")
                    builder.setMessage("Looking like your location is Off Please Switch it On. ")

                    // Opens the system location settings and finishes this screen. Because
                    // isNetworkEnabled is never read again, the user must reopen the screen after
                    // turning location on.
                    builder.setPositiveButton("Turn On", DialogInterface.OnClickListener { dialogInterface, i ->
                        this@PunchLocation.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        this@PunchLocation.finish()
                    })

                    // Cancel only closes the dialog, and nothing is requested.
                    builder.setNegativeButton("Cancel")
                    { dialogInterface, i ->}

                    builder.create()
                    builder.show()
                }
                }
        })

        submitLocation.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Still empty when no fix or drag has happened yet, or when the geocoder returned
                // no address line.
                if (addressString == "")
                {
                    Common.Commons.toast(applicationContext,"Please Wait while we are fetching your location " )

                }else{
                    mainMethods.loader.show()
                    // The coordinates go as Double text, for example 23.2599 is sent as "23.2599".
                    mainMethods.mService.putLocation(omdId,lat.toString(),lon.toString(),addressString).enqueue(object : Callback<ResponseClass>{
                        override fun onResponse(call: Call<ResponseClass>, response: Response<ResponseClass>) {
                            if (response.isSuccessful){
                                val rc = response.body()!!
                                val error = rc.error
                                val msg = rc.message
                                // Only error 0 closes the screen. The server's message is shown as
                                // a toast whether or not it did.
                                if (error ==0){
                                    finish()
                                }
                                Common.Commons.toast(applicationContext, msg.toString())
                                mainMethods.loader.dismiss()

                            } else {
                                // A non-2xx reply only hides the loader, with no message to the
                                // user.
                                mainMethods.loader.dismiss()
                            }

                        }

                        // Called for transport or conversion failures. It hides the loader and
                        // shows a generic toast.
                        override fun onFailure(call: Call<ResponseClass>, t: Throwable) {
                            mainMethods.loader.dismiss()
                            Common.Commons.toast(applicationContext, "something went wrong ")



                        }


                    })
                }

               }


        })
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // Only markers added in the location listener are draggable, so this fires once a fix has
        // placed one.
        mMap.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener{
                override fun onMarkerDrag(marker: Marker?) {
                    // Re-geocodes on every drag event, so lat, lon and addressString follow the
                    // marker. Clearing awaitingFix keeps a pending fix from overwriting the
                    // dragged position.
                    lat = marker!!.position.latitude
                    lon = marker.position.longitude
                    val address = geoCoder.getFromLocation(lat,lon,1)
                    addressString = address?.firstOrNull()?.getAddressLine(0) ?: ""
                    awaitingFix = false
                }

                // Drag start and end only log. The position is taken during the drag itself.
                override fun onMarkerDragEnd(marker: Marker?) {
                    println ("dragging end ")
                }

                override fun onMarkerDragStart( marker: Marker?) {

                    println ("dragging start")
                }
            })


    }

    /**
     * Unregisters locationListener so the location manager stops delivering fixes to a destroyed
     * screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
    }
}
