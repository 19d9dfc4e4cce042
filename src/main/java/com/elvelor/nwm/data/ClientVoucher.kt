/*
 * Immutable voucher record tying a token's amount, tariff and duration to one target client.
 */
package com.elvelor.nwm.data

data class ClientVoucher(
    val token: String,
    val status: String,
    val amount: Double,
    val tariffName: String,
    val durationMinutes: Int,
    val siteName: String,
    val coffreName: String,
    val targetClientId: Int,
    val targetClientCode: String,
)
