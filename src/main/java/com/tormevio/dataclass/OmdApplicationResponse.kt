/*
 * Pairs an integer error code and message with a list of OmdApplicationData records.
 */
package com.tormevio.dataclass

import java.util.ArrayList

data class OmdApplicationResponse(
    val error: Int,
    val message: String,
    val omd_application: ArrayList<OmdApplicationData>
)
