/*
 * Shows the login screen, checks the registration number and password locally, then calls
 * loginCheck and, when the server reports error 0, stores the returned registration fields in
 * shared preferences and swaps HomeFragment into the navigation host. A loader from MainMethods is
 * shown before the request and dismissed on every response or failure path. A resend label added
 * in code runs a countdown that disables it until the timer ends.
 */
package com.tormevio

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.tormevio.Common.Commons
import com.tormevio.dataclass.RegistrationResponse
import com.tormevio.ui.home.HomeFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Login : Fragment() {

    private lateinit var views: View
    private lateinit var fragment: FragmentManager
    private lateinit var card2: CardView

    /**
     * Supplies the loader, the API service and the preferences editor used in the login callback;
     * built in onCreateView because it needs the inflated view's context.
     */
    private lateinit var mainMethods: MainMethods
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so layout parameters from the container are not applied to
        // the root.
        views = inflater.inflate(R.layout.login_fragment, null);

        mainMethods = MainMethods (views.context)
        val login = views.findViewById<TextView>(R.id.login)
        val number = views.findViewById<EditText>(R.id.registrationNumber)
        val password = views.findViewById<EditText>(R.id.registrationPassword)
        val texting = views.findViewById<TextView>(R.id.texting)

        fragment = requireFragmentManager()
        card2 =  views.findViewById(R.id.card2);

        // Built in code and appended as the last child of card2.
        val resend = TextView(views.context);
        resend.text = "Otp Resend"
        resend.setPadding(10, 10, 10, 10)
        resend.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
        resend.textSize = 15f
        resend.typeface = ResourcesCompat.getFont(views.context, R.font.balsamiq)
        resend.setTextColor(Color.BLACK)
        card2.addView(resend)

        resend.setOnClickListener {
            // Counts down 59 s in 1 s ticks; the first tick comes at once and disables the label,
            // so further clicks do nothing until onFinish re-enables it. For example 58400 ms left
            // shows "58 Sec", since the division truncates.
            object : CountDownTimer(59000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    resend.text = ((millisUntilFinished / 1000).toString()) + " Sec"
                    resend.isEnabled = false
                }

                override fun onFinish() {
                    resend.text = "Otp Resent"
                    resend.isEnabled = true
                }
            }.start()
        }
        login.setOnClickListener {
            val regNumber = number.text.toString()
            val regPassword = password.text.toString()

            // Only emptiness is checked; whitespace alone passes and is sent to the server.
            if (regNumber.isEmpty()) {
                Commons.toast(views.context, "Enter registration number ")
            } else if (regPassword.isEmpty()) {
                Commons.toast(views.context, "Enter password ")
            } else {

                mainMethods.loader.show()
                mainMethods.mService.loginCheck(regNumber, regPassword)
                    .enqueue(object : Callback<RegistrationResponse> {
                        override fun onResponse(
                            call: Call<RegistrationResponse>,
                            response: Response<RegistrationResponse>
                        ) {
                            // A non-2xx response only hides the loader, with no message to the
                            // user.
                            if (response.isSuccessful) {
                                val element =  response.body()!!
                                val error = element.error
                                val msg = element.message
                                // Zero means success; any other value skips storing and navigation
                                // but still shows the server message below.
                                if (error == 0) {
                                    // Only the first registration entry is used.
                                    val registration = element.registration[0]
                                    // commit writes synchronously, so the values are saved before
                                    // HomeFragment is created and may read them.
                                    mainMethods.shareEdit.run {
                                        putString("r_id", registration.r_id)
                                        putString("r_number", registration.r_number)
                                        putString("r_email", registration.r_email)
                                        putString("r_mobile", registration.r_mobile)
                                        putString("r_name", registration.r_name)
                                        putString("r_address", registration.r_address)
                                        putString("r_pincode", registration.r_pincode)
                                        putString("r_zone", registration.r_zone)
                                        putString("r_ward", registration.r_ward)
                                        putString("r_scrutiny_approve", registration.r_scrutiny_approve)
                                        putString("r_competent_approve", registration.r_competent_approve)
                                        commit()
                                    }
                                    fragment.beginTransaction().replace(R.id.nav_host_fragment, HomeFragment()).commit()
                                }
                                // Runs for both success and server-reported error.
                                Commons.toast(views.context, msg.toString())
                                mainMethods.loader.dismiss()
                            } else {
                                mainMethods.loader.dismiss()
                            }
                        }

                        // Covers network errors and body conversion failures.
                        override fun onFailure(call: Call<RegistrationResponse>, t: Throwable) {
                            Commons.toast(views.context, "something went wrong ")
                            mainMethods.loader.dismiss()
                        }
                    })

            }
        }

        // Html.fromHtml treats the newline as whitespace, so only the br tags break lines.
        texting.text = Html.fromHtml(
                "<big>Authority Login </big><br>" +
                "<small><b>In order to make your login safe and secure, we have undertaken a certain security check </b></small> <br>" +
                "<small>    On clicking the login button, an auto generated OTP will be sent to the user’s registered mobile number.\n" +
                "    He/she has to enter the OTP in the respective section.<br>" +
                "    The OTP will be valid for the next 10 minutes.<br>" +
                "    We highly recommend not to share the OTP to anyone.<br>" +
                "    This will then enable the login option for the user.<br>" +
                "    The process will ensure a reliable login system considering all privacy measures.<br></small>")

        return views
    }


    private var message = "Dear User, Your One Time Password (OTP) For Login is : "
}
