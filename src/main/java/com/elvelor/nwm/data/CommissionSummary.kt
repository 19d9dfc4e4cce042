/*
 * Four commission amounts as Double, each defaulting to 0.0 when omitted.
 */
package com.elvelor.nwm.data

data class CommissionSummary(
    val total: Double = 0.0,
    val paid: Double = 0.0,
    val pending: Double = 0.0,
    val available: Double = 0.0,
)
