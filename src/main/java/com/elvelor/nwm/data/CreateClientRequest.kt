/*
 * Request body for creating a client, where the site_id field is optional and defaults to null.
 */
package com.elvelor.nwm.data

import com.google.gson.annotations.SerializedName

data class CreateClientRequest(
    val nom: String,
    val telephone: String,
    @SerializedName("site_id") val siteId: Int? = null,
)
