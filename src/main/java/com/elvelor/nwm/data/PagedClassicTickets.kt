/*
 * One page of classic ticket sales with totals, mapping JSON data onto items and total_amount onto
 * totalAmount.
 */
package com.elvelor.nwm.data

import com.google.gson.annotations.SerializedName

data class PagedClassicTickets(
    val page: Int,
    val limit: Int,
    val total: Int,
    @SerializedName("total_amount") val totalAmount: Double,
    val commission: Double,
    @SerializedName("data") val items: List<ClassicTicketSale>
)
