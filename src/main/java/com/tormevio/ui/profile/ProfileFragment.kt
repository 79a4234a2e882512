/*
 * Shows the profile screen and sends the user to Login in two cases: on opening, when MainMethods
 * holds no rId, and after a confirmed logout. Both cases replace R.id.nav_host_fragment with a new
 * Login, using the fragment manager captured in onCreateView. Logout first wipes everything in
 * MainMethods' shared editor.
 */
package com.tormevio.ui.profile

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.tormevio.Login
import com.tormevio.MainMethods
import com.tormevio.R

class ProfileFragment : Fragment() {

    lateinit var views:View
    lateinit var mainMethods: MainMethods
    lateinit var fragment:FragmentManager
    private  lateinit var logout:TextView




    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        views = inflater.inflate(R.layout.fragment_profile,container,false)
        mainMethods = MainMethods(views.context)// THIS IS THE CONSTRUCTOR OF MAIN METHOD
        fragment = this@ProfileFragment.requireFragmentManager()
        logout = views.findViewById(R.id.logout)
        // The redirect is only queued here, and onCreateView still goes on to return the inflated
        // view.
        if(mainMethods.rId == ""){
            fragment.beginTransaction().replace(R.id.nav_host_fragment, Login()).commit()
        }

        logout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val alertDialog:AlertDialog.Builder = AlertDialog.Builder(views.context)
                alertDialog.setMessage("Are you sure you want to logout ")
                alertDialog.setNegativeButton("No"){ dialogInterface: DialogInterface, i: Int ->
                    //do nothing
                }
                alertDialog.setPositiveButton("Yes") { dialogInterface: DialogInterface, i: Int ->
                    val edit = mainMethods.shareEdit
                    edit.clear()
                    // commit() writes the cleared values synchronously, so they are gone before
                    // Login is shown.
                    edit.commit()
                    fragment.beginTransaction().replace(R.id.nav_host_fragment, Login()).commit()
                }


                alertDialog.create()
                alertDialog.show()
            }

        })
        return views
    }

   }
