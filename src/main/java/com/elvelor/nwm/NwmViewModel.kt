/*
 * Holds all screen data in one immutable NwmState exposed as a StateFlow, and replaces it with
 * copy() after each step, for a staff mode and a client mode chosen by BuildConfig.APP_MODE. Most
 * public actions go through run, which launches in viewModelScope, sets loading, clears messages,
 * and turns errors into state. Data comes from NwmRepository, while SessionStore keeps the tokens,
 * session type, organization and cached account between launches. Ticket sales and recharges
 * bypass run and use in-flight flags with request keys; a pending ticket key is also saved in
 * SharedPreferences. A coffre payment starts a polling job that ends on a final status.
 */
package com.elvelor.nwm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elvelor.nwm.data.ApiProvider
import com.elvelor.nwm.data.HotspotLoginClient
import com.elvelor.nwm.data.NwmRepository
import com.elvelor.nwm.data.SessionExpiredException
import com.elvelor.nwm.data.SessionStore
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NwmViewModel(app: Application) : AndroidViewModel(app) {
    private val session = SessionStore(app)
    /**
     * Compared with "STAFF" and "CLIENT" throughout: it decides which login is allowed, which
     * cached account is restored, and, lowercased, which app-version channel is queried.
     */
    private val appMode = BuildConfig.APP_MODE
    private val repo = NwmRepository(ApiProvider(session).api, session)
    /**
     * initialState() runs during field initialization, after session and appMode exist, so it can
     * drop a stored session of the other mode before the init block looks at the token.
     */
    private val _state = MutableStateFlow(initialState())
    /**
     * Kept so refreshSession can skip a second refresh while one is still active; logout cancels
     * it.
     */
    private var sessionRefreshJob: Job? = null
    /**
     * Set before the coroutine starts and reset in its finally, so a second tap during a recharge
     * is ignored.
     */
    private var rechargeInFlight = false
    /**
     * At most one polling loop runs: pollCoffreIntent cancels the previous job, and cancel, close
     * and logout stop it.
     */
    private var coffrePollingJob: Job? = null
    /**
     * Set synchronously before the sale coroutine launches, so a second tap in the same frame is
     * rejected.
     */
    private var ticketInFlight = false
    /**
     * In-memory copy of the pending sale reference; sellClassicTicket reloads it from
     * SharedPreferences on each call.
     */
    private var ticketRequestKey: String? = null
    /**
     * Paired with ticketRequestKey: a pending key may only be reused for this same tarif.
     */
    private var ticketTarifId: Int? = null
    /**
     * Zero means no successful sync yet, so the first foreground check always lets a refresh
     * through.
     */
    private var lastAutomaticSyncAt = 0L

    val state: StateFlow<NwmState> = _state.asStateFlow()

    /**
     * Runs after every field, so refreshSession starts from the state built out of the cache;
     * without a token nothing is loaded.
     */
    init {
        if (session.token != null) refreshSession()
    }

    /**
     * loading starts true when a token remains, because init is about to refresh. A cached account
     * is shown only when mode and session type agree; for example APP_MODE "CLIENT" with a stored
     * "STAFF" session drops the session and shows no cached user.
     */
    private fun initialState(): NwmState {
        // A stored session of the other app mode is not reused.
        if (session.token != null && session.sessionType != appMode) session.clear()
        // Read after the possible clear, so it reflects the session that is kept.
        val authenticated = session.token != null
        return NwmState(
            loading = authenticated,
            user = session.getCachedUser().takeIf { appMode == "STAFF" && session.sessionType == "STAFF" },
            client = session.getCachedClient().takeIf { appMode == "CLIENT" && session.sessionType == "CLIENT" },
            organizationSlug = session.organizationSlug,
        )
    }

    /**
     * Every action begins by clearing both error and notice, so the message of the previous action
     * disappears. The returned Job is what refreshSession stores.
     */
    private fun run(block: suspend () -> Unit) = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true, error = null, notice = null)
        try {
            block()
        } catch (error: SessionExpiredException) {
            session.clear()
            _state.value = NwmState(error = error.message, organizationSlug = session.organizationSlug)
        } catch (error: Throwable) {
            // Any other failure keeps whatever the block already wrote; only the error is added,
            // with a fallback text when the throwable has no message.
            _state.value = _state.value.copy(error = error.message ?: "Erreur réseau")
        } finally {
            // Runs after both catch branches as well, so loading is always reset, including on the
            // rebuilt logged-out state.
            _state.value = _state.value.copy(loading = false)
        }
    }

    /**
     * The branch follows the stored sessionType, and the fresh account is written to the cache
     * before the data loads.
     */
    private fun refreshSession() {
        // init and onAppForeground can both call this; a call while a refresh is still active is
        // dropped.
        if (sessionRefreshJob?.isActive == true) return
        sessionRefreshJob = run {
            if (session.sessionType == "CLIENT") {
                val account = repo.clientMe(); session.updateClient(account)
                _state.value = _state.value.copy(user = null, client = account)
                loadClientData()
            } else {
                val user = repo.me(); session.updateUser(user); _state.value = _state.value.copy(user = user, client = null)
                loadData()
            }
            // Reached only when the whole block succeeded, since any exception skips it; a failed
            // refresh therefore lets the next foreground retry at once.
            lastAutomaticSyncAt = System.currentTimeMillis()
        }
    }

    /**
     * check throws inside run, so a wrong app mode shows up as state.error instead of crashing.
     */
    fun login(organization: String, username: String, password: String) = run {
        check(appMode == "STAFF") { "Cette application est réservée aux clients Wi-Fi." }
        // The organization is stored before the request, and the slug shown in state is read back
        // from the session afterwards.
        session.selectOrganization(organization)
        repo.login(username, password).also {
            session.saveStaffSession(it.token, it.refreshToken, it.user)
            _state.value = _state.value.copy(user = it.user, client = null, organizationSlug = session.organizationSlug)
        }
        // Called after the user is in state, because loadData returns early without one.
        loadData()
    }

    fun clientLogin(organization: String, identifier: String, password: String) = run {
        check(appMode == "CLIENT") { "Utilisez l’application ELVELOR Wi-Fi pour un compte client." }
        session.selectOrganization(organization)
        repo.clientLogin(identifier, password).also {
            session.saveClientSession(it.token, it.refreshToken, it.client)
            _state.value = _state.value.copy(user = null, client = it.client, organizationSlug = session.organizationSlug)
        }
        loadClientData()
    }

    /**
     * Not routed through run: no spinner, and runCatching drops any failure. For example,
     * installed 12 and server 13 sets appUpdate; server 12 sets it to null.
     */
    fun checkAppUpdate(installedVersionCode: Int) = viewModelScope.launch {
        runCatching {
            val version = repo.appVersion(appMode.lowercase(Locale.ROOT))
            _state.value = _state.value.copy(appUpdate = version.takeIf { it.versionCode > installedVersionCode })
        }
    }

    fun dismissAppUpdate() { _state.value = _state.value.copy(appUpdate = null) }

    // After loading the history, a pending ticket request saved in SharedPreferences
    // for the current organization and user is looked up and, if found, fetched again.
    fun loadClassicTickets(
        page: Int = 1,
        search: String = _state.value.ticketHistorySearch,
        from: String = _state.value.ticketHistoryFrom,
        to: String = _state.value.ticketHistoryTo,
        status: String = _state.value.ticketHistoryState,
    ) = run {
        // Filters are saved in state only after the request succeeds, so a failed search keeps the
        // previous filters.
        val history = repo.classicTicketHistory(page, search, from, to, status)
        _state.value = _state.value.copy(
            classicHistory = history.items,
            ticketHistoryPage = history.page,
            ticketHistoryTotal = history.total,
            ticketHistoryAmount = history.totalAmount,
            ticketHistorySearch = search,
            ticketHistoryFrom = from,
            ticketHistoryTo = to,
            ticketHistoryState = status,
        )
        // A failing sales call is ignored so the history still shows.
        val sales = runCatching { repo.dailySales(1) }.getOrNull()
        if (sales != null) _state.value = _state.value.copy(dailySales = sales)
        // Recovery is skipped while a ticket is displayed or a sale is running, so it cannot
        // overwrite either.
        if (_state.value.classicTicket != null || ticketInFlight) return@run

        val pending = getApplication<Application>()
            .getSharedPreferences("nwm_hybrid_pending", Context.MODE_PRIVATE)
        // With no user loaded, the id part reads "null", so the owner becomes "<slug>:null".
        val owner = "${session.organizationSlug}:${_state.value.user?.id}"
        // A key saved under another organization or user is ignored.
        val key = pending.getString("key", null)?.takeIf { pending.getString("owner", null) == owner } ?: return@run
        val ticketStatus = runCatching { repo.classicTicketStatus(key) }.getOrNull()
        // Both a tarif id and found == true are needed; a failed status call also stops here.
        val tarifId = ticketStatus?.tarifId ?: return@run
        if (!ticketStatus.found) return@run

        ticketRequestKey = key
        ticketTarifId = tarifId
        // Any failure leaves no ticket shown, without an error.
        val ticket = runCatching { repo.classicTicket(tarifId, key) }.getOrNull()
        if (ticket != null) _state.value = _state.value.copy(classicTicket = ticket)
    }

    /**
     * Throttles refreshes to one a minute: with the last sync at t, a foreground at t+45 s is
     * skipped and one at t+61 s refreshes.
     */
    fun onAppForeground() {
        if (session.token == null) return
        if (System.currentTimeMillis() - lastAutomaticSyncAt < 60_000) return
        refreshSession()
    }

    /**
     * The search default comes from state, so changing the page keeps the current filter.
     */
    fun loadHybridAdmin(page: Int = 1, search: String = _state.value.hybridAdminSearch) = run {
        val result = repo.hybridAccounts(page, search)
        _state.value = _state.value.copy(
            hybridAdminAccounts = result.items,
            hybridAdminPage = result.page,
            hybridAdminTotal = result.total,
            hybridAdminSearch = search,
        )
    }


    /**
     * hybridAdminUpdating marks the row being changed. The inner finally clears it even on
     * failure, before run's catch records the error. If only the reload fails, the server notice
     * stays next to the error.
     */
    fun setHybridEnabled(userId: Int, enabled: Boolean) = run {
        _state.value = _state.value.copy(hybridAdminUpdating = userId)
        try {
            val result = repo.setHybridEnabled(userId, enabled)
            _state.value = _state.value.copy(notice = result.message)
            // Reloads the page and search the user is on, so the list does not jump back to page
            // one.
            val loaded = repo.hybridAccounts(page = _state.value.hybridAdminPage, search = _state.value.hybridAdminSearch)
            _state.value = _state.value.copy(
                hybridAdminAccounts = loaded.items,
                hybridAdminPage = loaded.page,
                hybridAdminTotal = loaded.total,
            )
        } finally {
            _state.value = _state.value.copy(hybridAdminUpdating = null)
        }
    }

    /**
     * Bypasses run: sellingTicket is the busy flag, and loading is left untouched.
     */
    fun sellClassicTicket(tarifId: Int, existingKey: String? = null) {
        if (ticketInFlight) return
        val prefs = getApplication<Application>()
            .getSharedPreferences("nwm_hybrid_pending", Context.MODE_PRIVATE)
        val owner = "${session.organizationSlug}:${_state.value.user?.id}"
        // Saved values always replace the in-memory ones, so memory only counts for the same
        // owner.
        if (prefs.getString("owner", null) == owner) {
            ticketRequestKey = prefs.getString("key", null)
            // getInt returns 0 when nothing is stored, which takeIf turns into null.
            ticketTarifId = prefs.getInt("tarif", 0).takeIf { it > 0 }
        } else {
            ticketRequestKey = null
            ticketTarifId = null
        }
        // A caller-supplied key overrides the stored one and is bound to the caller's tarif.
        existingKey?.let {
            ticketRequestKey = it
            ticketTarifId = tarifId
        }
        // For example, a pending key for tarif 3 and a tap on tarif 5 gives this error with no
        // request; tapping tarif 3 again reuses the key.
        if (ticketRequestKey != null && ticketTarifId != tarifId) {
            _state.value = _state.value.copy(
                error = "Une vente est déjà en cours. Reprenez le même tarif ou consultez l’historique.",
            )
            return
        }
        // A new UUID is made only when no pending key exists.
        val key = ticketRequestKey ?: UUID.randomUUID().toString().also {
            ticketRequestKey = it
            ticketTarifId = tarifId
        }
        // commit writes synchronously, so the key is on disk before the request; if the process
        // dies mid-sale, loadClassicTickets can find it.
        prefs.edit()
            .putString("owner", owner)
            .putString("key", key)
            .putInt("tarif", tarifId)
            .commit()
        ticketInFlight = true
        viewModelScope.launch {
            try {
                _state.value = _state.value.copy(sellingTicket = true, error = null)
                try {
                    // On success the saved key is kept; it stays until newClassicSale clears it.
                    val sale = repo.classicTicket(tarifId, key)
                    _state.value = _state.value.copy(classicTicket = sale)
                    // Reloads page 1 with the current filters; a failure here is ignored because
                    // the sale itself succeeded.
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
                            classicHistory = page.items,
                            ticketHistoryPage = 1,
                            ticketHistoryTotal = page.total,
                            ticketHistoryAmount = page.totalAmount,
                        )
                    }
                    // On rafraîchit la caisse et, pour un revendeur, le portefeuille après une vente.
                    runCatching { repo.dailySales(1) }.getOrNull()?.let {
                        _state.value = _state.value.copy(dailySales = it)
                    }
                    // Only the REVENDEUR role gets a wallet refresh, and a failure keeps the old
                    // wallet.
                    if (_state.value.user?.role == "REVENDEUR") {
                        runCatching { repo.wallet() }.getOrNull()?.let {
                            _state.value = _state.value.copy(wallet = it)
                        }
                    }
                } catch (requestError: Throwable) {
                    // The server is asked about this same key. The key is discarded only when it
                    // reports neither found nor in progress, so the next tap gets a fresh key.
                    val status = runCatching { repo.classicTicketStatus(key) }.getOrNull()
                    if (status != null && !status.found && !status.inProgress) {
                        prefs.edit().clear().commit()
                        ticketRequestKey = null
                        ticketTarifId = null
                        _state.value = _state.value.copy(
                            error = "${requestError.message ?: "Vente refusée"} — aucune vente enregistrée pour cette référence.",
                        )
                    } else {
                        // Status found, still in progress, or unknown because the call failed: the
                        // key stays, so a retry of the same tarif reuses it.
                        _state.value = _state.value.copy(
                            error = requestError.message ?: "Reprenez la même référence ou vérifiez l’historique.",
                        )
                    }
                }
            } finally {
                // Clears both flags whether the sale succeeded or failed.
                ticketInFlight = false
                _state.value = _state.value.copy(sellingTicket = false)
            }
        }
    }

    /**
     * Refuses while a sale runs, when no ticket is shown, or when the shown ticket is still
     * PENDING.
     */
    fun newClassicSale() {
        if (ticketInFlight) return
        val current = _state.value.classicTicket
        if (current == null || current.state == "PENDING") {
            _state.value = _state.value.copy(error = "Reprenez d’abord la vente en cours avec le même tarif ; vérifiez l’historique.")
            return
        }
        // clear removes owner, key and tarif together, so the next sale starts with a new UUID.
        getApplication<Application>().getSharedPreferences("nwm_hybrid_pending", Context.MODE_PRIVATE).edit().clear().commit()
        ticketRequestKey = null
        ticketTarifId = null
        _state.value = _state.value.copy(classicTicket = null)
    }

    /**
     * The three calls run in order. The single copy at the end means clientPaymentOptions comes
     * from the coffre options call.
     */
    private suspend fun loadClientData() {
        val dashboard = repo.clientDashboard()
        val coffre = repo.clientCoffreOptions()
        // A failing status call leaves clientTimeBalance null; failures of the dashboard or coffre
        // calls propagate and leave the state unchanged.
        val balance = runCatching { repo.clientStatus() }.getOrNull()
        _state.value = _state.value.copy(clientDashboard = dashboard, clientPaymentOptions = coffre, clientTimeBalance = balance)
    }

    /**
     * The reward response may carry the new dashboard; the extra call is made only when it does
     * not.
     */
    fun redeemClientReward(rewardId: Int) = run {
        val res = repo.redeemClientReward(rewardId)
        val dashboard = res.dashboard ?: repo.clientDashboard()
        val balance = runCatching { repo.clientStatus() }.getOrNull()
        _state.value = _state.value.copy(clientDashboard = dashboard, clientTimeBalance = balance, notice = "${res.reward} activée avec succès")
    }

    fun claimClientPromotion() = run {
        val res = repo.claimClientPromotion()
        val dashboard = res.dashboard ?: repo.clientDashboard()
        val balance = runCatching { repo.clientStatus() }.getOrNull()
        _state.value = _state.value.copy(clientDashboard = dashboard, clientTimeBalance = balance, notice = "${res.minutes} minutes offertes ajoutées à votre compte")
    }

    /**
     * Both values are trimmed before sending.
     */
    fun claimTicketPoints(username: String, password: String) = run {
        val res = repo.claimTicketPoints(username.trim(), password.trim())
        val dashboard = res.dashboard ?: repo.clientDashboard()
        _state.value = _state.value.copy(
            clientDashboard = dashboard,
            notice = if (res.alreadyClaimed) "Les points de ce ticket sont déjà sur votre compte" else "${res.points} point(s) ajoutés à votre compte",
        )
    }

    fun inspectClientVoucher(token: String) = run {
        _state.value = _state.value.copy(clientVoucher = repo.clientVoucher(token))
    }

    fun closeClientVoucher() {
        _state.value = _state.value.copy(clientVoucher = null)
    }

    /**
     * Without an open voucher, the block returns at once and only the loading flag flickers.
     */
    fun redeemClientVoucher() = run {
        val voucher = _state.value.clientVoucher ?: return@run
        val result = repo.redeemClientVoucher(voucher.token)
        loadClientData()
        val client = _state.value.clientDashboard?.client
        // The client code and hotspot password come from the dashboard just reloaded; a null
        // password becomes an empty string, and a missing client means autoLogin is false.
        val autoLogin = client?.let { HotspotLoginClient.authenticate(getApplication<Application>(), it.clientCode, it.hotspotPassword.orEmpty()) } == true
        _state.value = _state.value.copy(
            clientVoucher = null,
            notice = when {
                autoLogin -> "Bon utilisé. Connexion Wi-Fi activée automatiquement."
                // The automatic-connection text wins; otherwise the server message is used, with
                // this fallback when it is blank.
                result.message.isNullOrBlank() -> "Bon utilisé. Connectez ce téléphone au Wi-Fi du site pour activer Internet automatiquement."
                else -> result.message
            }
        )
    }

    fun refreshClientSpace() = run {
        loadClientData()
        _state.value = _state.value.copy(notice = "Espace client actualisé")
    }

    /**
     * The non-silent path goes through run, so it shows the spinner and reports errors.
     */
    fun loadClientSupport(silent: Boolean = false) {
        if (silent) {
            // Silent refresh: failures are ignored and the current thread is kept
            viewModelScope.launch { runCatching { repo.clientSupportMessages() }.onSuccess { _state.value = _state.value.copy(supportThread = it) } }
        } else run { _state.value = _state.value.copy(supportThread = repo.clientSupportMessages()) }
    }

    fun sendClientSupportMessage(message: String) = run {
        _state.value = _state.value.copy(supportThread = repo.sendClientSupportMessage(message), notice = "Message envoyé à l’assistance")
    }

    fun closeClientSupport() {
        _state.value = _state.value.copy(supportThread = null)
    }

    /**
     * Polling starts only after the intent is in state, so the first poll updates an existing
     * intent.
     */
    fun createCoffreIntent(coffreId: Int, tarifId: Int) = run {
        val intent = repo.createCoffreIntent(coffreId, tarifId)
        _state.value = _state.value.copy(coffreIntent = intent)
        pollCoffreIntent(intent.publicToken)
    }

    /**
     * Each round first waits 2 s, so the first check comes 2 s after creation. Any failure in a
     * round, including the dashboard or hotspot step after COMPLETED, is swallowed and the next
     * round asks again. The loop ends only on one of the four final statuses or when the job is
     * cancelled.
     */
    private fun pollCoffreIntent(token: String) {
        coffrePollingJob?.cancel()
        coffrePollingJob = viewModelScope.launch {
            while (true) {
                delay(2000)
                runCatching {
                    val status = repo.coffreIntentStatus(token)
                    _state.value = _state.value.copy(coffreIntent = status)
                    if (status.status in listOf("COMPLETED", "FAILED", "EXPIRED", "CANCELLED")) {
                        if (status.status == "COMPLETED") {
                            val dashboard = repo.clientDashboard()
                            val auto = HotspotLoginClient.authenticate(
                                getApplication(),
                                dashboard.client.clientCode,
                                dashboard.client.hotspotPassword.orEmpty()
                            )
                            _state.value = _state.value.copy(
                                clientDashboard = dashboard,
                                notice = if (auto) "Recharge effectuée. Connexion Wi-Fi activée automatiquement." else "Recharge effectuée. Connectez ce téléphone au Wi-Fi du site pour activer Internet automatiquement."
                            )
                        }
                        // Leaves both the while loop and the coroutine.
                        return@launch
                    }
                }.onFailure {
                    // Erreur ignorée : on continue le polling.
                }
            }
        }
    }

    /**
     * The server cancel comes first; if it throws, polling goes on and the intent stays shown next
     * to the error.
     */
    fun cancelCoffreIntent() = run {
        val intent = _state.value.coffreIntent ?: return@run
        val token = intent.publicToken ?: return@run
        repo.cancelCoffreIntent(token)
        coffrePollingJob?.cancel()
        _state.value = _state.value.copy(coffreIntent = null, notice = "Demande annulée")
    }

    /**
     * Local only: polling stops and the intent is hidden, but no cancel is sent to the server.
     */
    fun closeCoffreIntent() {
        coffrePollingJob?.cancel()
        _state.value = _state.value.copy(coffreIntent = null)
    }

    /**
     * paymentUrl is a one-shot value that consumePaymentUrl clears after use.
     */
    fun startClientOnlinePayment(tarifId: Int) = run {
        _state.value = _state.value.copy(
            paymentUrl = repo.clientOnlinePayment(tarifId).url
        )
    }

    /**
     * Every repository call, including those written inside copy(), runs before the single state
     * write, so any failure leaves the state unchanged. Sections without the permission are reset
     * to empty lists or zero.
     */
    private suspend fun loadData() {
        val user = _state.value.user ?: return
        val rec = if (user.can("sales.recharges.view")) repo.recharges() else null
        // The empty search makes this page unfiltered, which is why it sets both totals.
        val cl = if (user.can("clients.view")) repo.clientsPage("") else null
        _state.value = _state.value.copy(
            clients = cl?.items ?: emptyList(),
            clientResultTotal = cl?.total ?: 0, siteClientTotal = cl?.total ?: 0,
            tariffs = if (user.can("tariffs.view") && user.can("clients.recharge")) repo.tariffs() else emptyList(),
            recharges = rec?.items ?: emptyList(),
            dailySales = if (user.can("sales.recharges.view")) repo.dailySales(1) else emptyList(),
            rechargePage = rec?.page ?: 1, rechargeTotal = rec?.total ?: 0,
            historyFilteredAmount = rec?.totalAmount ?: 0.0,
            clientSearch = ""
        )
        // solde portefeuille : revendeur ayant wallet.self
        if (user.role == "REVENDEUR" && user.can("resellers.wallet.self")) {
            _state.value = _state.value.copy(wallet = repo.wallet())
        }
    }

    fun searchClients(search: String) = run {
        val page = repo.clientsPage(search = search)
        // siteClientTotal is left alone so it still holds the unfiltered total.
        _state.value = _state.value.copy(clients = page.items, clientResultTotal = page.total, clientSearch = search)
    }

    /**
     * With a blank search the first page is already unfiltered and is reused. For example, search
     * "ali" gives clientResultTotal 3 from the first call and siteClientTotal 120 from the second.
     */
    fun refreshClients() = run {
        val page = repo.clientsPage(search = _state.value.clientSearch)
        // toujours compter l'ensemble des clients
        val all = if (_state.value.clientSearch.isBlank()) page else repo.clientsPage(search = "")
        _state.value = _state.value.copy(clients = page.items, clientResultTotal = page.total, siteClientTotal = all.total, notice = "Liste des clients actualisée")
    }

    /**
     * A create that fails throws before the reload, so the list and search stay as they were.
     */
    fun createClient(nom: String, tel: String) = run {
        repo.createClient(nom, tel)
        // The search is dropped and the full list reloaded, so siteClientTotal counts the new client.
        val page = repo.clientsPage(search = "")
        _state.value = _state.value.copy(clients = page.items, clientResultTotal = page.total, siteClientTotal = page.total, clientSearch = "", notice = "Client créé avec succès")
    }

    fun showClient(code: String) = run { _state.value = _state.value.copy(clientDetail = repo.client(code)) }

    fun closeClient() {
        _state.value = _state.value.copy(clientDetail = null)
    }

    fun resetClientDevice(code: String) = run {
        val r = repo.resetClientDevice(code)
        _state.value = _state.value.copy(error = null, notice = r.message)
    }

    fun showReceipt(id: Int) = run {
        _state.value = _state.value.copy(receipt = repo.receipt(id))
    }

    /**
     * Defaults are the saved filters, so changing the page keeps them; sales are fetched inside
     * the same copy, so a failing sales call discards the new history too.
     */
    fun loadHistory(
        page: Int = 1,
        search: String = _state.value.historySearch,
        from: String = _state.value.historyFrom,
        to: String = _state.value.historyTo
    ) = run {
        val data = repo.recharges(page = page, search = search, from = from, to = to)
        _state.value = _state.value.copy(
            recharges = data.items,
            dailySales = repo.dailySales(1),
            rechargePage = data.page,
            rechargeTotal = data.total,
            historyFilteredAmount = data.totalAmount,
            historySearch = search,
            historyFrom = from,
            historyTo = to
        )
    }

    /**
     * Reloads the current page with the current filters.
     */
    fun refreshHistory() = loadHistory(
        page = _state.value.rechargePage,
        search = _state.value.historySearch,
        from = _state.value.historyFrom,
        to = _state.value.historyTo
    )

    /**
     * Each default comes from the current wallet; with no wallet yet, this means page 1 and empty
     * filters.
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

    /**
     * Not routed through run. It sets loading and recharging itself, and rechargeInFlight blocks a
     * second call until this one ends.
     */
    fun recharge(client: String, tarif: Int) {
        if (rechargeInFlight) return
        rechargeInFlight = true
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, recharging = true, error = null, notice = null)
            try {
                // A new UUID on every call, so the value is shared only by what this single call
                // sends.
                val requestId = UUID.randomUUID().toString()
                val result = repo.recharge(client, tarif, requestId)
                // Reloads history page 1 and the clients under the current search, then the
                // receipt of this recharge.
                val history = repo.recharges(); val clients = repo.clientsPage(_state.value.clientSearch)
                val cur = _state.value; val receipt = repo.receipt(result.rechargeId)
                // enAttente gets its own warning not to retry; otherwise the server message is
                // used, with a default when it is blank.
                val notice = if (result.enAttente) "Recharge enregistrée une seule fois. Synchronisation avec le MikroTik en attente : ne relancez pas l’opération." else result.message.ifBlank { "Recharge appliquée avec succès." }
                _state.value = cur.copy(clients = clients.items, clientResultTotal = clients.total, recharges = history.items, dailySales = repo.dailySales(1), rechargePage = 1, rechargeTotal = history.total, historyFilteredAmount = history.totalAmount, notice = notice, receipt = receipt)
                // No runCatching here: a wallet failure ends in the catch below as an error, after
                // the notice and receipt are already set.
                if (_state.value.user?.role == "REVENDEUR") { _state.value = _state.value.copy(wallet = repo.wallet()) }
            } catch (e: Throwable) { _state.value = _state.value.copy(error = e.message ?: "Erreur réseau") } finally { rechargeInFlight = false; _state.value = _state.value.copy(loading = false, recharging = false) }
        }
    }

    fun fundWallet(amount: Double) = run {
        _state.value = _state.value.copy(paymentUrl = repo.fund(amount).url)
    }

    /**
     * The wallet reloads with the repository's default arguments after the request succeeds.
     */
    fun withdrawCommission(amount: Double, phone: String, operator: String) = run {
        repo.withdraw(amount, phone, operator)
        _state.value = _state.value.copy(
            wallet = repo.wallet(),
            notice = "Demande de retrait envoyée à l’administrateur",
        )
    }
    fun consumePaymentUrl() {
        _state.value = _state.value.copy(paymentUrl = null)
    }
    fun closeReceipt() {
        _state.value = _state.value.copy(receipt = null)
    }

    /**
     * Clears both messages without touching loading.
     */
    fun clearMessage() { _state.value = _state.value.copy(notice = null, error = null) }

    fun logout() {
        // Both jobs are cancelled before the reset, so they stop at their next suspension point
        // instead of writing into the new empty state.
        coffrePollingJob?.cancel()
        sessionRefreshJob?.cancel()
        val refresh = session.refreshToken
        // Captured together with the refresh token, because the server logout needs both after the
        // store is cleared.
        val sessionType = session.sessionType
        session.clear()
        // The state is rebuilt from scratch, keeping only the organization slug.
        _state.value = NwmState(organizationSlug = session.organizationSlug)
        // The token was read before clearing the session so it can still be revoked on the server.
        if (refresh != null) viewModelScope.launch { repo.logout(sessionType, refresh) }
    }
}
