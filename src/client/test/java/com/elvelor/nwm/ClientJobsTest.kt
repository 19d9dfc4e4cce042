/*
 * Exercises the client jobs of NwmViewModel one at a time under Robolectric: each test signs in,
 * calls actions, then reads the state flow. An action sets loading at once, so done waits for
 * loading to turn false before the result is read. When a change comes from polling or from an
 * outside call, awaitState waits for that specific change instead. The http helper of the standIn
 * rule acts on the other side of each exchange: it inserts money into a coffre, pays a provider
 * page or writes to support. The status codes it returns are checked as well.
 */
package com.elvelor.nwm

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elvelor.nwm.data.ClientVoucher
import com.elvelor.nwm.data.SessionStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The client program's jobs, through NwmViewModel against the stand-in server (client C1001 unless told). */
@RunWith(RobolectricTestRunner::class)
class ClientJobsTest {
    @get:Rule val standIn = StandInRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Each call builds a fresh NwmViewModel and returns it only after the login has stopped
     * loading, whether the login was accepted or refused.
     */
    private fun signIn(id: String = "C1001", password: String = "1234") = NwmViewModel(app).also {
        it.clientLogin("site-demo", id, password)
        it.done()
    }

    /** Actions set loading at once (Main.immediate); this waits for the end of the one just started. */
    private fun NwmViewModel.done() = awaitState { !it.loading }

    /** The time balance's "6 j 3 h 12 min" in minutes. */
    private fun NwmState.minutesLeft() = clientTimeBalance!!.remaining.split(" ").chunked(2)
        .sumOf { (n, unit) -> n.toInt() * when (unit) { "j" -> 1440; "h" -> 60; else -> 1 } }

    private val NwmState.points get() = clientDashboard!!.client.pointsBalance

