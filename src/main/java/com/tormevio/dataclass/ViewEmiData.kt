/*
 * Holds nine read-only string fields for one entry. Flags such as is_paid are strings too, not
 * booleans.
 */
package com.tormevio.dataclass

data class ViewEmiData(
    val oae_id: String,
    val oae_due_date: String,
    val oae_amount: String,
    val oae_penalty: String,
    val oae_emi_fee_txn: String,
    val is_paid: String,
    val is_self_audit: String,
    val total_amount: String,
    val previous_payment: String,

)
