/*
 * Carries the outcome of a ticket points claim; only the points must be supplied.
 */
package com.elvelor.nwm.data

data class TicketPointsClaimResult(
    val points: Double,
    val alreadyClaimed: Boolean = false,
    val dashboard: ClientDashboard? = null,
)
