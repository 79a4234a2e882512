package com.tormevio

import android.Manifest
import android.content.Context
import android.widget.Toast

class Common {

    class Commons {
        companion object {

            fun toast(context: Context, text: String) {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
            }

            /**
             * The runtime permissions the app asks for: location for punching and auditing, the
             * camera and storage for the audit photo.
             */
            fun permissionList(): Array<String> {
                return arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
        }
    }
}
