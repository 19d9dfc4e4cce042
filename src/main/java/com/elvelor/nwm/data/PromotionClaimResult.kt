/*
 * Result of claiming a promotion: granted minutes, remaining seconds, an automatic-reconnection
 * flag and optionally a ClientDashboard.
 */
package com.elvelor.nwm.data

data class PromotionClaimResult(
    val campaign: String,
    val minutes: Int,
    val remainingSeconds: Long = 0,
    val reconnexionAutomatique: Boolean = false,
    val dashboard: ClientDashboard? = null
)
