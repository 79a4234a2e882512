/*
 * Carries only an integer error code and a message, both read-only.
 */
package com.tormevio.dataclass

data class ResponseClass(

    val error: Int,
    val message: String
)
