package com.elvelor.nwm.data

import com.google.gson.annotations.SerializedName

// ── Tickets Hybrides ────────────────────────────────────────────────────────

data class PagedHybridAccounts(
    val page     : Int,
    val limit    : Int,
    val total    : Int,
    @SerializedName("data") val items: List<HybridAdminAccount>
)
