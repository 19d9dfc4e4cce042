/*
 * Generic wrapper pairing a success flag with an optional payload and message.
 */
package com.elvelor.nwm.data

data class ApiEnvelope<T>(
    val success: Boolean,
    val data: T? = null,
    val message: String? = null
)