    /** No poll brings an intent back: past the next polling round (2 s on the looper's clock) and its reply. */
    private fun NwmViewModel.assertNoIntentComesBack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // awaitState throws when its 1_000 wait ends with no match, so a failed runCatching shows
        // that coffreIntent stayed null.
        assertTrue(runCatching { awaitState(1_000) { it.coffreIntent != null } }.isFailure)
    }

    @Test fun signsInWithCodeOrPhoneAndShowsARefusal() {
        // The wrong password sets the refusal text and leaves client null; phone 97000001 then
        // signs in as C1001, so either identifier reaches the same account.
        val refused = signIn("C1001", "0000").state.value
        assertEquals("Identifiant ou mot de passe incorrect.", refused.error)
        assertNull(refused.client)
        val s = signIn("97000001", "1234").state.value
        assertNull(s.error)
        assertEquals("C1001", s.client?.clientCode)
        assertEquals("site-demo", s.organizationSlug)
    }

    @Test fun theSessionSurvivesARestartUntilLogout() {
        signIn()
        // This instance makes no login call yet reaches C1001's dashboard, so the session was kept
        // between instances. After logout, a third instance starts with no client and not loading,
        // but it still has the organization slug.
        val restarted = NwmViewModel(app)
        assertEquals("C1001", restarted.awaitState { !it.loading && it.clientDashboard != null }.client?.clientCode)
        restarted.logout()
        assertNull(restarted.state.value.client)
        val after = NwmViewModel(app).state.value
        assertNull(after.client)
        assertFalse(after.loading)
        assertEquals("site-demo", after.organizationSlug)
    }

    @Test fun homeShowsAccountTimeRechargesAndPaymentOptions() {
        val vm = signIn()
        val s = vm.state.value
        val d = s.clientDashboard!!
        assertEquals("Awa Koné", d.client.nom)
        assertEquals(120.0, d.client.pointsBalance, 0.0)
        assertEquals("C1001", s.client?.clientCode)
        // Recharged "1 semaine" yesterday at 18:40: 5 to 7 days left.
        assertEquals("7J", s.clientTimeBalance?.profile)
        // 5 * 1440..7 * 1440 is 7200..10080 minutes, which covers whatever time of day the test
        // runs.
        assertTrue(s.minutesLeft() in 5 * 1440..7 * 1440)
        assertEquals(listOf("1 semaine" to 2000.0), d.recharges.map { it.tarif to it.montant })
        assertEquals(listOf("Coffre Marché", "Coffre Gare"), s.clientPaymentOptions?.coffres?.map { it.nom })
        assertEquals(listOf(1, 2, 3, 4), s.clientPaymentOptions?.tarifs?.map { it.id })
        // After the refresh only the notice is new; the dashboard and the options compare equal to
        // those loaded at sign-in.
        vm.refreshClientSpace()
        val refreshed = vm.done()
        assertEquals("Espace client actualisé", refreshed.notice)
        assertEquals(d, refreshed.clientDashboard)
        assertEquals(s.clientPaymentOptions, refreshed.clientPaymentOptions)
    }

    @Test fun redeemsARewardAndTheServerRefusesOneTooDear() {
        val vm = signIn()
        val before = vm.state.value.minutesLeft()
        vm.redeemClientReward(1)
        var s = vm.done()
        assertEquals("1 heure offerte activée avec succès", s.notice)
        // Reward 1 costs 50 here: 120 points before, 70 after. Reward 2 needs 300, so it is
        // refused and the balance stays at 70.
        assertEquals(70.0, s.points, 0.0)
        // The range 59..60 allows for a minute that ticks by between the two readings.
        assertTrue(s.minutesLeft() - before in 59..60)
        vm.redeemClientReward(2)
        s = vm.done()
        assertEquals("Points insuffisants : il faut 300 points.", s.error)
        assertEquals(70.0, s.points, 0.0)
    }

    @Test fun claimsThePromotionGiftOnce() {
        val vm = signIn()
        val before = vm.state.value.minutesLeft()
        vm.claimClientPromotion()
        var s = vm.done()
        assertEquals("30 minutes offertes ajoutées à votre compte", s.notice)
        assertFalse(s.clientDashboard!!.promotionGift!!.claimable)
        // The second claim is refused because the first one made the gift no longer claimable.
        assertTrue(s.minutesLeft() - before in 29..30)
        vm.claimClientPromotion()
        s = vm.done()
        assertEquals("Aucun cadeau à réclamer.", s.error)
    }

    @Test fun convertsAClassicTicketIntoPointsOnce() {
        val vm = signIn()
        // The ticket is sent first with surrounding spaces and then without; both reach the same
        // ticket, so the second call adds nothing and the balance stays at 122.
        vm.claimTicketPoints(" T12345 ", "482913")
        var s = vm.done()
        assertNull(s.error)
        assertEquals(122.0, s.points, 0.0)
        assertTrue(s.notice!!.endsWith(" point(s) ajoutés à votre compte"))
        vm.claimTicketPoints("T12345", "482913")
        s = vm.done()
        assertEquals("Les points de ce ticket sont déjà sur votre compte", s.notice)
        assertEquals(122.0, s.points, 0.0)
    }

    @Test fun redeemsAScannedVoucherOnceAndLogsOnToTheWifi() {
        val vm = signIn()
        val before = vm.state.value.minutesLeft()
        vm.inspectClientVoucher("BON-A1B2C3")
        var s = vm.done()
        assertEquals(ClientVoucher("BON-A1B2C3", "ACTIVE", 500.0, "1 jour", 1440, "Site Démo", "Coffre Marché", 1, "C1001"), s.clientVoucher)
        vm.redeemClientVoucher()
        s = vm.done()
        assertEquals("Bon utilisé. Connexion Wi-Fi activée automatiquement.", s.notice)
        assertNull(s.clientVoucher)
        // A one-day voucher adds 1440 minutes, or 1439 if a minute passes between the readings.
        assertTrue(s.minutesLeft() - before in 1439..1440)
        assertEquals("1 jour", s.clientDashboard!!.recharges.first().tarif)
        vm.inspectClientVoucher("BON-A1B2C3")
        // A used voucher can still be inspected and shows status USED; redeeming it again sets an
        // error instead of a notice.
        assertEquals("USED", vm.done().clientVoucher?.status)
        vm.redeemClientVoucher()
        assertEquals("Ce bon a déjà été utilisé.", vm.done().error)
        vm.closeClientVoucher()
        assertNull(vm.state.value.clientVoucher)
    }

    @Test fun paysAtACoffreOnceTheMoneyIsIn() {
        val vm = signIn()
        // The arguments are coffre 1 and tarif 2, in the order CoffreChoiceDialog passes them; the
        // intent expects 500 at Coffre Marché.
        vm.createCoffreIntent(1, 2)
        var s = vm.done()
        val token = s.coffreIntent!!.publicToken
        assertEquals(listOf("PENDING", 500, "Coffre Marché"), s.coffreIntent!!.run { listOf(status, amountExpected, coffreNom) })
        // The view model learns of the inserted money only by polling, so the test waits with
        // awaitState rather than done.
        assertEquals(200, standIn.http("stub/coffres/$token/insert?amount=200", "").first)
        s = vm.awaitState { it.coffreIntent?.amountReceived == 200 }
        // 500 expected minus 200 received leaves 300 remaining.
        assertEquals("PENDING" to 300, s.coffreIntent!!.run { status to remainingAmount })
        assertEquals(200, standIn.http("stub/coffres/$token/insert?amount=300", "").first)
        // Inserting the last 300 completes the intent; the notice appears once polling sees
        // COMPLETED, and by then the dashboard lists the new recharge first.
        s = vm.awaitState { it.notice != null }
        assertEquals("COMPLETED", s.coffreIntent?.status)
        assertEquals("Recharge effectuée. Connexion Wi-Fi activée automatiquement.", s.notice)
        assertEquals("1 jour", s.clientDashboard!!.recharges.first().tarif)
        vm.closeCoffreIntent()
        assertNull(vm.state.value.coffreIntent)
    }

    @Test fun aCancelledOrClosedIntentStopsPolling() {
        val vm = signIn()
        vm.createCoffreIntent(2, 1)
        val cancelled = vm.done().coffreIntent!!.publicToken
        vm.cancelCoffreIntent()
        val s = vm.done()
        assertEquals("Demande annulée", s.notice)
        assertNull(s.coffreIntent)
        // Once the intent is cancelled, the insert endpoint answers 409 and takes no money.
        assertEquals(409, standIn.http("stub/coffres/$cancelled/insert?amount=200", "").first)
        vm.assertNoIntentComesBack()
        // Closing only hides the dialog: the coffre still takes the money, and the app no longer polls.
        vm.createCoffreIntent(2, 1)
        val closed = vm.done().coffreIntent!!.publicToken
        vm.closeCoffreIntent()
        assertEquals(200, standIn.http("stub/coffres/$closed/insert?amount=200", "").first)
        vm.assertNoIntentComesBack()
    }

    @Test fun paysOnlineThroughTheProvidersPage() {
        val vm = signIn()
        vm.startClientOnlinePayment(2)
        val url = vm.done().paymentUrl!!
        // The payment URL serves a pending page until the pay endpoint is called; that endpoint is
        // named by the URL's last path segment.
        assertTrue(standIn.http(url).second.contains("Paiement en attente"))
        vm.consumePaymentUrl()
        assertNull(vm.state.value.paymentUrl)
        assertEquals(200, standIn.http("stub/payments/${url.substringAfterLast('/')}/pay", "").first)
        // The state does not change after the provider payment until this manual refresh, which
        // brings the new 1 jour recharge in ahead of 1 semaine.
        vm.refreshClientSpace()
        assertEquals(listOf("1 jour", "1 semaine"), vm.done().clientDashboard!!.recharges.map { it.tarif })
    }

    @Test fun writesToSupportAndSilentlyRefreshesTheThread() {
        val vm = signIn()
        vm.loadClientSupport()
        assertEquals(emptyList<Any>(), vm.done().supportThread!!.messages)
        vm.sendClientSupportMessage("Ma connexion coupe")
        var s = vm.done()
        assertEquals("Message envoyé à l’assistance", s.notice)
        assertEquals(listOf("Ma connexion coupe"), s.supportThread!!.messages.map { it.body })
        // Written meanwhile from another phone of the account: the silent refresh shows it, notice and loading untouched.
        standIn.http("api/client/support/send.php", """{"message":"Toujours coupé"}""", SessionStore(app).token)
        vm.loadClientSupport(silent = true)
        // The silent load keeps the notice from the send and leaves loading false, so the test
        // waits on the message count rather than calling done.
        s = vm.awaitState { it.supportThread?.messages?.size == 2 }
        assertEquals("Message envoyé à l’assistance", s.notice)
        assertFalse(s.loading)
        vm.closeClientSupport()
        assertNull(vm.state.value.supportThread)
    }
}
