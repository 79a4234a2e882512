/*
 * Pairs an integer error code and message with a list of GetOmdRegDetail entries.
 */
package com.tormevio.dataclass

import java.util.ArrayList

data class GetOmdRegDetailResponse(
    val error: Int,
    val message: String,
    val data: ArrayList<GetOmdRegDetail>
)
