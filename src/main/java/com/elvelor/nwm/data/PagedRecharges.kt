/*
 * One page of recharge history; Gson maps JSON "data" to items and "total_amount" to totalAmount.
 */
package com.elvelor.nwm.data

import com.google.gson.annotations.SerializedName

data class PagedRecharges(
    val page: Int,
    val limit: Int,
    val total: Int,
    @SerializedName("total_amount") val totalAmount: Double = 0.0,
    @SerializedName("data") val items: List<RechargeHistory>
)
