/*
 * One day's sales summary read from JSON: the overall total, count and commission, plus recharge,
 * ticket and pending-ticket figures, with snake_case JSON keys mapped to these fields.
 */
package com.elvelor.nwm.data

import com.google.gson.annotations.SerializedName

data class DailySale(
    val date: String,
    val total: Double,
    val count: Int,
    val commission: Double = 0.0,
    // Breakdown by recharges and tickets.
    @SerializedName("recharge_count") val rechargeCount: Int = 0,
    @SerializedName("recharge_total") val rechargeTotal: Double = 0.0,
    @SerializedName("ticket_count") val ticketCount: Int = 0,
    @SerializedName("ticket_total") val ticketTotal: Double = 0.0,
    @SerializedName("pending_ticket_count") val pendingTicketCount: Int = 0,
)
