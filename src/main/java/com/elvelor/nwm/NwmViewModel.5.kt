package com.elvelor.nwm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elvelor.nwm.data.HotspotLoginClient
import com.elvelor.nwm.data.NwmRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NwmViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = NwmRepository(application.applicationContext)
    private val _state = MutableStateFlow(NwmState())
    val state: StateFlow<NwmState> = _state

    fun closeClientVoucher() {
        _state.value = _state.value.copy(clientVoucher = null)
    }

    fun redeemClientVoucher() = run {
        // Without an open voucher, nothing is redeemed and the state stays unchanged.
        val voucher = _state.value.clientVoucher ?: return@run
        val result = repo.redeemClientVoucher(voucher.token)
        // Reload before reading the dashboard, so the Wi-Fi login below uses the client data as it
        // stands after the redemption.
        loadClientData()
        val client = _state.value.clientDashboard?.client
        // A missing client or any result other than true counts as no auto-login; a null hotspot
        // password is sent as an empty string.
        val autoLogin = client?.let { HotspotLoginClient.authenticate(getApplication<Application>(), it.clientCode, it.hotspotPassword.orEmpty()) } == true
        _state.value = _state.value.copy(
            clientVoucher = null,
            message = when {
                autoLogin -> "Bon utilisé. Connexion Wi-Fi activée automatiquement."
                // The server's message is shown only when it has text; otherwise a fixed hint is
                // used.
                result.message.isNullOrBlank() -> "Bon utilisé. Connectez ce téléphone au Wi-Fi du site pour activer Internet automatiquement."
                else -> result.message
            }
        )
    }

    fun refreshClientSpace() = run {
        loadClientData()
        _state.value = _state.value.copy(message = "Espace client actualisé")
    }

    fun loadClientSupport(silent: Boolean = false) {
        if (silent) {
            // Silent refresh: failures are ignored and the current thread is kept
            viewModelScope.launch { runCatching { repo.clientSupportMessages() }.onSuccess { _state.value = _state.value.copy(supportThread = it) } }
        } else run { _state.value = _state.value.copy(supportThread = repo.clientSupportMessages()) }
    }

    fun sendClientSupportMessage(message: String) = run {
        _state.value = _state.value.copy(supportThread = repo.sendClientSupportMessage(message), message = "Message envoyé à l’assistance")
    }

    fun closeClientSupport() {
        _state.value = _state.value.copy(supportThread = null)
    }

    fun createCoffreIntent(coffreId: Int, tarifId: Int) = run {
        val intent = repo.createCoffreIntent(coffreId, tarifId)
        // Store the intent before polling starts on its public token.
        _state.value = _state.value.copy(intent = intent)
        pollCoffreIntent(intent.publicToken)
    }

}
