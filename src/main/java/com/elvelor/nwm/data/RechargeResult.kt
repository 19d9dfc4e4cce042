/*
 * Immutable outcome of a recharge: commissionRevendeur defaults to 0.0, soldeRevendeur may be
 * null, and enAttente defaults to false.
 */
package com.elvelor.nwm.data

data class RechargeResult(
    val rechargeId: Int,
    val clientCode: String,
    val montant: Double,
    val tempsAjouteSecondes: Long,
    val commissionRevendeur: Double = 0.0,
    val soldeRevendeur: Double? = null,
    val message: String,
    val enAttente: Boolean = false
)
