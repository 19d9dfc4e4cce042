/*
 * Requests an online payment for the tarif identified by tarifId.
 */
package com.elvelor.nwm.data

data class ClientOnlinePaymentRequest(
    val tarifId: Int
)
