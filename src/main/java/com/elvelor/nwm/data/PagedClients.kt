/*
 * One page of clients; the JSON data array becomes items.
 */
package com.elvelor.nwm.data

import com.google.gson.annotations.SerializedName

data class PagedClients(
    val page: Int,
    val limit: Int,
    val total: Int,
    @SerializedName("data")
    val items: List<Client>
)
