package com.elvelor.nwm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elvelor.nwm.data.NwmRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class NwmViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = NwmRepository(application)
    private val _state = MutableStateFlow(NwmState())
    val state: StateFlow<NwmState> = _state

    private var rechargeInFlight = false

    fun recharge(client: String, tarif: Int) {
        // A call made while a recharge is still running returns at once. The flag is cleared only
        // in the finally block, so it is reset on both success and failure.
        if (rechargeInFlight) return
        rechargeInFlight = true
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, busy = true, error = null, notice = null)
            try {
                val requestId = UUID.randomUUID().toString()
                val r = repo.recharge(client, tarif, requestId)
                val rcg = repo.recharges(); val cl = repo.clientsPage(_state.value.clientSearch)
                val cur = _state.value; val rc = repo.receipt(r.rechargeId); val clients = cl.items; val total = cl.total
                val history = rcg.items; val trend = repo.dailySales(1)
                val monthsCount = rcg.total; val sales = rcg.totalAmount
                val notice = if (r.enAttente) "Recharge enregistrée une seule fois. Synchronisation avec le MikroTik en attente : ne relancez pas l’opération." else r.message.ifBlank { "Recharge appliquée avec succès." }
                // The page is reset to 1 because the history has just been reloaded.
                _state.value = cur.copy(clients = clients, clientTotal = total, recharges = history, trend = trend, rechargesPage = 1, totalRecharges = monthsCount, totalAmount = sales, notice = notice, receipt = rc)
                // Only a REVENDEUR user gets the wallet reloaded after a recharge.
                if (_state.value.user?.role == "REVENDEUR") { val cur2 = _state.value; val walletR = repo.wallet(); _state.value = cur2.copy(wallet = walletR) }
            } catch (e: Throwable) { _state.value = _state.value.copy(error = e.message ?: "Erreur réseau") } finally { rechargeInFlight = false; _state.value = _state.value.copy(loading = false, busy = false) }
        }
    }

    fun fundWallet(amount: Double) = run {
        val curConfirm = _state.value; val pay = repo.fund(amount); _state.value = curConfirm.copy(paymentUrl = pay.url)
    }

}
