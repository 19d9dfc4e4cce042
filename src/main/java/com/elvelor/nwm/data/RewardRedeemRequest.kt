/*
 * Wraps one Int rewardId, so two instances with equal ids compare equal.
 */
package com.elvelor.nwm.data

data class RewardRedeemRequest(val rewardId: Int)
