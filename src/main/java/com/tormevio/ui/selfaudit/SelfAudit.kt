/*
 * Runs a two-step audit screen. First the user scans a QR code, which a server call checks, and
 * only a success reply reveals the second section, where a network location fix is taken. IDs
 * arrive as intent extras and are forwarded to AddPhoto on submit, along with the shown
 * coordinates. Location updates go through one listener field, which writes both the text views
 * and the float fields that the submit check reads. The listener stays registered until the
 * activity is destroyed.
 */
package com.tormevio.ui.selfaudit

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentManager

import com.tormevio.Common
import com.tormevio.Common.Commons.Companion.toast
import com.tormevio.MainMethods
import com.tormevio.R
import com.tormevio.dataclass.ResponseClass
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult

import java.io.File

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelfAudit : AppCompatActivity() {
    private lateinit var omdUniqueIdTag: TextView
    private lateinit var registrationNumberTag: TextView
    private lateinit var latitudeTag: TextView
    private lateinit var longitudeTag: TextView
    /**
     * Stays 0 until the listener receives a fix, and submit treats 0 in either field as no
     * location yet.
     */
    private var latitudeFix: Float = 0.0f
    private var longitudeFix: Float = 0.0f
    private lateinit var getLocation: TextView
    private lateinit var submit: TextView
    private var qrScanIntegrator: IntentIntegrator? = null
    private lateinit var mainMethods: MainMethods
    /**
     * Built once when the activity is constructed, and onCreate tries to create this directory if
     * it is missing.
     */
    private var targetDir =
        Environment.getExternalStorageDirectory().absolutePath + "/Android/data/com.ommsindore/"
    private lateinit var emiId: String
    private lateinit var omdId: String
    private lateinit var uniqueId: String
    private lateinit var scan: TextView
    private lateinit var views: View
    private lateinit var fragment: FragmentManager
    private lateinit var areaOne: LinearLayout
    private lateinit var areaTwo: LinearLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_self_audit)
        omdUniqueIdTag = findViewById(R.id.omdUnique)
        registrationNumberTag = findViewById(R.id.registrationNumber)
        latitudeTag = findViewById(R.id.latitude)
        longitudeTag = findViewById(R.id.longitude)
        getLocation = findViewById(R.id.getLocation)
        submit = findViewById(R.id.submit)
        // getStringExtra returns null for a missing key, and calling toString on null gives the
        // text "null", so these lateinit fields are always set.
        omdId = intent.getStringExtra("omd_id").toString()
        emiId = intent.getStringExtra("emi_id").toString()
        uniqueId = intent.getStringExtra("unique_id").toString()
        scan = findViewById(R.id.scan)
        areaOne = findViewById(R.id.areaOne)
        areaTwo = findViewById(R.id.areaTwo)
        mainMethods = MainMethods(this)
        // Only the scan section is visible at first, and the second section appears after a
        // successful QR check.
        areaOne.visibility = View.VISIBLE
        areaTwo.visibility = View.GONE
        omdUniqueIdTag.text = uniqueId
        registrationNumberTag.text = mainMethods.rNumber
        val manager: LocationManager = getSystemService(LOCATION_SERVICE) as LocationManager

        scan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A new integrator is built on each tap, and the scan result comes back through
                // onActivityResult.
                val integrator: IntentIntegrator = IntentIntegrator(this@SelfAudit)
                integrator.setBeepEnabled(true)
                integrator.setOrientationLocked(true)
                integrator.setPrompt("Please scan the QR Code which is placed on hording.")
                // Options must be set before the scan intent is built
                integrator.initiateScan()
                qrScanIntegrator = integrator
            }
        })

        getLocation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mainMethods.loader.show()

                // Permission is requested only when neither fine nor coarse access is granted, and
                // either one alone is enough to continue.
                if (
                    ActivityCompat.checkSelfPermission(
                        this@SelfAudit,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        this@SelfAudit,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this@SelfAudit,
                        Common.Commons.permissionList(),
                        9
                    )
                    // The answer comes later; updates are asked for on a tap once access is given.
                    mainMethods.loader.dismiss()
                    return
                }
                // Zero time and zero distance ask for every update the network provider gives, and
                // each one overwrites the shown coordinates until onDestroy removes the listener.
                manager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener
                )
            }
        })

        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Example: before any fix both fields are 0.0f, so the toast shows and nothing is
                // launched.
                if (latitudeFix == 0.0f || longitudeFix == 0.0f) {
                    toast(
                        applicationContext,
                        "please click the get location button and punch the location "
                    )
                } else {
                    val intent: Intent = Intent(this@SelfAudit, AddPhoto::class.java)
                    // The tag text is passed as a CharSequence, so the receiver gets the full
                    // double string rather than the float copy.
                    intent.putExtra("latitude", latitudeTag.text)
                    intent.putExtra("longitude", longitudeTag.text)
                    intent.putExtra("uniqueId", uniqueId)
                    intent.putExtra("omd_id", omdId)
                    intent.putExtra("emi_id", emiId)
                    startActivity(intent)
                    // Closing this screen means going back from AddPhoto does not return here.
                    finish()
                }
            }
        })

        try {
            var folder: File = File(targetDir)
            // mkdir creates only the last path level and returns false instead of throwing if it
            // cannot, so the catch handles only thrown exceptions.
            if (!folder.isDirectory) folder.mkdir()
        } catch (e: Exception) {
            println("something went wrong with file ")
        }


    }

    /**
     * Registered from a click handler without a Looper argument, so callbacks arrive on the main
     * thread and can touch views directly.
     */
    private var locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val latitude = location.latitude.toString()
            val longitude = location.longitude.toString()
            latitudeTag.setText(latitude)
            longitudeTag.setText(longitude)
            // These float copies only gate submit, while the strings set above keep the full
            // precision that is sent on.
            latitudeFix = location.latitude.toFloat()
            longitudeFix = location.longitude.toFloat()
            // Dismisses the loader shown by the location tap, and each later update dismisses it
            // again.
            mainMethods.loader.dismiss()
        }
    }

    /**
     * Removing the listener stops updates from writing into the views of a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null when the request code is not the scanner's, so other
        // results go to super.
        var result :IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result!=null)  {
            var contents :String?
            try {
                // A cancelled scan gives null contents, and null does not equal the empty string,
                // so contents!! throws and the catch shows the no result toast.
                contents = result.contents;
                if(contents.equals("")){
                    toast(applicationContext,"no result found please try again ");
                }else {
                    mainMethods.loader.show();
                    // The call runs asynchronously, so exceptions thrown inside its callbacks are
                    // not caught by the surrounding try.
                    mainMethods.mService.verifyQrCode(contents!!).enqueue(object : Callback<ResponseClass> {
                        override fun onFailure(call: Call<ResponseClass>, t: Throwable) {
                            toast(applicationContext, "something went wrong ")
                            mainMethods.loader.dismiss()
                        }

                        override fun onResponse(
                            call: Call<ResponseClass>,
                            response: Response<ResponseClass>
                        ) {
                            // A non-successful HTTP response only dismisses the loader and shows
                            // no message.
                            if(response.isSuccessful){
                       val rc : ResponseClass = response.body()!!;
                       val error :Int = rc.error;
                       val message :String? = rc.message;
                                // Only error 0 swaps the sections, while the server's message is
                                // shown for any successful response.
                                if(error == 0){
                                    areaOne.visibility = View.GONE;
                                    areaTwo.visibility =View.VISIBLE;
                                }
                                toast(applicationContext,message.toString());
                            }
                            mainMethods.loader.dismiss();
                        }
                    })
                }

            }catch (e :Exception){
                toast(applicationContext,"no result found");
                mainMethods.loader.dismiss()
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
