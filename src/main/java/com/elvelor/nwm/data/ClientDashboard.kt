/*
 * Bundles a Client with an optional promotion gift and recharge, reward, transaction and account
 * lists, each empty by default.
 */
package com.elvelor.nwm.data

data class ClientDashboard(
    val client: Client,
    val promotionGift: PromotionGift? = null,
    val recharges: List<ClientRecharge> = emptyList(),
    val rewards: List<ClientReward> = emptyList(),
    val transactions: List<ClientPointTransaction> = emptyList(),
    val accounts: List<Client> = emptyList()
)
