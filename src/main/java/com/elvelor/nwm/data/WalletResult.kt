/*
 * Bundles a wallet with its commission summary, one page of withdrawals and one page of
 * transactions.
 */
package com.elvelor.nwm.data

data class WalletResult(
    val wallet: Wallet,
    val commission: CommissionSummary = CommissionSummary(),
    val withdrawals: List<CommissionWithdrawal> = emptyList(),
    val withdrawalPage: Int = 1,
    val withdrawalLimit: Int = 5,
    val withdrawalTotal: Int = 0,
    val withdrawalStatus: String = "",
    val withdrawalFrom: String = "",
    val withdrawalTo: String = "",
    val transactions: List<WalletTransaction>,
    val page: Int = 1,
    val limit: Int = 5,
    val total: Int = 0,
)
