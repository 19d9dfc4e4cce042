/*
 * Immutable record of one recharge: timestamp string, amount and tariff label.
 */
package com.elvelor.nwm.data

data class ClientRecharge(
    val createdAt: String,
    val montant: Double,
    val tarif: String,
)
