/*
 * Carries one sale record: id, amount, tarif, state, timing, commission and optional credentials
 * or message.
 */
package com.elvelor.nwm.data

import com.google.gson.annotations.SerializedName

/**
 * When built from Kotlin, only saleId, montant, tarif and state must be given, and the other
 * fields default to zero, an empty string or null.
 */
data class ClassicTicketSale(
    @SerializedName("sale_id") val saleId: Long,
    val montant: Double,
    val tarif: String,
    val state: String,
    @SerializedName("duration_minutes") val durationMinutes: Int = 0,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("commission_amount") val commissionAmount: Double = 0.0,
    @SerializedName("tarif_id") val tarifId: Int = 0,
    @SerializedName("request_key") val requestKey: String? = null,
    @SerializedName("cleanup_reason") val cleanupReason: String? = null,
    val username: String? = null,
    val password: String? = null,
    val message: String? = null
)
