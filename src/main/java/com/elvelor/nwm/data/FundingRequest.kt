/*
 * Request body that carries a single funding amount.
 */
package com.elvelor.nwm.data

data class FundingRequest(
    val amount: Double,
)
