/*
 * Holds a user's wallet totals as doubles, with an optional site name.
 */
package com.elvelor.nwm.data

data class Wallet(
    val userId: Int,
    val balance: Double,
    val totalFunded: Double,
    val totalCommission: Double,
    val siteNom: String? = null,
)
