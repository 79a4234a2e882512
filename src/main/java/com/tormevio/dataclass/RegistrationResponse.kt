/*
 * Pairs a mutable error code and message with an ArrayList of RegistrationData records.
 */
package com.tormevio.dataclass

data class RegistrationResponse(
    var error: Int,
    var message: String,
    val registration: ArrayList<RegistrationData>
)
