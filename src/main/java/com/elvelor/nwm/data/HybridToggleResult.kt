/*
 * Holds a hybrid toggle reply, mapping JSON user_id onto userId.
 */
package com.elvelor.nwm.data

import com.google.gson.annotations.SerializedName

data class HybridToggleResult(
    @SerializedName("user_id") val userId: Int,
    val enabled: Boolean,
    val message: String
)
