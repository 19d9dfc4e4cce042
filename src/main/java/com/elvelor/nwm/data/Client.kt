/*
 * Holds one client record; only id, clientCode, nom, telephone and etat are required, others
 * default to null or 0.0.
 */
package com.elvelor.nwm.data

data class Client(
    val id: Int,
    val clientCode: String,
    val nom: String,
    val telephone: String,
    val etat: String,
    val siteNom: String? = null,
    val siteId: Int? = null,
    val hotspotPassword: String? = null,
    val createdAt: String? = null,
    val pointsBalance: Double = 0.0,
    val identityId: Long? = null
)
