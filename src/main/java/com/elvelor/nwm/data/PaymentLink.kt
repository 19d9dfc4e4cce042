/*
 * Pairs a uuid with a url, together describing one payment link.
 */
package com.elvelor.nwm.data

data class PaymentLink(
    val uuid: String,
    val url: String
)
