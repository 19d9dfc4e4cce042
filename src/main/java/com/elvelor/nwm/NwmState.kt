/*
 * Holds one immutable snapshot of the app's state in a single value: the classic ticket being sold
 * and its history, the hybrid admin account list, client and site data, tariffs, the wallet,
 * recharges and daily sales, plus busy flags and messages. Since it is a data class, a changed
 * state is a new instance made with copy(), and two states compare equal field by field. Each
 * paged list keeps its own page number, total count and filter strings, so changing one list's
 * filters leaves the others alone.
 */
package com.elvelor.nwm

import com.elvelor.nwm.data.AppVersion
import com.elvelor.nwm.data.ClassicTicketSale
import com.elvelor.nwm.data.Client
import com.elvelor.nwm.data.ClientDashboard
import com.elvelor.nwm.data.ClientPaymentOptions
import com.elvelor.nwm.data.ClientTimeBalance
import com.elvelor.nwm.data.ClientVoucher
import com.elvelor.nwm.data.CoffreIntent
import com.elvelor.nwm.data.DailySale
import com.elvelor.nwm.data.HybridAdminAccount
import com.elvelor.nwm.data.Receipt
import com.elvelor.nwm.data.RechargeHistory
import com.elvelor.nwm.data.SupportThread
import com.elvelor.nwm.data.Tarif
import com.elvelor.nwm.data.User
import com.elvelor.nwm.data.WalletResult

/**
 * Calling the constructor with no arguments gives the starting state. Page numbers start at 1, and
 * totals and amounts are zero. Filter and search strings are empty, and lists are empty. Every
 * nullable field is null, and every boolean flag is false.
 */
data class NwmState(
    val classicTicket: ClassicTicketSale? = null,
    val classicHistory: List<ClassicTicketSale> = emptyList(),
    val ticketHistoryPage: Int = 1,
    val ticketHistoryTotal: Int = 0,
    val ticketHistoryAmount: Double = 0.0,
    val ticketHistorySearch: String = "",
    val ticketHistoryFrom: String = "",
    val ticketHistoryTo: String = "",
    val ticketHistoryState: String = "",
    val hybridAdminAccounts: List<HybridAdminAccount> = emptyList(),
    val hybridAdminPage: Int = 1,
    val hybridAdminTotal: Int = 0,
    val hybridAdminSearch: String = "",
    val hybridAdminUpdating: Int? = null,
    val sellingTicket: Boolean = false,
    val loading: Boolean = false,
    val recharging: Boolean = false,
    val user: User? = null,
    val client: Client? = null,
    val clientDashboard: ClientDashboard? = null,
    val clientPaymentOptions: ClientPaymentOptions? = null,
    val clientTimeBalance: ClientTimeBalance? = null,
    val clientVoucher: ClientVoucher? = null,
    val coffreIntent: CoffreIntent? = null,
    val clients: List<Client> = emptyList(),
    val siteClientTotal: Int = 0,
    val clientResultTotal: Int = 0,
    val tariffs: List<Tarif> = emptyList(),
    val wallet: WalletResult? = null,
    val recharges: List<RechargeHistory> = emptyList(),
    val dailySales: List<DailySale> = emptyList(),
    val rechargePage: Int = 1,
    val rechargeTotal: Int = 0,
    val historyFilteredAmount: Double = 0.0,
    val clientSearch: String = "",
    val historySearch: String = "",
    val historyFrom: String = "",
    val historyTo: String = "",
    val clientDetail: Client? = null,
    val error: String? = null,
    val notice: String? = null,
    val paymentUrl: String? = null,
    val receipt: Receipt? = null,
    val appUpdate: AppVersion? = null,
    val supportThread: SupportThread? = null,
    val organizationSlug: String = "",
)
