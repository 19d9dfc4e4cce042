/*
 * Holds the amount, phone number and operator that make up one withdrawal request.
 */
package com.elvelor.nwm.data

data class WithdrawalRequest(
    val amount: Double,
    val phone: String,
    val operator: String,
)
