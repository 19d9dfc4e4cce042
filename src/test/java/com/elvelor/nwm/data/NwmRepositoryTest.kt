/*
 * Checks under Robolectric how NwmRepository and SessionStore react to HTTP replies, using a
 * MockWebServer that answers requests from a queue, in the order they arrive. Before each test,
 * nwm.api.url is pointed at the mock server, and only then are the SessionStore, ApiProvider and
 * repository built on top of it. The property is cleared after each test. The tests cover error
 * messages, a single token refresh followed by a retry, sign-out when the refresh or the retry is
 * refused, and how organization codes are normalised and switched.
 */
package com.elvelor.nwm.data

import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NwmRepositoryTest {
    private val server = MockWebServer()
    private lateinit var session: SessionStore
    private lateinit var repo: NwmRepository
    private val user = User(1, "Ana", "ana", "ADMIN")
    private val userJson = """{"id":1,"username":"ana","role":"ADMIN"}"""

    @Before fun setUp() {
        server.start()
        // The base URL ends in /api/, so a call to auth/refresh.php arrives as
        // /api/auth/refresh.php, which the refresh test checks.
        System.setProperty("nwm.api.url", server.url("/api/").toString())
        session = SessionStore(ApplicationProvider.getApplicationContext())
        repo = NwmRepository(ApiProvider(session).api, session)
    }

    @After fun tearDown() {
        server.shutdown()
        System.clearProperty("nwm.api.url")
    }

    /**
     * Each queued reply answers exactly one request, first in first out, so the order of reply
     * calls must match the order of the repository's requests.
     */
    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Runs the suspending call to completion and expects an IllegalStateException; the !! makes
     * the test fail if that exception has no message.
     */
    private fun failure(block: suspend () -> Unit): String =
        assertThrows(IllegalStateException::class.java) { runBlocking { block() } }.message!!

    /**
     * The four queued replies are used up by the four tariffs calls in order: a 422 with a
     * message, a 502 whose body is not JSON, a 200 with success false, and a 200 with success true
     * but no data.
     */
    @Test fun errorsBecomeTheServersMessageOrAFallback() {
        reply(422, """{"message":"Tarif inconnu"}""")
        reply(502, "<html>Bad gateway</html>")
        reply(200, """{"success":false,"message":"Solde insuffisant"}""")
        reply(200, """{"success":true}""")
        assertEquals("Tarif inconnu", failure { repo.tariffs() })
        assertEquals("Erreur serveur 502", failure { repo.tariffs() })
        assertEquals("Solde insuffisant", failure { repo.tariffs() })
        assertEquals("Réponse serveur invalide", failure { repo.tariffs() })
        // With the server shut down the connection itself fails, so the last call shows how a
        // network failure is reported.
        server.shutdown()
        assertEquals("Impossible de joindre le serveur NWM. Réessayez dans quelques instants.", failure { repo.tariffs() })
    }

    @Test fun expiredTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        session.selectOrganization("acme-net")
        session.saveStaffSession("old", "r1", user)
        reply(401, """{"message":"Jeton expiré"}""")
        reply(200, """{"success":true,"data":{"token":"new","refreshToken":"r2","user":$userJson}}""")
        reply(200, """{"success":true,"data":$userJson}""")
        assertEquals("ana", repo.me().username)
        // Three requests must arrive in order: the first with the old token and the organization
        // header, then the refresh carrying r1, then the retry carrying the new token.
        val first = server.takeRequest()
        assertEquals("Bearer old", first.getHeader("Authorization"))
        assertEquals("acme-net", first.getHeader("X-Organization"))
        val refresh = server.takeRequest()
        assertEquals("/api/auth/refresh.php", refresh.path)
        assertEquals("""{"refreshToken":"r1"}""", refresh.body.readUtf8())
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        assertEquals("r2", session.refreshToken)
        assertEquals(3, server.requestCount)
        // A refresh cut off by the network keeps the session for the next try.
        reply(401, "{}")
        // After the 401, every following request is cut off at connection start, so the refresh
        // fails with an IOException instead of a refusal.
        repeat(2) { server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)) }
        assertTrue(runCatching { repo.me() }.exceptionOrNull() is IOException)
        assertEquals("r2", session.refreshToken)
    }

    @Test fun refusedRefreshOrRefusedRetrySignsOut() {
        session.saveStaffSession("old", "r1", user)
        reply(401, "{}")
        reply(401, """{"message":"Refresh révoqué"}""")
        assertEquals("Session expirée. Reconnectez-vous une seule fois pour réactiver la connexion automatique.", failure { repo.me() })
        assertNull(session.token)

        session.saveClientSession("old", "r1", Client(7, "C7", "Bio", "97000000", "ACTIF", hotspotPassword = "secret"))
        reply(401, "{}")
        reply(200, """{"success":true,"data":{"token":"new","refreshToken":"r2","client":{"id":7,"clientCode":"C7","nom":"Bio","telephone":"97000000","etat":"ACTIF"}}}""")
        reply(401, "{}")
        assertThrows(SessionExpiredException::class.java) { runBlocking { repo.clientMe() } }
        // Discards the two requests from the staff half of the test, so the next three taken
        // belong to the client half.
        repeat(2) { server.takeRequest() }
        assertEquals(listOf("/api/client/auth/me.php", "/api/client/auth/refresh.php", "/api/client/auth/me.php"), List(3) { server.takeRequest().path })
        assertNull(session.token)
    }

    @Test fun selectOrganizationNormalisesRefusesAndSwitches() {
        // Spaces are trimmed and letters lowercased. Reselecting the same slug in another case
        // keeps the session. An invalid code throws and keeps the old slug. A different slug
        // clears the token and the cached user.
        session.selectOrganization("  Acme-Net ")
        assertEquals("acme-net", session.organizationSlug)
        session.saveStaffSession("t", "r", user)
        session.selectOrganization("ACME-NET")
        assertEquals("t", session.token)
        val refused = assertThrows(IllegalArgumentException::class.java) { session.selectOrganization("acme_net!") }
        assertEquals("Code organisation invalide. Utilisez uniquement lettres, chiffres et tirets.", refused.message)
        assertEquals("acme-net", session.organizationSlug)
        session.selectOrganization("autre-site")
        assertNull(session.token)
        assertNull(session.getCachedUser())
        assertEquals("autre-site", session.organizationSlug)
    }
}
