package com.elvelor.nwm.data

/** Une ligne de transaction du portefeuille. */
data class WalletTransaction(
    val id: Long,
    val type: String,
    val amount: Double,
    val commissionAmount: Double,
    val balanceAfter: Double,
    val clientCode: String? = null,
    val tarif: String? = null,
    val createdAt: String,
)
