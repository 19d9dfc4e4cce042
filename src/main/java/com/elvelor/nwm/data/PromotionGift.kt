/*
 * One promotional gift of minutes with campaign details, status text, an expiry string and a
 * claimable flag.
 */
package com.elvelor.nwm.data

data class PromotionGift(
    val id: Long,
    val campaignName: String,
    val campaignDescription: String? = null,
    val minutes: Int,
    val status: String,
    val expiresAt: String,
    val claimable: Boolean = false
)
