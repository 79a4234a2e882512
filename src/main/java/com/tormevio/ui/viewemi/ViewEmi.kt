/*
 * Shows a list of EMI records for the id passed in the fragment arguments. When the view is
 * created, it reads "omd_id" and "unique_id", shows a loader and starts an asynchronous request.
 * Both callbacks dismiss the loader. When the reply reports error 0, an inner adapter lays out
 * each record as a column of labels beside a column of values. Record flags decide whether each
 * row shows a self-audit button or a pay button.
 */
package com.tormevio.ui.viewemi

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tormevio.Common
import com.tormevio.MainMethods
import com.tormevio.R
import com.tormevio.dataclass.ViewEmiData
import com.tormevio.dataclass.ViewEmiReponse
import com.tormevio.ui.selfaudit.SelfAudit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ViewEmi : Fragment() {

    lateinit var views : View
    private lateinit var fragment : FragmentManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var mainMethods : MainMethods
    lateinit var omdId:String
    lateinit var omdUnique:String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):   View {

        views = inflater.inflate(R.layout.fragment_view_emi, container, false)

        recyclerView = views.findViewById(R.id.recyclerViewOne)
        recyclerView.layoutManager = LinearLayoutManager(views.context)
        recyclerView.setHasFixedSize(true)

        fragment = requireFragmentManager()
        mainMethods = MainMethods(views.context)

        // Both keys must be present, because a missing argument throws through !! before any
        // request is sent.
        omdId = arguments?.getString("omd_id")!!
        omdUnique = arguments?.getString("unique_id")!!

        mainMethods.loader.show()

        // This callback runs after onCreateView has returned, and it relies on views and
        // recyclerView already being assigned above.
        mainMethods.mService.viewEmi(omdId).enqueue(object:
            Callback<ViewEmiReponse> {
            override fun onFailure(call: Call<ViewEmiReponse>,
                                   t: Throwable) {
                Common.Commons.toast(views.context, "something went wrong ")
                mainMethods.loader.dismiss()
            }

            override fun onResponse(call: Call<ViewEmiReponse>, response: Response<ViewEmiReponse>) {
                if(response.isSuccessful){

                    val reponse = response.body()!!
                    val error = reponse.error
                    val message = reponse.message


                    // Only an error value of 0 fills the list; any other value shows the server's
                    // message and leaves the list empty.
                    if (error == 0){
                        recyclerView.adapter = RecyclerViewEmi(reponse.emi_record)
                    }
                    else{
                        //some thing went wrong
                        Common.Commons.toast(views.context, message.toString())
                    }
                }
                // This runs for every reply, successful or not, so the loader closes once any
                // response arrives.
                mainMethods.loader.dismiss()
            }
        })

        return views
    }

    inner class RecyclerViewEmi(val array: ArrayList<ViewEmiData>) : RecyclerView.Adapter<RecyclerViewEmi.RecyclerViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewEmi.RecyclerViewHolder {
            return RecyclerViewHolder(LayoutInflater.from(views.context).inflate(R.layout.view_emi_l,null))
        }

        override fun getItemCount(): Int {
            return array.size
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            val data = array[position]

            // Only the exact string "0" counts as unpaid, and every other value is shown as
            // "Paid".
            val paid = if (data.is_paid == "0") "Not Paid" else "Paid"

            val emiDetails ="<font color='#07A83A'> ${data.oae_due_date} <br> ${data.oae_amount} \u20b9 <br> ${data.oae_penalty} \u20b9 <br> ${data.total_amount} \u20b9 <br>  ${data.oae_emi_fee_txn} <br> ${paid} </font>"

            holder.text1.text = Html.fromHtml(" Due Date <br> Amount <br> Penalty Amount <br> Total Amount  <br> Txn Id <br> Amount Paid ")
            holder.text2.text = Html.fromHtml(emiDetails)

            // Holders are recycled, so both buttons are hidden first; otherwise a button shown for
            // one record could remain on a later row.
            holder.selfAudit.visibility = View.GONE
            holder.pay.visibility = View.GONE

            // The two conditions need different is_self_audit values, so at most one button
            // becomes visible.
            if (data.is_self_audit == "0" && data.previous_payment == "1"){
                holder.selfAudit.visibility = View.VISIBLE
            }
            if (data.is_self_audit == "1" && data.is_paid == "0" ){
                holder.pay.visibility = View.VISIBLE
            }

            // The listener captures this row's data, so the emi_id sent matches the tapped row.
            // The host activity is finished after the new screen starts.
            holder.selfAudit.setOnClickListener {
                val intent = Intent(views.context,
                    SelfAudit::class.java)
                intent.putExtra("omd_id",omdId)
                intent.putExtra("emi_id",data.oae_id)
                intent.putExtra("unique_id",omdUnique)
                startActivity(intent)
                (activity as AppCompatActivity).finish()
            }
            holder.pay.setOnClickListener{
                Common.Commons.toast(views.context, "Please pay using web browser")
            }
        }

        /**
         * The four views are looked up once when the holder is created rather than on every bind;
         * text2 is bound to the view with id name1.
         */
        inner class RecyclerViewHolder(v:View) : RecyclerView.ViewHolder(v){
            lateinit var text1 : TextView
            lateinit var text2 : TextView
            lateinit var selfAudit : TextView
            lateinit var pay: TextView

            init {
                text1 = v.findViewById(R.id.text1)
                text2 = v.findViewById(R.id.name1)
                selfAudit  = v.findViewById(R.id.selfAudit)
                pay = v.findViewById(R.id.pay)
            }
        }
    }
}
