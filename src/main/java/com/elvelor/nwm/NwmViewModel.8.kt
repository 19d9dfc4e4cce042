package com.elvelor.nwm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.elvelor.nwm.data.NwmRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// This file shows part of the class NwmViewModel: the functions that reset a client device,
// load a receipt, load the history and load the wallet. Each one runs its work through run.
// Listed members used here, declared in other parts:
//   private fun run(block: suspend () -> Unit): Job
class NwmViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = NwmRepository(TokenStore(application))
    private val _state = MutableStateFlow(NwmState())
    val state: StateFlow<NwmState> = _state

    fun resetClientDevice(code: String) = run {
        val r = repo.resetClientDevice(code)
        // Clears any earlier error so it isn't shown beside this message.
        _state.value = _state.value.copy(error = null, message = r.message)
    }

    fun showReceipt(id: Int) = run {
        _state.value = _state.value.copy(receipt = repo.receipt(id))
    }

    /**
     * Defaults are read from the current state at call time, so loadHistory() keeps the active
     * search and date range but returns to page 1.
     */
    fun loadHistory(
        page: Int = 1,
        search: String = _state.value.historySearch,
        from: String = _state.value.historyFrom,
        to: String = _state.value.historyTo
    ) = run {
        val data = repo.recharges(page = page, search = search, from = from, to = to)
        // State is written only after every repository call returns, so a call that throws leaves
        // the previous list in place.
        _state.value = _state.value.copy(
            rechargeItems = data.items,
            dailySales = repo.dailySales(1),
            rechargePage = data.page,
            rechargeTotal = data.total,
            rechargeTotalAmount = data.totalAmount,
            historySearch = search,
            historyFrom = from,
            historyTo = to
        )
    }

    /**
     * Unlike loadHistory's defaults, this reloads the page currently shown.
     */
    fun refreshHistory() = loadHistory(
        page = _state.value.rechargePage,
        search = _state.value.historySearch,
        from = _state.value.historyFrom,
        to = _state.value.historyTo
    )

    /**
     * Defaults keep the current wallet pages and filters; before any wallet loads, they are page 1
     * and empty filters.
     */
    fun loadWallet(
        page: Int = _state.value.wallet?.page ?: 1,
        withdrawalPage: Int = _state.value.wallet?.withdrawalPage ?: 1,
        status: String = _state.value.wallet?.withdrawalStatus ?: "",
        from: String = _state.value.wallet?.withdrawalFrom ?: "",
        to: String = _state.value.wallet?.withdrawalTo ?: ""
    ) = run {
        _state.value = _state.value.copy(
            wallet = repo.wallet(
                page, withdrawalPage, status, from, to
            ),
            dailySales = repo.dailySales(1),
        )
    }
}
