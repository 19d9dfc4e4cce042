/*
 * Describes a user's identity, role and permission list; Gson reads siteId and hybridSalesEnabled
 * from their snake_case JSON keys.
 */
package com.elvelor.nwm.data

import com.google.gson.annotations.SerializedName

data class User(
    val id: Int,
    val nom: String? = null,
    val username: String,
    val role: String,
    @SerializedName("site_id") val siteId: Int? = null,
    val permissions: List<String>? = emptyList(),
    @SerializedName("hybrid_sales_enabled") val hybridSalesEnabled: Boolean = false,
) {
    fun can(permission: String): Boolean {
        // Comparing with true turns a null permission list into false.
        return permissions?.contains(permission) == true
    }
}
