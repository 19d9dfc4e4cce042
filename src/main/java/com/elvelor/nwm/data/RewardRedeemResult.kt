/*
 * Only reward is required; remainingSeconds defaults to 0 and dashboard to null.
 */
package com.elvelor.nwm.data

data class RewardRedeemResult(
    val reward: String,
    val remainingSeconds: Long = 0,
    val dashboard: ClientDashboard? = null
)
