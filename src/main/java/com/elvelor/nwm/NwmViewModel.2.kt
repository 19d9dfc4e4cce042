package com.elvelor.nwm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.elvelor.nwm.data.NwmRepository
import com.elvelor.nwm.data.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow

class NwmViewModel(application: Application) : AndroidViewModel(application) {
    private val session = SessionStore(application)
    private val repo = NwmRepository(application, session)
    private val _state = MutableStateFlow(NwmState())
    private var lastAutomaticSyncAt = 0L
    private var ticketInFlight = false
    private var ticketRequestKey: String? = null
    private var ticketTarifId: Int? = null

    // After loading the history, a pending ticket request saved in SharedPreferences
    // for the current organization and user is looked up and, if found, fetched again.
    fun loadClassicTickets(
        page: Int = 1,
        search: String = _state.value.ticketHistorySearch,
        from: String = _state.value.ticketHistoryFrom,
        to: String = _state.value.ticketHistoryTo,
        status: String = _state.value.ticketHistoryState,
    ) = run {
        val history = repo.classicTicketHistory(page, search, from, to, status)
        _state.value = _state.value.copy(
            ticketHistory = history.items,
            ticketHistoryPage = history.page,
            ticketHistoryTotal = history.total,
            ticketHistoryTotalAmount = history.totalAmount,
            ticketHistorySearch = search,
            ticketHistoryFrom = from,
            ticketHistoryTo = to,
            ticketHistoryState = status,
        )
        // A failed daily sales call leaves the previous figures and does not undo the history
        // update.
        val sales = runCatching { repo.dailySales(1) }.getOrNull()
        if (sales != null) _state.value = _state.value.copy(dailySales = sales)
        // Resuming is skipped while a ticket is already shown or a request is running, so one
        // request is not fetched twice.
        if (_state.value.classicTicket != null || ticketInFlight) return@run

        val pending = getApplication<Application>()
            .getSharedPreferences("nwm_hybrid_pending", Context.MODE_PRIVATE)
        val owner = "${session.organizationSlug}:${_state.value.user?.id}"
        // The saved key is reused only when its stored owner matches the current organization and
        // user id; a key saved for another account is ignored.
        val key = pending.getString("key", null)?.takeIf { pending.getString("owner", null) == owner } ?: return@run
        val ticketStatus = runCatching { repo.classicTicketStatus(key) }.getOrNull()
        val tarifId = ticketStatus?.tarifId ?: return@run
        // A status with a tarif id but not found still ends here, and the ticket is not fetched.
        if (!ticketStatus.found) return@run

        // Key and tarif are kept even if the fetch below fails.
        ticketRequestKey = key
        ticketTarifId = tarifId
        val ticket = runCatching { repo.classicTicket(tarifId, key) }.getOrNull()
        if (ticket != null) _state.value = _state.value.copy(classicTicket = ticket)
    }

    fun onAppForeground() {
        if (session.token == null) return
        // Automatic refresh runs at most once per 60 seconds; the initial zero lets the first call
        // through.
        if (System.currentTimeMillis() - lastAutomaticSyncAt < 60_000) return
        refreshSession()
    }

    fun loadHybridAdmin(page: Int = 1, search: String = _state.value.hybridAdminSearch) = run {
        val result = repo.hybridAccounts(page, search)
        _state.value = _state.value.copy(
            hybridAdminAccounts = result.items,
            hybridAdminPage = result.page,
            hybridAdminTotal = result.total,
            hybridAdminSearch = search,
        )
    }


    fun setHybridEnabled(userId: Int, enabled: Boolean) = run {
        _state.value = _state.value.copy(hybridActionUserId = userId)
        try {
            val result = repo.setHybridEnabled(userId, enabled)
            _state.value = _state.value.copy(message = result.message)
            val loaded = repo.hybridAccounts(page = _state.value.hybridAdminPage, search = _state.value.hybridAdminSearch)
            _state.value = _state.value.copy(
                hybridAdminAccounts = loaded.items,
                hybridAdminPage = loaded.page,
                hybridAdminTotal = loaded.total,
            )
        } finally {
            // Cleared in finally so the row does not stay busy after a failed call.
            _state.value = _state.value.copy(hybridActionUserId = null)
        }
    }

}
