package com.elvelor.nwm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elvelor.nwm.data.ApiProvider
import com.elvelor.nwm.data.NwmRepository
import com.elvelor.nwm.data.SessionExpiredException
import com.elvelor.nwm.data.SessionStore
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NwmViewModel(app: Application) : AndroidViewModel(app) {
    private val session = SessionStore(app)
    private val appMode = "STAFF"
    private val repo = NwmRepository(ApiProvider(session).api, session)
    /**
     * Declared after session and appMode because initialState() reads both; moved above them,
     * appMode would still be null here.
     */
    private val _state = MutableStateFlow(initialState())
    private var sessionRefreshJob: Job? = null
    private var rechargeInFlight = false
    private var coffrePollingJob: Job? = null
    private var ticketInFlight = false
    private var ticketRequestKey: String? = null
    private var ticketTarifId: Int? = null
    private var lastAutomaticSyncAt = 0L

    val state: StateFlow<NwmState> = _state.asStateFlow()

    /**
     * Runs after initialState() has cleared any session of the other mode, so only a matching
     * stored token triggers a refresh.
     */
    init {
        if (session.token != null) refreshSession()
    }

    private fun initialState(): NwmState {
        // A stored session of the other app mode is not reused.
        if (session.token != null && session.sessionType != appMode) session.clear()
        val authenticated = session.token != null
        return NwmState(
            loading = authenticated,
            user = session.cachedUser.takeIf { appMode == "STAFF" && session.sessionType == "STAFF" },
            clientAccount = session.cachedClient.takeIf { appMode == "CLIENT" && session.sessionType == "CLIENT" },
            organizationSlug = session.organizationSlug,
        )
    }

    private fun run(block: suspend () -> Unit) = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true, error = null, message = null)
        try {
            block()
        } catch (error: SessionExpiredException) {
            session.clear()
            // An expired session resets the whole state, dropping user and client account, but
            // keeps the organization slug.
            _state.value = NwmState(error = error.message, organizationSlug = session.organizationSlug)
        } catch (error: Throwable) {
            _state.value = _state.value.copy(error = error.message ?: "Erreur réseau")
        } finally {
            // Clears loading on every path, including after the reset above.
            _state.value = _state.value.copy(loading = false)
        }
    }

    private fun refreshSession() {
        // A refresh already running is not started twice.
        if (sessionRefreshJob?.isActive == true) return
        sessionRefreshJob = run {
            if (session.sessionType == "CLIENT") {
                val account = repo.clientMe(); session.updateClient(account)
                _state.value = _state.value.copy(user = null, clientAccount = account)
                loadClientData()
            } else {
                val user = repo.me(); session.updateUser(user); _state.value = _state.value.copy(user = user, clientAccount = null)
                loadData()
            }
            // Recorded only when the profile and data loads all succeed; a thrown error skips it.
            lastAutomaticSyncAt = System.currentTimeMillis()
        }
    }

    fun login(organization: String, username: String, password: String) = run {
        // The failed check throws, and run() turns its message into the error shown.
        check(appMode == "STAFF") { "Cette application est réservée aux clients Wi-Fi." }
        session.selectOrganization(organization)
        repo.login(username, password).also {
            session.saveStaffSession(it.token, it.refreshToken, it.user)
            _state.value = _state.value.copy(user = it.user, clientAccount = null, organizationSlug = session.organizationSlug)
        }
        loadData()
    }

    fun clientLogin(organization: String, identifier: String, password: String) = run {
        check(appMode == "CLIENT") { "Utilisez l’application ELVELOR Wi-Fi pour un compte client." }
        session.selectOrganization(organization)
        repo.clientLogin(identifier, password).also {
            session.saveClientSession(it.token, it.refreshToken, it.client)
            _state.value = _state.value.copy(user = null, clientAccount = it.client, organizationSlug = session.organizationSlug)
        }
        loadClientData()
    }

    fun checkAppUpdate(installedVersionCode: Int) = viewModelScope.launch {
        // Not wrapped in run(): a failed check leaves loading and error unchanged and is ignored.
        runCatching {
            val version = repo.appVersion(appMode.lowercase(Locale.ROOT))
            // Offered only when strictly newer: installed 12 with server 12 gives null.
            _state.value = _state.value.copy(appUpdate = version.takeIf { it.versionCode > installedVersionCode })
        }
    }

    fun dismissAppUpdate() { _state.value = _state.value.copy(appUpdate = null) }
}
