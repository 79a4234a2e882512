/*
 * Shows the OMD applications fetched for the stored rId as a list, or sends the user to Login when
 * that id is empty. onCreateView inflates the layout and builds MainMethods. It then either swaps
 * in Login or shows the loader and enqueues getOmdDetails, whose callback installs the inner
 * adapter when error is 0. The adapter renders each record as a column of labels and a matching
 * column of HTML values. Its row buttons use the views and FragmentManager captured in
 * onCreateView, so that method must run before any row binds.
 */
package com.tormevio.ui.omddetails

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tormevio.Common
import com.tormevio.Login
import com.tormevio.MainMethods
import com.tormevio.PunchLocation
import com.tormevio.R
import com.tormevio.dataclass.OmdApplicationData
import com.tormevio.dataclass.OmdApplicationResponse
import com.tormevio.ui.viewemi.ViewEmi

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OmdDetails : Fragment() {


    private lateinit var mainMethods : MainMethods
    lateinit var views:View
    private lateinit var recyclerView:RecyclerView
    lateinit var fragment:FragmentManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        views = inflater.inflate(R.layout.fragment_omd_details, container, false)

        mainMethods = MainMethods(views.context)

        recyclerView = views.findViewById(R.id.recyclerView)

        // Kept so the adapter's click handler can swap fragments; requireFragmentManager throws
        // IllegalStateException if the fragment is not attached.
        fragment = requireFragmentManager()

        // An empty rId sends the user to Login; views is still returned, with an empty list.
        if (mainMethods.rId == "")
        {
            fragment.beginTransaction().replace(R.id.nav_host_fragment,Login()).commit()
        }
        else
        {
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.setHasFixedSize(true)

            // The loader is dismissed in onFailure and after any HTTP response.
            mainMethods.loader.show()

            // The call is asynchronous, so the list fills in only after onCreateView has returned.
            mainMethods.mService.getOmdDetails( mainMethods.rId).enqueue(object : Callback<OmdApplicationResponse>
            {
                override fun onFailure(call: Call<OmdApplicationResponse>, t: Throwable) {

                    Common.Commons.toast(views.context,"something went wrong ")

                    mainMethods.loader.dismiss()
                }

                override fun onResponse(call: Call<OmdApplicationResponse>, response: Response<OmdApplicationResponse>) {

                    // A non-2xx response skips all handling except dismissing the loader, and
                    // shows no toast.
                    if ( response.isSuccessful ) {

                        // The !! operator throws NullPointerException if a successful response has
                        // no body.
                        val result = response.body()!!
                        val status= result.error
                        val message = result.message
                        // An error of 0 means success; any other value shows the server message,
                        // and a null message shows as "null" because of toString.
                        if ( status == 0)
                        {
                            recyclerView.adapter = RecyclerViewPunchLocation( result.omd_application)

                        } else
                        {
                            Common.Commons.toast(views.context,message.toString())

                        }


                    }
                    mainMethods.loader.dismiss()
                }
            })
        }

        return views
    }


    /**
     * Inner so it can reach views, fragment and startActivity of the enclosing fragment.
     */
    inner class RecyclerViewPunchLocation(val array:ArrayList<OmdApplicationData> ):
        RecyclerView.Adapter<RecyclerViewPunchLocation.RecylerViewHold>()
    {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecylerViewHold {

            // Inflated with no parent, so the row root's layout_* attributes are not applied.
            val view = LayoutInflater.from(views.context).inflate(R.layout.activity_omd,null)
            return RecylerViewHold(view)
        }

        override fun getItemCount(): Int {
            return array.size
        }

        override fun onBindViewHolder(holder: RecylerViewHold, position: Int) {

            val omdId=array[position].omd_id
            val uiqueId= array[position].omd_unique
            val lat= array[position].omd_latitude
            val lon= array[position].omd_longitude
            val scr= array[position].omd_scrutiny_status
            val ae= array[position].omd_ae_status
            val zonal= array[position].omd_zonal_status
            val competent= array[position].omd_competent_status
            val address= array[position].omd_app_address

            // Only exactly "1" counts as approved; "0", null or any other value renders red.
            val scrutiny = if (scr =="1")
            {
                "<font color='green'>  Approved </font>"
            }
            else
            {
                "<font color='red'> Not approve </font>"
            }

            val aeStatus = if (ae =="1")
            {
                "<font color='green'> Approved </font>"
            }
            else
            {
                "<font color='red'>  Not approve </font>"
            }

            val zonals = if (zonal =="1")
            {
                "<font color='green'> Approved </font>"
            }
            else
            {
                "<font color='red'>  Not approve </font>"
            }

            val competents = if (competent =="1")
            {
                "<font color='green'> Approved </font>"
            }
            else
            {
                "<font color='red'>  Not approve </font>"
            }


            // Values follow the order of the labels in omdLabels
            val omdDetails = "  <b> $uiqueId </b>  <br>  $lat <br>   $lon <br> $address  <br> $scrutiny <br> $zonals <br> $aeStatus <br> $competents"
            // Both strings split on <br>, so the k-th label lines up with the k-th value, e.g. the
            // fifth label Scrutiny Status pairs with $scrutiny; a new field needs a <br> at the
            // same position in both.
            val omdLabels = " OMD Uniqueid <br> OMD Latitude <br> OMD Longitude <br> OMD Address <br> Scrutiny Status <br> Zonal Status <br> AE Status <br> Competent Status "


            // Parsed as HTML so the <b>, <br> and font colours render as styled text.
            holder.text1.text = Html.fromHtml(omdLabels)
            holder.name1.text = Html.fromHtml(omdDetails)

            // Visibility is set in both branches because holders are recycled; without GONE, a
            // reused row could keep the button from an earlier item. Only exactly "0" shows it.
            if ( scr =="0")
            {
                holder.punchLocation.visibility =View.VISIBLE
                holder.punchLocation.setOnClickListener(View.OnClickListener {

                    // PunchLocation gets only the omd_id extra.
                    startActivity(Intent(views.context,PunchLocation::class.java).putExtra("omd_id",omdId))

                })

            }
            else
            {
                holder.punchLocation.visibility =View.GONE
            }


            // The listener replaces this fragment with ViewEmi without adding to the back stack,
            // passing omd_id and unique_id as arguments.
            holder.viewEmi.setOnClickListener(View.OnClickListener {

                val bundle = Bundle()

                bundle.putString("omd_id",omdId)
                bundle.putString("unique_id",uiqueId)

                fragment.beginTransaction().replace(R.id.nav_host_fragment,ViewEmi().apply {
                    arguments = bundle
                }).commit()

            })



        }


        /**
         * Looks up the four TextViews once per inflated row, so binding does not repeat
         * findViewById.
         */
        inner class RecylerViewHold(itemView: View) : RecyclerView.ViewHolder(itemView)
        {
            var text1:TextView
            var name1:TextView
            var punchLocation:TextView
            var viewEmi:TextView

            init {
                text1 = itemView.findViewById(R.id.text1)
                name1 = itemView.findViewById(R.id.name1)
                punchLocation = itemView.findViewById(R.id.punchLocation)
                viewEmi = itemView.findViewById(R.id.viewEmi)

            }

        }


    }



}
