/*
 * Holds four read-only string values, so numeric use needs parsing first.
 */
package com.tormevio.dataclass

data class TotalRegistrationResponse(
    val totalReg: String,
    val approveReg: String,
    val totalOmd: String,
    val approveOmd: String,
)
