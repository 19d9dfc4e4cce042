/*
 * Request body that turns hybrid mode on or off for the given user_id.
 */
package com.elvelor.nwm.data

import com.google.gson.annotations.SerializedName

data class HybridToggleRequest(
    @SerializedName("user_id") val userId: Int,
    val enabled: Boolean,
)
