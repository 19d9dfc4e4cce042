/*
 * Runs each NwmApi call that returns an ApiEnvelope, unwraps its data, and turns network and HTTP
 * failures into French messages thrown as IllegalStateException. On a 401, call refreshes the
 * tokens once through SessionStore and retries the block once. A mutex makes concurrent callers
 * that fail with the same token share a single refresh. The refresh uses the staff or client
 * endpoint depending on the stored session type, and the public methods are thin wrappers over
 * call.
 */
package com.elvelor.nwm.data

import com.google.gson.JsonParser
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

class NwmRepository(private val api: NwmApi, private val session: SessionStore) {
    /**
     * An envelope whose data is null fails even if the request succeeded, using the server's
     * message or a generic text when that is also null.
     */
    private fun <T> value(envelope: ApiEnvelope<T>): T = envelope.data ?: error(envelope.message ?: "Réponse serveur invalide")

    private fun httpMessage(error: HttpException): String {
        val message = runCatching {
            // Any failure here, such as no error body, a body that is not JSON, or a missing
            // "message" field, falls back to the code text; for example, a 503 with an HTML body
            // gives "Erreur serveur 503".
            JsonParser.parseString(error.response()?.errorBody()?.string()).asJsonObject.get("message").asString
        }.getOrNull()
        return message ?: "Erreur serveur ${error.code()}"
    }

    /**
     * Serialises token refreshes across all calls that share this repository.
     */
    private val refreshMutex = Mutex()

    /**
     * failedToken is the access token the caller held when it got its 401. For example, if two
     * calls fail with token A and the first refreshes it to B, the second sees B, returns, and
     * retries with B.
     */
    private suspend fun refreshAccessToken(failedToken: String?) {
        refreshMutex.withLock {
            // Another caller already replaced the token while this one waited for the lock.
            if (session.token != failedToken) return

            // With no refresh token stored, this throws without clearing the session.
            val refreshToken = session.refreshToken ?: throw SessionExpiredException("Session expirée. Reconnectez-vous une seule fois pour activer la connexion automatique.")
            try {
                // Any session type other than "CLIENT", including null, goes through the staff
                // refresh endpoint.
                if (session.sessionType != "CLIENT") {
                    val staff = value(api.refresh(RefreshRequest(refreshToken)))
                    session.updateTokens(staff.token, staff.refreshToken)
                    session.updateUser(staff.user)
                } else {
                    val client = value(api.clientRefresh(RefreshRequest(refreshToken)))
                    session.updateTokens(client.token, client.refreshToken)
                    session.updateClient(client.client)
                }
            } catch (e: Throwable) {
                // Cancelled or cut off by the network, the refresh token may still be valid.
                if (e is CancellationException || e is IOException) throw e
                // Other failures, such as an HTTP error from the refresh endpoint or an envelope
                // without data, mean the refresh token is unusable, so the stored session is
                // cleared.
                session.clear()
                throw SessionExpiredException("Session expirée. Reconnectez-vous une seule fois pour réactiver la connexion automatique.")
            }
        }
    }

    /**
     * Network errors become user-facing messages; only a 401 leads to a refresh and one retry of
     * block, unless refresh is false, as for a login whose 401 refuses its credentials.
     */
    private suspend fun <T> call(refresh: Boolean = true, block: suspend () -> ApiEnvelope<T>): T {
        // First attempt. IOException types not listed below propagate unchanged, as do non-HTTP
        // errors.
        try {
            return value(block())
        } catch (error: SocketTimeoutException) {
            error("Le serveur ou le routeur met trop de temps à répondre. Vérifiez l’historique avant de recommencer.")
        } catch (error: SSLException) {
            error("Connexion sécurisée interrompue. Changez de réseau puis actualisez.")
        } catch (error: UnknownHostException) {
            error("Serveur NWM introuvable. Vérifiez Internet ou le DNS du téléphone.")
        } catch (error: ConnectException) {
            error("Impossible de joindre le serveur NWM. Réessayez dans quelques instants.")
        } catch (error: HttpException) {
            // Non-401 HTTP errors, and a login's 401, are rethrown with the server's message and no retry.
            if (error.code() != 401 || !refresh) throw IllegalStateException(httpMessage(error))
            // Any SessionExpiredException or IOException from the refresh propagates from call
            // without a retry.
            refreshAccessToken(session.token)
        }
        // Single retry once the access token has been refreshed.
        return try {
            // On this retry only HttpException is translated, so network exceptions propagate as
            // thrown.
            value(block())
        } catch (error: HttpException) {
            if (error.code() == 401) {
                // A 401 right after a successful refresh means the new token is refused too, so
                // the session is dropped.
                session.clear()
                throw SessionExpiredException("Session expirée. Reconnectez-vous une seule fois.")
            }
            throw IllegalStateException(httpMessage(error))
        }
    }

