/*
 * Reports whether a ticket was found or in progress, with optional sale id, tarif and state.
 */
package com.elvelor.nwm.data

import com.google.gson.annotations.SerializedName

data class ClassicTicketStatus(
    val found: Boolean,
    @SerializedName("in_progress") val inProgress: Boolean,
    @SerializedName("sale_id") val saleId: Long? = null,
    @SerializedName("tarif_id") val tarifId: Int? = null,
    val state: String? = null
)
