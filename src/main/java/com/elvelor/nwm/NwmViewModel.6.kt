package com.elvelor.nwm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elvelor.nwm.data.HotspotLoginClient
import com.elvelor.nwm.data.NwmRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class NwmViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = NwmRepository()
    private val _state = MutableStateFlow(NwmState())
    val state: StateFlow<NwmState> = _state
    private var coffrePollingJob: Job? = null
    private fun pollCoffreIntent(token: String) {
        // Cancelling first keeps a single loop writing coffreIntent when a new token starts
        // polling.
        coffrePollingJob?.cancel()
        coffrePollingJob = viewModelScope.launch {
            while (true) {
                delay(2000)
                runCatching {
                    val status = repo.coffreIntentStatus(token)
                    _state.value = _state.value.copy(coffreIntent = status)
                    // Only these statuses end the loop. Any other status, or a failed request,
                    // keeps polling every two seconds.
                    if (status.status in listOf("COMPLETED", "FAILED", "EXPIRED", "CANCELLED")) {
                        if (status.status == "COMPLETED") {
                            val dashboard = repo.clientDashboard()
                            // A null hotspot password is sent as an empty string. The result only
                            // picks which message is shown.
                            val auto = HotspotLoginClient.authenticate(
                                getApplication(),
                                dashboard.client.clientCode,
                                dashboard.client.hotspotPassword.orEmpty()
                            )
                            _state.value = _state.value.copy(
                                dashboard = dashboard,
                                message = if (auto) "Recharge effectuée. Connexion Wi-Fi activée automatiquement." else "Recharge effectuée. Connectez ce téléphone au Wi-Fi du site pour activer Internet automatiquement."
                            )
                        }
                        return@launch
                    }
                }.onFailure {
                    // Erreur ignorée : on continue le polling.
                }
            }
        }
    }

    fun cancelCoffreIntent() = run {
        val intent = _state.value.coffreIntent ?: return@run
        val token = intent.publicToken ?: return@run
        repo.cancelCoffreIntent(token)
        // Polling stops before coffreIntent is cleared, so a later poll cannot put it back.
        coffrePollingJob?.cancel()
        _state.value = _state.value.copy(coffreIntent = null, message = "Demande annulée")
    }

    /**
     * Unlike cancelCoffreIntent, this only hides the intent locally. Nothing is sent to the
     * repository.
     */
    fun closeCoffreIntent() {
        coffrePollingJob?.cancel()
        _state.value = _state.value.copy(coffreIntent = null)
    }

    fun startClientOnlinePayment(tarifId: Int) = run {
        _state.value = _state.value.copy(
            paymentUrl = repo.clientOnlinePayment(tarifId).url
        )
    }

}
