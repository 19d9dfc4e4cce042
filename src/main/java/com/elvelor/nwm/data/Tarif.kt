/*
 * A tariff with its amount, duration in minutes and commission rate, which defaults to zero.
 */
package com.elvelor.nwm.data

data class Tarif(
    val id: Int,
    val nom: String,
    val profil: String,
    val montant: Double,
    val dureeMinutes: Int,
    val commissionRate: Double = 0.0,
    val siteNom: String? = null
)
