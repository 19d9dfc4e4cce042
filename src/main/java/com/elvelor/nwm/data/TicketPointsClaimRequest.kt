/*
 * Request body that carries a ticket's username and password for a points claim.
 */
package com.elvelor.nwm.data

data class TicketPointsClaimRequest(
    val ticketUsername: String,
    val ticketPassword: String,
)
