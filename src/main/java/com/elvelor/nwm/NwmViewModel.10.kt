package com.elvelor.nwm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elvelor.nwm.data.NwmRepository
import com.elvelor.nwm.data.SessionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class NwmViewModel(app: Application) : AndroidViewModel(app) {
    private val session = SessionStore(app)
    private val repo = NwmRepository(app)

    private val _state = MutableStateFlow(NwmState(orgSlug = session.organizationSlug))
    val state: StateFlow<NwmState> = _state
    private var coffrePollingJob: Job? = null
    private var sessionRefreshJob: Job? = null

    /**
     * This runs on the caller's thread. The wallet is re-read after the withdrawal so the state
     * reflects it.
     */
    fun withdrawCommission(amount: Double, phone: String, operator: String) = run {
        repo.withdraw(amount, phone, operator)
        _state.value = _state.value.copy(
            wallet = repo.wallet(),
            message = "Demande de retrait envoyée à l’administrateur",
        )
    }
    /**
     * Cleared after use so that collecting the state again does not open the same payment URL
     * twice.
     */
    fun consumePaymentUrl() {
        _state.value = _state.value.copy(paymentUrl = null)
    }
    fun closeReceipt() {
        _state.value = _state.value.copy(receipt = null)
    }

    fun clearMessage() { _state.value = _state.value.copy(message = null, error = null) }

    fun logout() {
        // Jobs are stopped before the session is cleared, so polling and refresh never run against
        // an emptied session.
        coffrePollingJob?.cancel()
        sessionRefreshJob?.cancel()
        val refresh = session.refreshToken
        val sessionType = session.sessionType
        session.clear()
        _state.value = NwmState(orgSlug = session.organizationSlug)
        // The token was read before clearing the session so it can still be revoked on the server.
        if (refresh != null) viewModelScope.launch { repo.logout(sessionType, refresh) }
    }
}
