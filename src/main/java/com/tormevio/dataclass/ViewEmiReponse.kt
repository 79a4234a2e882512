/*
 * Holds the error code, message and EMI record list of a response.
 */
package com.tormevio.dataclass

data class ViewEmiReponse(
    val error: Int,
    val message: String,
    val emi_record: ArrayList<ViewEmiData>
)
