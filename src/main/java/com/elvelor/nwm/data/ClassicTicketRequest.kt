/*
 * Pairs a tarif id with an idempotency key under Gson's snake_case field names.
 */
package com.elvelor.nwm.data

import com.google.gson.annotations.SerializedName

data class ClassicTicketRequest(
    @SerializedName("tarif_id") val tarifId: Int,
    @SerializedName("idempotency_key") val idempotencyKey: String
)
