/*
 * Declares the Retrofit endpoints the app calls on its backend, each a suspend function whose
 * response body a converter parses into an ApiEnvelope around a payload type. Paths have no
 * leading slash, so Retrofit resolves them against the base URL's own path. Reseller and client
 * sessions use separate auth endpoints, and refresh and logout on both sides send the same
 * RefreshRequest body. Kotlin fills in query defaults before the call reaches Retrofit, so the
 * proxy always gets concrete values.
 */
package com.elvelor.nwm.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface NwmApi {
    /**
     * For this and every other method, a non-2xx response makes the suspend call throw Retrofit's
     * HttpException instead of returning an envelope.
     */
    @GET("app/version.php")
    suspend fun appVersion(@Query("channel") channel: String): ApiEnvelope<AppVersion>

    @POST("auth/login.php")
    suspend fun login(@Body request: LoginRequest): ApiEnvelope<LoginResult>

    @POST("auth/refresh.php")
    suspend fun refresh(@Body request: RefreshRequest): ApiEnvelope<LoginResult>

    @POST("auth/logout.php")
    suspend fun logout(@Body request: RefreshRequest): ApiEnvelope<Map<String, String>>

    @GET("auth/me.php")
    suspend fun me(): ApiEnvelope<User>

    /**
     * Two page counters share one call: page and limit, plus a separate withdrawalPage with its
     * own status and date filters. Unset filters still go out as empty values, because Retrofit
     * omits only null query values.
     */
    @GET("resellers/wallet.php")
    suspend fun wallet(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 5,
        @Query("withdrawal_page") withdrawalPage: Int = 1,
        @Query("withdrawal_status") withdrawalStatus: String = "",
        @Query("withdrawal_from") withdrawalFrom: String = "",
        @Query("withdrawal_to") withdrawalTo: String = ""
    ): ApiEnvelope<WalletResult>

    @POST("resellers/withdraw.php")
    suspend fun withdrawCommission(@Body request: WithdrawalRequest): ApiEnvelope<WithdrawalResult>

    @POST("resellers/fund.php")
    suspend fun fundWallet(@Body request: FundingRequest): ApiEnvelope<PaymentLink>

    @GET("recharges/receipt.php")
    suspend fun receipt(@Query("id") id: Int): ApiEnvelope<Receipt>

    @GET("recharges/daily.php")
    suspend fun dailySales(@Query("days") days: Int = 1): ApiEnvelope<List<DailySale>>

    @GET("tarifs/list.php")
    suspend fun tariffs(): ApiEnvelope<List<Tarif>>

    /**
     * By default this asks for the first 50 clients with no search. PagedClients echoes page,
     * limit and total, so a caller can count pages: for example, total 120 with limit 50 gives 3
     * pages.
     */
    @GET("clients/list.php")
    suspend fun clients(
        @Query("search") search: String = "",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50
    ): ApiEnvelope<PagedClients>

    @GET("clients/get.php")
    suspend fun client(@Query("client_code") code: String): ApiEnvelope<Client>

    @POST("clients/create.php")
    suspend fun createClient(@Body request: CreateClientRequest): ApiEnvelope<Client>

    /**
     * Unlike most writes, the caller must supply the key, which Retrofit sends as the
     * X-Idempotency-Key header on this request only.
     */
    @POST("tickets/create.php")
    suspend fun classicTicket(
        @Header("X-Idempotency-Key") key: String,
        @Body request: ClassicTicketRequest
    ): ApiEnvelope<ClassicTicketSale>

    /**
     * Hits the same tickets/list.php as classicTickets but parses the payload as a paged object
     * with totals, and always sends include_summary, 1 by default.
     */
    @GET("tickets/list.php")
    suspend fun classicTicketHistory(
        @Query("page") page: Int = 1,
        @Query("search") search: String = "",
        @Query("date_from") from: String = "",
        @Query("date_to") to: String = "",
        @Query("state") state: String = "",
        @Query("include_summary") summary: Int = 1
    ): ApiEnvelope<PagedClassicTickets>

    /**
     * Sends only page and reads the payload as a bare list of sales rather than a
     * PagedClassicTickets object.
     */
    @GET("tickets/list.php")
    suspend fun classicTickets(
        @Query("page") page: Int = 1
    ): ApiEnvelope<List<ClassicTicketSale>>

    /**
     * Looks a ticket up by request_key sent as a query value, not through the header used when
     * creating it.
     */
    @GET("tickets/status.php")
    suspend fun classicTicketStatus(
        @Query("request_key") key: String
    ): ApiEnvelope<ClassicTicketStatus>

    @GET("client/dashboard.php")
    suspend fun clientDashboard(): ApiEnvelope<ClientDashboard>

    @POST("client/promotions/claim.php")
    suspend fun claimClientPromotion(): ApiEnvelope<PromotionClaimResult>

    @POST("client/coffres/cancel.php")
    suspend fun cancelCoffreIntent(
        @Body request: CoffreIntentTokenRequest
    ): ApiEnvelope<Map<String, Boolean>>

    @POST("client/rewards/redeem.php")
    suspend fun redeemClientReward(
        @Body request: RewardRedeemRequest
    ): ApiEnvelope<RewardRedeemResult>

    @GET("client/support/messages.php")
    suspend fun clientSupportMessages(): ApiEnvelope<SupportThread>

    @POST("client/support/send.php")
    suspend fun sendClientSupportMessage(
        @Body request: SupportSendRequest
    ): ApiEnvelope<SupportThread>

    @POST("client/tickets/claim.php")
    suspend fun claimTicketPoints(
        @Body request: TicketPointsClaimRequest
    ): ApiEnvelope<TicketPointsClaimResult>

    @GET("client/vouchers/get.php")
    suspend fun clientVoucher(
        @Query("token") token: String
    ): ApiEnvelope<ClientVoucher>

    @POST("client/vouchers/redeem.php")
    suspend fun redeemClientVoucher(
        @Body request: VoucherTokenRequest
    ): ApiEnvelope<RechargeResult>

    @GET("client/status.php")
    suspend fun clientStatus(): ApiEnvelope<ClientTimeBalance>

    @POST("client/auth/login.php")
    suspend fun clientLogin(
        @Body request: ClientLoginRequest
    ): ApiEnvelope<ClientLoginResult>

    @POST("client/auth/refresh.php")
    suspend fun clientRefresh(
        @Body request: RefreshRequest
    ): ApiEnvelope<ClientLoginResult>

    @POST("client/auth/logout.php")
    suspend fun clientLogout(
        @Body request: RefreshRequest
    ): ApiEnvelope<Map<String, String>>

    @GET("client/auth/me.php")
    suspend fun clientMe(): ApiEnvelope<Client>

    @GET("client/coffres/options.php")
    suspend fun clientCoffreOptions(): ApiEnvelope<ClientPaymentOptions>

    @POST("client/coffres/create.php")
    suspend fun createCoffreIntent(
        @Body request: CoffreIntentRequest
    ): ApiEnvelope<CoffreIntent>

    @GET("client/coffres/status.php")
    suspend fun coffreIntentStatus(
        @Query("token") token: String
    ): ApiEnvelope<CoffreIntent>

    @POST("clients/reset-device.php")
    suspend fun resetClientDevice(
        @Body request: ResetClientDeviceRequest
    ): ApiEnvelope<ResetClientDeviceResult>

    @POST("client/payments/create.php")
    suspend fun clientOnlinePayment(
        @Body request: ClientOnlinePaymentRequest
    ): ApiEnvelope<PaymentLink>

    /**
     * Follows the same pattern as classicTicket: the caller provides the X-Idempotency-Key value
     * for each recharge.
     */
    @POST("recharges/create.php")
    suspend fun recharge(
        @Header("X-Idempotency-Key") key: String,
        @Body request: RechargeRequest
    ): ApiEnvelope<RechargeResult>

    @GET("recharges/list.php")
    suspend fun recharges(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 5,
        @Query("search") search: String = "",
        @Query("date_from") dateFrom: String = "",
        @Query("date_to") dateTo: String = ""
    ): ApiEnvelope<PagedRecharges>

    // ── Tickets Hybrides ─────────────────────────────────────────────────────
    @GET("tickets/admin-list.php")
    suspend fun hybridAccounts(
        @Query("page") page: Int = 1,
        @Query("search") search: String = ""
    ): ApiEnvelope<PagedHybridAccounts>

    /**
     * Sends the toggle as a JSON body. The reply carries the user id, the resulting enabled flag
     * and a message.
     */
    @POST("tickets/admin-toggle.php")
    suspend fun setHybridEnabled(
        @Body request: HybridToggleRequest
    ): ApiEnvelope<HybridToggleResult>
}
