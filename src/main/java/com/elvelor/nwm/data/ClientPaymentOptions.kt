/*
 * Groups a Client with its coffre options and tarifs, both empty by default.
 */
package com.elvelor.nwm.data

data class ClientPaymentOptions(
    val client: Client,
    val coffres: List<CoffreOption> = emptyList(),
    val tarifs: List<Tarif> = emptyList()
)
