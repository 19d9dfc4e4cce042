/*
 * Holds one receipt's data: client, site, tarifNom, dureeMinutes, montant and createdAt, plus
 * optional seller, command status, fedapayReference and Wi-Fi password.
 */
package com.elvelor.nwm.data

data class Receipt(
    val id: Int,
    val clientCode: String,
    val clientNom: String,
    val telephone: String,
    val siteNom: String?,
    val tarifNom: String,
    val dureeMinutes: Int,
    val montant: Double,
    val createdAt: String,
    val vendeurNom: String? = null,
    val executionMode: String,
    val commandStatus: String? = null,
    val fedapayReference: String? = null,
    val wifiPassword: String? = null
)
