/*
 * Holds four string fields that pair approved and total figures for registrations and OMDs.
 */
package com.tormevio.dataclass

data class GetOmdRegDetail(
    val approve_registration: String,
    val total_registration: String,
    val approve_omd: String,
    val total_omd: String
)
