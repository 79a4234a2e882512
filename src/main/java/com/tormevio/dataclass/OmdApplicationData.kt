/*
 * Holds one OMD application entirely as strings: latitude and longitude need parsing before
 * numeric use, and there are five separate status fields.
 */
package com.tormevio.dataclass

data class OmdApplicationData(
    val omd_id: String,
    val omd_unique: String,
    val omd_latitude: String,
    val omd_longitude: String,
    val omd_app_address: String,
    val omd_scrutiny_status: String,
    val omd_ae_status: String,
    val omd_zonal_status: String,
    val omd_competent_status: String,
    val omd_ae_post_status: String
)
