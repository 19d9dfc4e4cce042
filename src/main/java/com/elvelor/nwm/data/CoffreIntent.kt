/*
 * Immutable intent for one coffre and tarif, carrying expected, received and remaining amounts,
 * status and expiry; failureMessage and rechargeId default to null, expiresIn to 0.
 */
package com.elvelor.nwm.data

data class CoffreIntent(
    val publicToken: String,
    val clientCode: String,
    val clientPhoneMasked: String,
    val amountExpected: Int,
    val amountReceived: Int,
    val remainingAmount: Int,
    val status: String,
    val failureMessage: String? = null,
    val expiresAt: String,
    val expiresIn: Int = 0,
    val coffreId: Int,
    val coffreNom: String,
    val tarifId: Int,
    val tarifNom: String,
    val dureeMinutes: Int,
    val siteNom: String,
    val rechargeId: Int? = null,
)
