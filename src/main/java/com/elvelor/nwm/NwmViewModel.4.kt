package com.elvelor.nwm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.elvelor.nwm.data.NwmRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// This file is an excerpt of the NwmViewModel class. It holds the ticket-sale reset,
// the client data loading, and the reward, promotion, ticket-points and voucher actions
// that update the NWM state. The members listed below are declared in other parts of the class:
//   private fun run(block: suspend () -> Unit): Job
class NwmViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = NwmRepository(application)

    private val _state = MutableStateFlow(NwmState())
    private val state: StateFlow<NwmState> = _state

    private var ticketInFlight: Boolean = false
    private var ticketRequestKey: String? = null
    private var ticketTarifId: Int? = null

    fun newClassicSale() {
        // While a ticket request is running, a reset is ignored silently.
        if (ticketInFlight) return
        val current = _state.value.classicTicket
        // Only a finished, non-pending ticket may be reset; with no ticket or a pending one, an
        // error is shown and the current sale is kept.
        if (current == null || current.state == "PENDING") {
            _state.value = _state.value.copy(error = "Reprenez d’abord la vente en cours avec le même tarif ; vérifiez l’historique.")
            return
        }
        // commit() writes synchronously, so the stored pending sale is gone before the keys are
        // dropped and a later sale cannot resume it.
        getApplication<Application>().getSharedPreferences("nwm_hybrid_pending", Context.MODE_PRIVATE).edit().clear().commit()
        ticketRequestKey = null
        ticketTarifId = null
        _state.value = _state.value.copy(classicTicket = null)
    }

    private suspend fun loadClientData() {
        val dashboard = repo.clientDashboard()
        val coffre = repo.clientCoffreOptions()
        // A failing status call leaves clientBalance null; failures of the dashboard or coffre
        // calls propagate and leave the state unchanged.
        val balance = runCatching { repo.clientStatus() }.getOrNull()
        _state.value = _state.value.copy(clientDashboard = dashboard, clientCoffreOptions = coffre, clientBalance = balance)
    }

    fun redeemClientReward(rewardId: Int) = run {
        val res = repo.redeemClientReward(rewardId)
        // If the response carries no dashboard, it is fetched again so the displayed dashboard
        // matches the redemption.
        val dashboard = res.dashboard ?: repo.clientDashboard()
        val balance = runCatching { repo.clientStatus() }.getOrNull()
        _state.value = _state.value.copy(clientDashboard = dashboard, clientBalance = balance, clientSuccess = "${res.reward} activée avec succès")
    }

    fun claimClientPromotion() = run {
        val res = repo.claimClientPromotion()
        val dashboard = res.dashboard ?: repo.clientDashboard()
        val balance = runCatching { repo.clientStatus() }.getOrNull()
        _state.value = _state.value.copy(clientDashboard = dashboard, clientBalance = balance, clientSuccess = "${res.minutes} minutes offertes ajoutées à votre compte")
    }

    fun claimTicketPoints(username: String, password: String) = run {
        // Credentials are trimmed before sending; unlike the other actions, the balance is not
        // refreshed here.
        val res = repo.claimTicketPoints(username.trim(), password.trim())
        val dashboard = res.dashboard ?: repo.clientDashboard()
        _state.value = _state.value.copy(
            clientDashboard = dashboard,
            clientSuccess = if (res.alreadyClaimed) "Les points de ce ticket sont déjà sur votre compte" else "${res.points} point(s) ajoutés à votre compte",
        )
    }

    fun inspectClientVoucher(token: String) = run {
        val current = _state.value
        val v = repo.clientVoucher(token)
        _state.value = current.copy(clientVoucher = v)
    }

}
