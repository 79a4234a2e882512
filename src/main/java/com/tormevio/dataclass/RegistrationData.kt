/*
 * Holds eleven read-only string fields for one record. As a data class, it compares by value and
 * supports copy.
 */
package com.tormevio.dataclass

data class RegistrationData(
    val r_id: String,
    val r_number: String,
    val r_email: String,
    val r_mobile: String,
    val r_name: String,
    val r_address: String,
    val r_pincode: String,
    val r_zone: String,
    val r_ward: String,
    val r_scrutiny_approve: String,
    val r_competent_approve: String
)
