package com.elvelor.nwm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elvelor.nwm.data.NwmRepository
import com.elvelor.nwm.data.SessionStore
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class NwmViewModel(
    application: Application,
    private val session: SessionStore,
    private val repo: NwmRepository
) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(NwmState())
    private var ticketInFlight = false
    private var ticketRequestKey: String? = null
    private var ticketTarifId: Int? = null

    fun sellClassicTicket(tarifId: Int, existingKey: String? = null) {
        // Blocks a second sale while one is running. Only the finally block clears it, including
        // on failure.
        if (ticketInFlight) return
        val prefs = getApplication<Application>()
            .getSharedPreferences("nwm_hybrid_pending", Context.MODE_PRIVATE)
        // Ties the stored pending key to the organization and user, so another account never
        // reuses it.
        val owner = "${session.organizationSlug}:${_state.value.user?.id}"
        if (prefs.getString("owner", null) == owner) {
            ticketRequestKey = prefs.getString("key", null)
            // getInt returns 0 when nothing is stored, so any value of 0 or below counts as no
            // pending tarif.
            ticketTarifId = prefs.getInt("tarif", 0).takeIf { it > 0 }
        } else {
            ticketRequestKey = null
            ticketTarifId = null
        }
        existingKey?.let {
            ticketRequestKey = it
            ticketTarifId = tarifId
        }
        // A pending key belongs to one tarif. Selling another tarif must wait until that key is
        // resolved.
        if (ticketRequestKey != null && ticketTarifId != tarifId) {
            _state.value = _state.value.copy(
                error = "Une vente est déjà en cours. Reprenez le même tarif ou consultez l’historique.",
            )
            return
        }
        // A new UUID is made only when no key is pending. Retries resend the same key.
        val key = ticketRequestKey ?: UUID.randomUUID().toString().also {
            ticketRequestKey = it
            ticketTarifId = tarifId
        }
        // commit() writes synchronously, so the key is saved before the request starts.
        prefs.edit()
            .putString("owner", owner)
            .putString("key", key)
            .putInt("tarif", tarifId)
            .commit()
        ticketInFlight = true
        viewModelScope.launch {
            try {
                _state.value = _state.value.copy(isBusy = true, error = null)
                try {
                    val sale = repo.classicTicket(tarifId, key)
                    _state.value = _state.value.copy(lastTicketSale = sale)
                    // Refresh failures are ignored. The sale result is already stored.
                    runCatching {
                        repo.classicTicketHistory(
                            1,
                            _state.value.ticketHistorySearch,
                            _state.value.ticketHistoryFrom,
                            _state.value.ticketHistoryTo,
                            _state.value.ticketHistoryState,
                        )
                    }.getOrNull()?.let { page ->
                        _state.value = _state.value.copy(
                            ticketHistory = page.items,
                            ticketHistoryPage = 1,
                            ticketHistoryTotal = page.total,
                            ticketHistoryTotalAmount = page.totalAmount,
                        )
                    }
                    // On rafraîchit la caisse et, pour un revendeur, le portefeuille après une vente.
                    runCatching { repo.dailySales(1) }.getOrNull()?.let {
                        _state.value = _state.value.copy(dailySales = it)
                    }
                    if (_state.value.user?.role == "REVENDEUR") {
                        runCatching { repo.wallet() }.getOrNull()?.let {
                            _state.value = _state.value.copy(wallet = it)
                        }
                    }
                } catch (requestError: Throwable) {
                    val status = runCatching { repo.classicTicketStatus(key) }.getOrNull()
                    // The pending key is dropped only when the server reports it neither found nor
                    // in progress. An unknown status keeps it for retry.
                    if (status != null && !status.found && !status.inProgress) {
                        prefs.edit().clear().commit()
                        ticketRequestKey = null
                        ticketTarifId = null
                        _state.value = _state.value.copy(
                            error = "${requestError.message ?: "Vente refusée"} — aucune vente enregistrée pour cette référence.",
                        )
                    } else {
                        _state.value = _state.value.copy(
                            error = requestError.message ?: "Reprenez la même référence ou vérifiez l’historique.",
                        )
                    }
                }
            } finally {
                ticketInFlight = false
                _state.value = _state.value.copy(isBusy = false)
            }
        }
    }
}
