/*
 * Exercises NwmViewModel end to end under Robolectric against the server held by StandInRule,
 * whose data fix the expected clients, tariffs, amounts and French messages. Each test signs in
 * through login, triggers actions and then calls settle, which waits for the view model's
 * coroutines before the test asserts on NwmState. A fresh model() over the same SessionStore plays
 * the part of an app restart. One test runs its own NwmStubServer and points ApiProvider at it
 * through the nwm.api.url property.
 */
package com.elvelor.nwm

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.elvelor.nwm.data.Client
import com.elvelor.nwm.data.SessionStore
import com.elvelor.nwm.stub.NwmStubServer
import java.time.LocalDate
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffJobsTest {
    /**
     * Besides its server, standIn sends raw requests through http, whose first element is compared
     * with a status code; the tests use it to check token revocation and to mark a payment paid.
     */
    @get:Rule val standIn = StandInRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each access builds a new SessionStore over the same Application and reads what
     * the view model last wrote.
     */
    private val store get() = SessionStore(app)
    /**
     * Fixed once per test instance; date filters pass it as an ISO yyyy-MM-dd string through
     * toString.
     */
    private val today = LocalDate.now()

    /**
     * Each call builds a new view model that starts from whatever session the store holds at that
     * moment.
     */
    private fun model() = NwmViewModel(app)

    /** Waits until every coroutine the view model started (calls, sales, logout) has ended. */
    private fun NwmViewModel.settle() = awaitState { !it.loading && viewModelScope.coroutineContext.job.children.none() }

    /** Signs in from the sign-in screen: a stored session would be resumed (and race the login) instead. */
    private fun signIn(user: String) = store.clear().let { model() }.apply { login("site-demo", user, "${user}123"); assertNull(settle().error) }

    /**
     * With no stored session a new model equals the default NwmState. After admin signs in, the
     * cached user is renamed, so a second model shows Ancien nom at once, proving it resumed from
     * the cache. Once it settles, the server's copy replaces that name and the clients (3) and
     * tariffs (4) are loaded.
     */
    @Test fun startShowsSignInOrResumesTheStoredStaffSession() {
        assertEquals(NwmState(), model().state.value)
        signIn("admin")
        store.updateUser(store.getCachedUser()!!.copy(nom = "Ancien nom"))
        val resumed = model()
        assertEquals("Ancien nom", resumed.state.value.user?.nom)
        val state = resumed.settle()
        assertNull(state.error)
        assertEquals("Admin Démo", state.user?.nom)
        assertEquals(3, state.clients.size)
        assertEquals(4, state.tariffs.size)
        // A stored client session is not resumed by the staff model: the next model starts at
        // sign-in with only the organisation slug, and the token is removed from the store.
        store.saveClientSession("token", "refresh", Client(1, "C1001", "Awa Koné", "97000001", "ACTIF"))
        assertEquals(NwmState(organizationSlug = "site-demo"), model().state.value)
        assertNull(store.token)
    }

    /**
     * Passing the installed version code gets an offer for version 26, and dismissing it clears it
     * at once. Passing 26 itself yields no offer, so a version equal to the server's is not
     * offered.
     */
    @Test fun newerVersionIsOfferedAndDismissed() {
        val model = model()
        model.checkAppUpdate(BuildConfig.VERSION_CODE)
        assertEquals(26, model.settle().appUpdate?.versionCode)
        model.dismissAppUpdate()
        assertNull(model.state.value.appUpdate)
        model.checkAppUpdate(26)
        assertNull(model.settle().appUpdate)
    }

    @Test fun errorsAndNoticesShowUntilClearedOrTheNextCall() {
        val model = signIn("admin")
        model.showClient("C9999")
        assertEquals("Client introuvable.", model.settle().error)
        model.clearMessage()
        assertNull(model.state.value.error)
        model.showClient("C9999")
        model.settle()
        // The second C9999 error is never cleared by hand; refreshClients alone removes it and
        // sets its notice, showing that each call drops the previous message.
        model.refreshClients()
        val state = model.settle()
        assertNull(state.error)
        assertEquals("Liste des clients actualisée", state.notice)
        model.clearMessage()
        assertNull(model.state.value.notice)
    }

    /**
     * ApiProvider reads nwm.api.url when it is constructed, so the property is set before any
     * model is built here; this server's tokens last two seconds.
     */
    @Test fun expiredTokenIsRefreshedAndARefusedRefreshSignsOut() {
        val shortTokens = NwmStubServer(tokenSeconds = 2).start()
        System.setProperty("nwm.api.url", shortTokens.baseUrl)
        try {
            val model = signIn("admin")
            val token = store.token
            // Sleeping 2.5 s outlasts the 2 s token, so refreshClients must refresh it to succeed,
            // which leaves a different token stored.
            Thread.sleep(2500)
            model.refreshClients()
            var state = model.settle()
            assertNull(state.error)
            assertEquals("Liste des clients actualisée", state.notice)
            assertNotEquals(token, store.token)
            // With both tokens unusable the refresh is refused. The state resets to the signed-out
            // default, holding only the expiry error and the slug, and the stored token is
            // removed.
            store.updateTokens("bogus", "bogus")
            model.refreshClients()
            state = model.settle()
            val expired = "Session expirée. Reconnectez-vous une seule fois pour réactiver la connexion automatique."
            assertEquals(NwmState(error = expired, organizationSlug = "site-demo"), state)
            assertNull(store.token)
        } finally {
            shortTokens.stop()
        }
    }

    /**
     * logout resets the state and the store before any network result (this is asserted before
     * settle) and keeps the organisation slug. settle then waits for the revoke call, after which
     * refresh.php answers 401 to the old refresh token.
     */
    @Test fun logoutClearsTheSessionAndRevokesTheRefreshToken() {
        val model = signIn("admin")
        val refresh = store.refreshToken
        model.logout()
        assertEquals(NwmState(organizationSlug = "site-demo"), model.state.value)
        assertNull(store.token)
        assertNull(store.refreshToken)
        assertEquals("site-demo", store.organizationSlug)
        model.settle()
        assertEquals(401, standIn.http("api/auth/refresh.php", """{"refreshToken":"$refresh"}""").first)
    }

    /**
     * The slug format is checked first: a space gives the format message. A wrong password is then
     * refused with no user or token stored.
     */
    @Test fun signInLoadsTheUsersData() {
        val model = NwmViewModel(ApplicationProvider.getApplicationContext())
        model.login("site demo", "admin", "admin123")
        assertEquals("Code organisation invalide. Utilisez uniquement lettres, chiffres et tirets.", model.settle().error)
        model.login("site-demo", "admin", "admin12")
        assertEquals("Identifiant ou mot de passe incorrect.", model.settle().error)
        assertNull(model.state.value.user)
        assertNull(store.token)
        model.login("site-demo", "admin", "admin123")
        // Waits only until tariffs or an error arrive, not for every coroutine as settle does.
        val state = model.awaitState { !it.loading && (it.error != null || it.tariffs.isNotEmpty()) }
        assertNull(state.error)
        assertEquals("admin", state.user?.username)
        assertEquals("ADMIN", state.user?.role)
        assertEquals("site-demo", state.organizationSlug)
        // The clients come newest code first, and the sales summary holds a single day, today.
        assertEquals(listOf("C1003", "C1002", "C1001"), state.clients.map { it.clientCode })
        assertEquals(3, state.siteClientTotal)
        assertEquals(listOf("1 heure", "1 jour", "1 semaine", "1 mois"), state.tariffs.map { it.nom })
        assertEquals(listOf("C1001", "C1003", "C1002"), state.recharges.map { it.clientCode })
        assertEquals(3, state.rechargeTotal)
        assertEquals(4200.0, state.historyFilteredAmount, 0.0)
        assertEquals(listOf(LocalDate.now().toString()), state.dailySales.map { it.date })
    }

    /**
     * A second model creates the client, so this model's list and search are untouched.
     * refreshClients then keeps the Awa search (still only C1001, one result) while the site total
     * rises from 3 to 4.
     */
    @Test fun clientsAreSearchedAndRefreshedWithTheSiteTotal() {
        val model = signIn("admin")
        model.searchClients("Awa")
        var state = model.settle()
        assertEquals(listOf("C1001"), state.clients.map { it.clientCode })
        assertEquals(1, state.clientResultTotal)
        assertEquals(3, state.siteClientTotal)
        model().apply { createClient("Moussa Traoré", "97000004"); settle() }
        model.refreshClients()
        state = model.settle()
        assertEquals("Liste des clients actualisée", state.notice)
        assertEquals(listOf("C1001"), state.clients.map { it.clientCode })
        assertEquals(1, state.clientResultTotal)
        assertEquals(4, state.siteClientTotal)
    }

    /**
     * Creating from the model that holds the Awa search clears that search and reloads the full
     * list, with the new C1004 first and both totals at 4.
     */
    @Test fun createdClientIsListedWithTheFullList() {
        val model = signIn("admin")
        model.searchClients("Awa")
        model.settle()
        model.createClient("Moussa Traoré", "97000004")
        val state = model.settle()
        assertEquals("Client créé avec succès", state.notice)
        assertEquals(listOf("C1004", "C1003", "C1002", "C1001"), state.clients.map { it.clientCode })
        assertEquals(4, state.clientResultTotal)
        assertEquals(4, state.siteClientTotal)
        assertEquals("", state.clientSearch)
    }

    /**
     * resetClientDevice works from the code alone, even with the detail closed, and names the
     * client in its notice.
     */
    @Test fun clientDetailOpensClosesAndResetsTheDevice() {
        val model = signIn("admin")
        model.showClient("C1002")
        assertEquals("Koffi Mensah", model.settle().clientDetail?.nom)
        model.closeClient()
        assertNull(model.state.value.clientDetail)
        model.resetClientDevice("C1002")
        val notice = "Appareil de Koffi Mensah réinitialisé : le client peut se connecter avec un nouvel appareil."
        assertEquals(notice, model.settle().notice)
    }

    /**
     * Other tests read 8000 as revendeur's balance; one 500 recharge of tarif 2 (1 jour) leaves
     * 7500. That, with a daily count of 1, shows the second tap charged nothing.
     */
    @Test fun rechargeOpensTheReceiptAndChargesTheResellersWallet() {
        val model = signIn("revendeur")
        model.recharge("C9999", 2)
        assertEquals("Client introuvable.", model.settle().error)
        model.recharge("C1003", 2)
        model.recharge("C1003", 2) // a second tap while the first runs is ignored
        val state = model.settle()
        assertNull(state.error)
        assertEquals("Recharge 1 jour appliquée au client C1003.", state.notice)
        assertEquals(listOf("C1003", "1 jour", 500.0), state.receipt!!.run { listOf(clientCode, tarifNom, montant) })
        assertEquals(listOf("C1003", "C1002"), state.recharges.map { it.clientCode })
        assertEquals(listOf(1 to 500.0), state.dailySales.map { it.count to it.total })
        assertEquals(7500.0, state.wallet!!.wallet.balance, 0.0)
        model.closeReceipt()
        assertNull(model.state.value.receipt)
    }

    /**
     * Three tarif-1 recharges of C1001 add 600 and raise rechargeTotal to 6 while only five rows
     * load, so a page holds five records.
     */
    @Test fun historyFiltersPagesAndShowsAPastReceipt() {
        val model = signIn("admin")
        repeat(3) { model.recharge("C1001", 1); model.settle() }
        var state = model.state.value
        assertEquals(listOf(3 to 600.0), state.dailySales.map { it.count to it.total })
        assertEquals(6, state.rechargeTotal)
        assertEquals(5, state.recharges.size)
        // Fatou matches C1003 only, and historyFilteredAmount sums just the matched rows: 200.
        model.loadHistory(search = "Fatou")
        state = model.settle()
        assertEquals(listOf("C1003"), state.recharges.map { it.clientCode })
        assertEquals(200.0, state.historyFilteredAmount, 0.0)
        val yesterday = today.minusDays(1).toString()
        // from and to take ISO dates; passing empty strings on the next call clears them again.
        model.loadHistory(search = "", from = yesterday, to = yesterday)
        assertEquals(listOf("C1001" to 2000.0), model.settle().recharges.map { it.clientCode to it.montant })
        model.loadHistory(page = 2, from = "", to = "")
        model.settle()
        // refreshHistory reloads with the page and filters last used, so page 2 stays, holding the
        // sixth record alone: C1002.
        model.refreshHistory()
        state = model.settle()
        assertEquals(2, state.rechargePage)
        assertEquals(6, state.rechargeTotal)
        assertEquals(listOf("C1002"), state.recharges.map { it.clientCode })
        model.showReceipt(state.recharges.single().id)
        val receipt = model.settle().receipt!!
        assertEquals(listOf("C1002", "1 semaine", "Revendeur Démo"), listOf(receipt.clientCode, receipt.tarifNom, receipt.vendeurNom))
    }

    /**
     * Six withdrawals of 10 put 60 in pending and leave 140 of the 200 commission available, while
     * the balance stays 8000, so commission is kept apart from the wallet balance. Page 2 of the
     * six withdrawals holds one.
     */
    @Test fun walletPagesAndFiltersItsTwoLists() {
        val model = signIn("revendeur")
        repeat(6) { model.withdrawCommission(10.0, "97000010", "MTN"); model.settle() }
        model.loadWallet(withdrawalPage = 2)
        val wallet = model.settle().wallet!!
        assertEquals(8000.0, wallet.wallet.balance, 0.0)
        assertEquals(listOf(200.0, 60.0, 140.0), wallet.commission.run { listOf(total, pending, available) })
        assertEquals(listOf("RECHARGE", "FUNDING"), wallet.transactions.map { it.type })
        assertEquals(listOf(2, 6, 1), listOf(wallet.withdrawalPage, wallet.withdrawalTotal, wallet.withdrawals.size))
        // PAID finds none because all six are pending, a from date of tomorrow finds none, and
        // from today finds all six.
        model.loadWallet(withdrawalPage = 1, status = "PAID")
        assertEquals(0, model.settle().wallet!!.withdrawalTotal)
        model.loadWallet(status = "PENDING", from = today.plusDays(1).toString())
        assertEquals(0, model.settle().wallet!!.withdrawalTotal)
        model.loadWallet(from = today.toString())
        assertEquals(6, model.settle().wallet!!.withdrawalTotal)
    }

    /**
     * Below 1000 the request is refused. For 2000 a payment URL on the server's pay/ path comes
     * back, and the balance stays 8000 until the stub's pay endpoint is called for that URL's last
     * segment; then it reads 10000.
     */
    @Test fun fundingLinkCreditsTheWalletOnlyOncePaid() {
        val model = signIn("revendeur")
        model.fundWallet(500.0)
        assertEquals("Le montant minimum de rechargement est de 1000 F.", model.settle().error)
        model.fundWallet(2000.0)
        val url = model.settle().paymentUrl!!
        assertTrue(url, url.startsWith(standIn.server.baseUrl.removeSuffix("api/") + "pay/"))
        model.consumePaymentUrl()
        assertNull(model.state.value.paymentUrl)
        model.loadWallet()
        assertEquals(8000.0, model.settle().wallet!!.wallet.balance, 0.0)
        assertEquals(200, standIn.http("stub/payments/${url.substringAfterLast('/')}/pay", "").first)
        model.loadWallet()
        assertEquals(10000.0, model.settle().wallet!!.wallet.balance, 0.0)
    }

    /**
     * 150 of the 200 commission goes pending, leaving 50 available. A further 100 exceeds that and
     * is refused with the amount in F, adding no withdrawal.
     */
    @Test fun withdrawalIsPendingAndLimitedToTheAvailableCommission() {
        val model = signIn("revendeur")
        model.withdrawCommission(150.0, "97000010", "MTN")
        var state = model.settle()
        assertEquals("Demande de retrait envoyée à l’administrateur", state.notice)
        assertEquals(listOf("PENDING" to 150.0), state.wallet!!.withdrawals.map { it.status to it.amount })
        assertEquals(50.0, state.wallet!!.commission.available, 0.0)
        model.withdrawCommission(100.0, "97000010", "MTN")
        state = model.settle()
        assertEquals("Montant supérieur à la commission disponible (50 F).", state.error)
        assertEquals(1, state.wallet!!.withdrawals.size)
    }

    /**
     * A sale keeps a request key in nwm_hybrid_pending until newClassicSale. While the key exists,
     * another sale is refused at once, without settling, as the immediate error shows.
     */
    @Test fun soldTicketIsRecoveredWithItsKeyUntilANewSale() {
        val model = signIn("admin")
        model.sellClassicTicket(1)
        var state = model.settle()
        assertNull(state.error)
        val sale = state.classicTicket!!
        assertEquals("READY", sale.state)
        assertTrue(sale.username!!.isNotEmpty() && sale.password!!.isNotEmpty())
        assertEquals(2, state.ticketHistoryTotal)
        model.sellClassicTicket(2)
        assertEquals("Une vente est déjà en cours. Reprenez le même tarif ou consultez l’historique.", model.state.value.error)
        // A new model plays an app restart. loadClassicTickets recovers the same sale, and selling
        // tarif 1 again reuses its saleId, so the history total stays 2 and the day's ticket count
        // stays 1.
        val restarted = model().apply { settle() }
        restarted.loadClassicTickets()
        assertEquals(sale, restarted.settle().classicTicket)
        restarted.sellClassicTicket(1)
        state = restarted.settle()
        assertEquals(sale.saleId, state.classicTicket?.saleId)
        assertEquals(2, state.ticketHistoryTotal)
        assertEquals(listOf(1), state.dailySales.map { it.ticketCount })
        restarted.newClassicSale()
        assertNull(restarted.state.value.classicTicket)
        assertNull(app.getSharedPreferences("nwm_hybrid_pending", 0).getString("key", null))
    }

    /**
     * vendeur's refused sale keeps its key, so even a different tarif is blocked afterwards.
     * admin's tarif 99 refusal says the server recorded nothing, so that key is dropped and the
     * next sale goes through.
     */
    @Test fun refusedSaleKeepsItsKeyUnlessTheServerRecordedNothing() {
        val seller = signIn("vendeur")
        seller.sellClassicTicket(1)
        assertEquals("La vente de tickets n’est pas activée pour ce compte.", seller.settle().error)
        seller.sellClassicTicket(2)
        assertEquals("Une vente est déjà en cours. Reprenez le même tarif ou consultez l’historique.", seller.state.value.error)
        val admin = signIn("admin")
        admin.sellClassicTicket(99)
        assertEquals("Tarif introuvable. — aucune vente enregistrée pour cette référence.", admin.settle().error)
        admin.sellClassicTicket(1)
        assertEquals("READY", admin.settle().classicTicket?.state)
    }

    /**
     * History lists the new sale before T12345 and sums 700 for both. search, from and status each
     * narrow it, and an empty string clears that filter; with two records, page 2 is empty.
     */
    @Test fun ticketHistoryFiltersPagesAndResumesASale() {
        val model = signIn("admin")
        model.sellClassicTicket(2)
        val sale = model.settle().classicTicket!!
        model.newClassicSale()
        model.loadClassicTickets()
        var state = model.settle()
        assertEquals(listOf(sale.username, "T12345"), state.classicHistory.map { it.username })
        val resumable = state.classicHistory.first()
        assertEquals(700.0, state.ticketHistoryAmount, 0.0)
        model.loadClassicTickets(search = "T12345")
        assertEquals(listOf("T12345"), model.settle().classicHistory.map { it.username })
        model.loadClassicTickets(search = "", from = today.toString())
        assertEquals(listOf(sale.username), model.settle().classicHistory.map { it.username })
        model.loadClassicTickets(from = "", status = "EXPIRED")
        assertEquals(listOf("T12345"), model.settle().classicHistory.map { it.username })
        model.loadClassicTickets(page = 2, status = "")
        state = model.settle()
        assertEquals(listOf(2, 2, 0), listOf(state.ticketHistoryPage, state.ticketHistoryTotal, state.classicHistory.size))
        // Passing a history row's tarifId and requestKey resumes that sale: the same saleId and no
        // new record.
        model.sellClassicTicket(resumable.tarifId, resumable.requestKey)
        state = model.settle()
        assertEquals(sale.saleId, state.classicTicket?.saleId)
        assertEquals(2, state.ticketHistoryTotal)
    }

    /**
     * vendeur starts disabled and revendeur enabled. With the list searched to revendeur, account
     * 3 (Revendeur Démo, per the notice) is switched off and hybridAdminUpdating returns to null,
     * and a fresh sign-in as revendeur sees the flag off.
     */
    @Test fun adminTogglesAnAccountsTicketSales() {
        val model = signIn("admin")
        model.loadHybridAdmin()
        assertEquals(listOf("vendeur" to false, "revendeur" to true), model.settle().hybridAdminAccounts.map { it.username to it.hybridEnabled })
        model.loadHybridAdmin(search = "revendeur")
        model.settle()
        model.setHybridEnabled(3, false)
        val state = model.settle()
        assertEquals("Vente de tickets désactivée pour Revendeur Démo.", state.notice)
        assertEquals(listOf("revendeur" to false), state.hybridAdminAccounts.map { it.username to it.hybridEnabled })
        assertNull(state.hybridAdminUpdating)
        assertEquals(false, signIn("revendeur").state.value.user?.hybridSalesEnabled)
    }
}
