/*
 * Admin account read from JSON with its role, optional name and site, and the hybrid_enabled flag.
 */
package com.elvelor.nwm.data

import com.google.gson.annotations.SerializedName

data class HybridAdminAccount(
    val id: Int,
    val nom: String?,
    val username: String,
    val role: String,
    @SerializedName("site_id") val siteId: Int?,
    @SerializedName("site_nom") val siteNom: String?,
    @SerializedName("hybrid_enabled") val hybridEnabled: Boolean,
)
