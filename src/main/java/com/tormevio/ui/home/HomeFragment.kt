/*
 * Inflates the home layout, binds four counter text views and a banner image button, and starts a
 * background thread that every five seconds posts a banner change to the main thread through the
 * handler. At the same time it enqueues a totalRegistration request and, on a successful response,
 * copies its four counts into the text views. onDestroyView interrupts the banner thread, and that
 * interruption is what ends the thread's loop.
 */
package com.tormevio.ui.home

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tormevio.MainMethods
import com.tormevio.R
import com.tormevio.dataclass.TotalRegistrationResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment : Fragment() {

    private lateinit var mainMethods : MainMethods
    private lateinit var totalReg  :TextView
    private lateinit var approveReg:TextView
    private lateinit var totalOmd  :TextView
    private lateinit var approveOmd:TextView
    lateinit var views: View
    lateinit var image1:ImageButton
    lateinit var photoArray: Array<Int>
    lateinit var handler: Handler
    lateinit var banner: Thread

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        views = inflater.inflate(R.layout.fragment_home, container, false)
        mainMethods = MainMethods(views.context)
        totalReg    = views.findViewById(R.id.totalReg)
        approveReg  = views.findViewById(R.id.approveReg)
        totalOmd    = views.findViewById(R.id.totalOmd)
        approveOmd  = views.findViewById(R.id.approveOmd)
        image1      = views.findViewById(R.id.image1)
        photoArray  = arrayOf(R.drawable.a, R.drawable.b,R.drawable.c, R.drawable.d,R.drawable.e)
        // The no-argument Handler binds to the looper of the calling thread. onCreateView runs on
        // the main thread, so posted blocks can touch views.
        handler     = Handler()

        // Rotate the banner image every five seconds with a fade-in, until the view is destroyed
        var i=0
        banner = Thread(object : Runnable{
            override fun run() {
                while (true) {
                    // An interrupt during sleep is the only way out of the otherwise endless loop.
                    try { Thread.sleep(5000) } catch (e: InterruptedException) { return }
                    handler.post {
                        image1.setBackgroundResource(photoArray[i])
                        val animation= AnimationUtils.loadAnimation(views.context,android.R.anim.fade_in)
                        animation.duration=4000
                        image1.startAnimation(animation)
                    }
                    // Gives the order a, b, c, d, e, then a again.
                    if(i==4) i=0 else i++
                }
            }
        })
        banner.start()

        // Retrofit runs the call asynchronously and delivers the callbacks on the Android main
        // thread, so setting text there is allowed.
        mainMethods.mService.totalRegistration("hello").enqueue(object : Callback<TotalRegistrationResponse> {
            override fun onFailure(call: Call<TotalRegistrationResponse>, t: Throwable) {
                println("something went wrong ")
            }
            override fun onResponse(call: Call<TotalRegistrationResponse>, response: Response<TotalRegistrationResponse>) {
                // Non-2xx responses and failures leave the text views as inflated.
                if (response.isSuccessful) {
                    val result = response.body()!!
                    totalReg.text= result.totalReg
                    approveReg.text= result.approveReg
                    totalOmd.text= result.totalOmd
                    approveOmd.text= result.approveOmd
                }
            }
        })
       return views
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Wakes the sleeping banner thread so it returns instead of posting to a destroyed view.
        banner.interrupt()
    }
}
