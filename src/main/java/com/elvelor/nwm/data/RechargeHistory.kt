/*
 * Immutable record of one recharge; profil and vendeurNom may be null, and commissionAmount
 * defaults to 0.0.
 */
package com.elvelor.nwm.data

data class RechargeHistory(
    val id: Int,
    val montant: Double,
    val createdAt: String,
    val clientCode: String,
    val nom: String,
    val tarif: String,
    val profil: String? = null,
    val vendeurNom: String? = null,
    val commissionAmount: Double = 0.0
)
