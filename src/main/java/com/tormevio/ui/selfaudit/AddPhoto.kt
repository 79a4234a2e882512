/*
 * Lets the user photograph a site with the camera app and upload it through mService.selfAudit,
 * along with coordinates and ids passed in by Intent. The camera writes to a fixed file, abcd.jpg
 * under targetDir. A background thread started in onCreate checks every second for that file,
 * previews it and marks isPhoto, and the submit handler needs that mark before it uploads. A
 * successful upload deletes the file and returns to MainActivity, and onDestroy interrupts the
 * polling thread to end it.
 */
package com.tormevio.ui.selfaudit

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.tormevio.Common.Commons.Companion.toast
import com.tormevio.MainActivity
import com.tormevio.MainMethods
import com.tormevio.R
import com.tormevio.dataclass.ResponseClass
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddPhoto : AppCompatActivity() {


    /**
     * takePhoto, the poller and the upload all use the same abcd.jpg name inside this folder, so
     * only one photo exists at a time.
     */
    var targetDir =
        Environment.getExternalStorageDirectory().absolutePath + "/Android/data/com.ommsindore/"
    lateinit var mainMethods: MainMethods
    private var file = ""
    private var captureRequestCode = 110
    private lateinit var addPhoto: TextView
    private lateinit var submit: TextView
    var uniqueId = ""
    var latitude = ""
    var longitude = ""
    /**
     * The poller sets this to "Added" once the photo file exists, and nothing resets it.
     */
    var isPhoto = ""
    var emiId = ""
    private var omdId = ""
    lateinit var viewImage: ImageButton
    private lateinit var updateThread: Thread


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_photo)
        addPhoto = findViewById(R.id.photo)
        submit = findViewById(R.id.submit)
        viewImage = findViewById(R.id.viewImage)

        mainMethods = MainMethods(this)// THIS IS THE CONSTRUCTOR OF MAIN METHOD
        mainMethods.loader.setMessage("please wait while we are uploading image might have it will take 2 to 3 minutes ")
        // toString() on a missing extra gives the text "null" rather than a Kotlin null, so every
        // field here ends up as a non-null string.
        uniqueId = intent.getStringExtra("uniqueId").toString()
        latitude = intent.getStringExtra("latitude").toString()
        longitude = intent.getStringExtra("longitude").toString()
        emiId = intent.getStringExtra("emi_id").toString()
        omdId = intent.getStringExtra("omd_id").toString()
        // A photo left by an earlier audit is not this one's; a recreated screen keeps its own.
        if (savedInstanceState == null) File(targetDir, "abcd.jpg").delete()
        addPhoto.setOnClickListener { takePhoto() }
        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (isPhoto == "") {
                    toast(applicationContext, "please choose photo first ")
                } else {
                    // Exceptions thrown while the request is being built are caught here and shown
                    // as a toast. Network failures after enqueue arrive in onFailure instead.
                    try {
                        val file = File(targetDir, "abcd.jpg")
                        // The photo goes under form field "file" as image/jpeg. The other fields
                        // go as plain-text parts, and the registration number comes from
                        // MainMethods.
                        val requestImage = RequestBody.create(MediaType.parse("image/jpeg"), file)
                        val fileToUpload: MultipartBody.Part =
                            MultipartBody.Part.createFormData("file", file.name, requestImage)
                        val lat = RequestBody.create(MediaType.parse("text/plain"), latitude)
                        val lon = RequestBody.create(MediaType.parse("text/plain"), longitude)
                        val omdUniqueId = RequestBody.create(MediaType.parse("text/plain"), uniqueId)
                        val emi = RequestBody.create(MediaType.parse("text/plain"), emiId)
                        val registrationNumber = RequestBody.create(MediaType.parse("text/plain"), mainMethods.rNumber)
                        // The loader is shown before the call starts, and each callback branch
                        // dismisses it.
                        mainMethods.loader.show()
                        mainMethods.mService.selfAudit(
                            fileToUpload,
                            registrationNumber,
                            lat,
                            lon,
                            omdUniqueId,
                            emi
                        ).enqueue(object : Callback<ResponseClass> {
                            override fun onFailure(call: Call<ResponseClass>, t: Throwable) {
                                toast(applicationContext, "something went wrong")
                                mainMethods.loader.dismiss()
                            }

                            override fun onResponse(
                                call: Call<ResponseClass>,
                                response: Response<ResponseClass>
                            ) {
                                if (response.isSuccessful) {
                                    val rc = response.body()!!
                                    val error = rc.error
                                    val message = rc.message
                                    // Only error code 0 counts as success. On success the photo is
                                    // deleted so the next audit starts clean, and the screen
                                    // closes to MainActivity. Any other code keeps both the photo
                                    // and the screen, so the user can submit again. The server
                                    // message is toasted in both cases.
                                    if (error == 0) {
                                        val file = File(targetDir, "abcd.jpg")
                                        if (file.isFile) {
                                            file.delete()
                                        }
                                        startActivity(
                                            Intent(
                                                this@AddPhoto,
                                                MainActivity::class.java
                                            )
                                        )
                                        finish()
                                    }
                                    toast(applicationContext, message.toString())
                                    mainMethods.loader.dismiss()
                                } else {
                                    mainMethods.loader.dismiss()
                                }
                            }
                        })
                    } catch (e: Exception) {
                        toast(applicationContext, "something went wrong while fetching file")
                    }
                }
            }
        })
        // polls for the captured photo and shows it once it exists, until the screen is destroyed
        updateThread = Thread {
            while (true) {
                // The only way out of the loop is an interrupt during sleep, which onDestroy
                // sends. The file check runs on the UI thread because it touches viewImage and
                // isPhoto.
                try { Thread.sleep(1000) } catch (e: InterruptedException) { return@Thread }
                runOnUiThread {
                    val file = File(targetDir, "abcd.jpg")
                    if (file.isFile) {
                        viewImage.setImageURI(Uri.fromFile(file))
                        isPhoto = "Added"
                    }
                }
            }
        }
        updateThread.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this interrupt, the loop would keep posting work for a destroyed activity.
        updateThread.interrupt()
    }

    override fun onBackPressed() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Action")
        builder.setMessage("Are you sure you don't want to upload photo ")
        // Leaving starts a fresh MainActivity. Any photo already taken stays in targetDir until
        // the next new AddPhoto deletes it.
        builder.setPositiveButton("Yes") { dialog, which ->
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        builder.setNegativeButton("No") { dialog, which ->
            // do nothing
        }
        builder.create()
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


    }

    private fun takePhoto() {
        try {
            val builder: StrictMode.VmPolicy.Builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
            val photo = File(targetDir, "abcd.jpg")
            val uri = Uri.fromFile(photo)
            // The camera app writes the image straight to abcd.jpg, and the poller, not
            // onActivityResult, notices the new file.
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // When no camera app can handle the intent, nothing happens and isPhoto stays unset.
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, 25)
            }
        } catch (e: Exception) {
            println("exception $e")
        }
    }


}
