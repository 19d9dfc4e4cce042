/*
 * Carries clientCode, tarifId and idempotencyKey together as one immutable value.
 */
package com.elvelor.nwm.data

data class RechargeRequest(
    val clientCode: String,
    val tarifId: Int,
    val idempotencyKey: String
)