    suspend fun appVersion(channel: String) = call { api.appVersion(channel) }
    /**
     * A 401 here is a credential refusal, so it is reported with the server's message and no
     * refresh is tried.
     */
    suspend fun login(username: String, password: String) = call(refresh = false) { api.login(LoginRequest(username, password)) }
    suspend fun me() = call { api.me() }
    suspend fun clientsPage(search: String) = call { api.clients(search, 1, 100) }
    /**
     * Returns only the items of the single clientsPage request.
     */
    suspend fun clients(search: String) = clientsPage(search).items
    suspend fun client(code: String) = call { api.client(code) }
    suspend fun createClient(nom: String, tel: String) = call { api.createClient(CreateClientRequest(nom, tel)) }
    suspend fun resetClientDevice(code: String) = call { api.resetClientDevice(ResetClientDeviceRequest(code)) }
    suspend fun tariffs() = call { api.tariffs() }
    suspend fun recharge(client: String, tarif: Int, key: String) = call { api.recharge(key, RechargeRequest(client, tarif, key)) }
    suspend fun classicTicket(tarif: Int, key: String) = call { api.classicTicket(key, ClassicTicketRequest(tarif, key)) }
    suspend fun classicTickets(page: Int = 1) = call { api.classicTickets(page) }
    suspend fun classicTicketHistory(page: Int = 1, search: String = "", from: String = "", to: String = "", state: String = "") = call { api.classicTicketHistory(page, search, from, to, state) }
    suspend fun classicTicketStatus(key: String) = call { api.classicTicketStatus(key) }
    suspend fun hybridAccounts(page: Int = 1, search: String = "") = call { api.hybridAccounts(page, search) }
    suspend fun setHybridEnabled(userId: Int, enabled: Boolean) = call { api.setHybridEnabled(HybridToggleRequest(userId, enabled)) }
    suspend fun receipt(id: Int) = call { api.receipt(id) }
    suspend fun recharges(page: Int = 1, search: String = "", from: String = "", to: String = "") = call { api.recharges(page, 5, search, from, to) }
    suspend fun dailySales(days: Int = 1) = call { api.dailySales(days) }
    suspend fun wallet(page: Int = 1, withdrawalPage: Int = 1, status: String = "", from: String = "", to: String = "") = call { api.wallet(page, 5, withdrawalPage, status, from, to) }
    suspend fun fund(amount: Double) = call { api.fundWallet(FundingRequest(amount)) }
    suspend fun withdraw(amount: Double, phone: String, operator: String) = call { api.withdrawCommission(WithdrawalRequest(amount, phone, operator)) }

    /**
     * Like login, this skips the refresh so a wrong identifier or password surfaces directly.
     */
    suspend fun clientLogin(identifier: String, password: String) = call(refresh = false) { api.clientLogin(ClientLoginRequest(identifier, password)) }
    suspend fun clientMe() = call { api.clientMe() }
    suspend fun clientDashboard() = call { api.clientDashboard() }
    suspend fun clientStatus() = call { api.clientStatus() }
    suspend fun redeemClientReward(rewardId: Int) = call { api.redeemClientReward(RewardRedeemRequest(rewardId)) }
    suspend fun claimClientPromotion() = call { api.claimClientPromotion() }
    suspend fun claimTicketPoints(username: String, password: String) = call { api.claimTicketPoints(TicketPointsClaimRequest(username, password)) }
    suspend fun clientVoucher(token: String) = call { api.clientVoucher(token) }
    suspend fun redeemClientVoucher(token: String) = call { api.redeemClientVoucher(VoucherTokenRequest(token)) }

    suspend fun clientCoffreOptions() = call { api.clientCoffreOptions() }
    suspend fun createCoffreIntent(coffreId: Int, tarifId: Int) = call { api.createCoffreIntent(CoffreIntentRequest(coffreId, tarifId)) }
    suspend fun coffreIntentStatus(token: String) = call { api.coffreIntentStatus(token) }
    suspend fun cancelCoffreIntent(token: String) = call { api.cancelCoffreIntent(CoffreIntentTokenRequest(token)) }

    suspend fun clientOnlinePayment(tarifId: Int) = call { api.clientOnlinePayment(ClientOnlinePaymentRequest(tarifId)) }

    suspend fun clientSupportMessages() = call { api.clientSupportMessages() }
    suspend fun sendClientSupportMessage(message: String) = call { api.sendClientSupportMessage(SupportSendRequest(message)) }

    /**
     * Any failure of the server call, including cancellation, is discarded, and the stored session
     * is not changed here.
     */
    suspend fun logout(sessionType: String?, refreshToken: String) {
        runCatching {
            if (sessionType == "CLIENT") api.clientLogout(RefreshRequest(refreshToken)) else api.logout(RefreshRequest(refreshToken))
        }
    }
}
