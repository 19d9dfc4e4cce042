/*
 * Holds a withdrawal's id, amount and status, together with an available amount.
 */
package com.elvelor.nwm.data

data class WithdrawalResult(
    val id: Long,
    val amount: Double,
    val status: String,
    val available: Double,
)
