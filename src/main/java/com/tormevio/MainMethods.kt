/*
 * Loads saved registration fields from the private "OMMS" preferences into string properties and
 * bundles a preferences editor, an API service from ApiUtils and a loading dialog for screens to
 * share. Preferences are read once, in init, so later writes through shareEdit do not change this
 * instance's fields.
 */
package com.tormevio

import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences

class MainMethods(val context: Context) {
    var sharePref : SharedPreferences = context.getSharedPreferences("OMMS", Context.MODE_PRIVATE)


    var rId = ""
    var rNumber = ""
    var rEmail = ""
    var rMobile = ""
    var rName = ""
    var rAddress = ""
    var rPincode = ""
    var rZone = ""
    var rWard  = ""
    var rScrutinyApprove  = ""
    var rCompetentApprove  = ""
    var omdApplicationJson = ""


    var shareEdit : SharedPreferences.Editor
    var mService : APIService
    var loader : ProgressDialog
    init {

        // The fields are filled only in this branch. When it is skipped, every field keeps its
        // empty default.
        if (sharePref.getString("r_id","") !==""){

            rId = sharePref.getString("r_id","")!!
            rNumber = sharePref.getString("r_number","")!!
            rEmail = sharePref.getString("r_email","")!!
            rMobile = sharePref.getString("r_mobile","")!!
            rName = sharePref.getString("r_name","")!!
            rAddress = sharePref.getString("r_address","")!!
            rPincode = sharePref.getString("r_pincode","")!!
            rZone = sharePref.getString("r_zone","")!!
            rWard = sharePref.getString("r_ward","")!!
            rScrutinyApprove = sharePref.getString("r_scrutiny_approve","")!!
            rCompetentApprove = sharePref.getString("r_competent_approve","")!!
            omdApplicationJson = sharePref.getString("omd_application_json","")!!
        }
        shareEdit = sharePref.edit()
        mService = ApiUtils.getApiService()
        // The dialog is tied to the given context. It cannot be cancelled by back or outside taps,
        // so callers must dismiss it on every path.
        loader = ProgressDialog(context)
        loader.setMessage("Loading Please Wait")
        loader.setCancelable(false)
        loader.setCanceledOnTouchOutside(false)
    }

}
