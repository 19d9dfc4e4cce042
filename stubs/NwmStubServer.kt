// Stand-in for the NWM API server, which drives hotspot routers and payment providers: it serves every
// path of NwmApi from in-memory data that the calls change. It also stands in for the site router's
// hotspot login page (POST <hotspotUrl>/login), for the payment provider's pages (/pay/<uuid>, unpaid
// until a test calls POST /stub/payments/<uuid>/pay) and for the coffre cash box (an intent stays
// PENDING until a test calls POST /stub/coffres/<token>/insert?amount=N).
package com.elvelor.nwm.stub

import com.elvelor.nwm.data.*
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

private const val ORG = "site-demo"
private const val SITE = "Site Démo"
private const val SITE_ID = 1
private val FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private val ALL = listOf("clients.view", "clients.recharge", "tariffs.view", "sales.recharges.view", "resellers.wallet.self")

private fun now() = LocalDateTime.now()
private fun LocalDateTime.text() = format(FMT)
private fun String.has(s: String) = contains(s, ignoreCase = true)
private fun <T> List<T>.page(page: Int, limit: Int) = drop((page - 1) * limit).take(limit)

private class Refused(val code: Int, message: String) : Exception(message)
private fun fail(code: Int, message: String): Nothing = throw Refused(code, message)

private class Staff(
    val id: Int, val nom: String, val username: String, val password: String, val role: String,
    val permissions: List<String>, var hybrid: Boolean,
) {
    var balance = 0.0
    var funded = 0.0
    var earned = 0.0
    val txs = mutableListOf<WalletTransaction>()
    val withdrawals = mutableListOf<CommissionWithdrawal>()
    fun user() = User(id, nom, username, role, SITE_ID, permissions, hybrid)
}

private class Account(val id: Int, val code: String, val nom: String, val phone: String, val password: String, val createdAt: LocalDateTime) {
    var until: LocalDateTime = createdAt
    var mac: String? = null
    var online = false
    var gift: PromotionGift? = null
    val points = mutableListOf<ClientPointTransaction>()
    val support = mutableListOf<SupportMessage>()
    fun secondsLeft() = Duration.between(now(), until).seconds.coerceAtLeast(0)
    fun dto() = Client(
        id, code, nom, phone, if (secondsLeft() > 0) "ACTIF" else "INACTIF", SITE, SITE_ID, password,
        createdAt.text(), points.sumOf { it.points },
    )
}

private class Sale(
    val id: Int, val account: Account, val tarif: Tarif, val seller: Staff?, val mode: String,
    val at: LocalDateTime, val commission: Double, val reference: String?,
)

private class Ticket(
    val id: Long, val key: String, val tarif: Tarif, val seller: Staff, val username: String, val password: String,
    val at: LocalDateTime, val commission: Double,
) {
    var claimedBy: Account? = null
    val expires: LocalDateTime get() = at.plusMinutes(tarif.dureeMinutes.toLong())
    val state get() = if (now().isAfter(expires)) "EXPIRED" else "READY"
    fun dto() = ClassicTicketSale(
        id, tarif.montant, tarif.nom, state, tarif.dureeMinutes, at.text(), expires.text(), commission, tarif.id, key,
        username = username, password = password,
    )
}

private class Payment(val uuid: String, val amount: Double, val staff: Staff?, val account: Account?, val tarif: Tarif?) {
    var paid = false
}

private class Intent(val token: String, val account: Account, val coffre: CoffreOption, val tarif: Tarif, val at: LocalDateTime) {
    var received = 0
    var status = "PENDING"
    var rechargeId: Int? = null
    val expires: LocalDateTime get() = at.plusMinutes(15)
    val state get() = if (status == "PENDING" && now().isAfter(expires)) "EXPIRED" else status
}

private class Voucher(val token: String, val tarif: Tarif, val coffre: CoffreOption) {
    var status = "ACTIVE"
}

private class Session(val kind: String, val id: Int, var refresh: String)

private class Req(val ex: HttpExchange, val path: String, val q: Map<String, String>, val body: String) {
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun int(name: String, default: Int) = q[name]?.toIntOrNull()?.takeIf { it > 0 } ?: default
    fun text(name: String) = q[name].orEmpty().trim()
    fun dates(from: String, to: String): ClosedRange<LocalDate> {
        fun day(name: String) = text(name).takeIf { it.isNotEmpty() }?.let {
            runCatching { LocalDate.parse(it) }.getOrNull() ?: fail(422, "Date invalide : utilisez le format AAAA-MM-JJ.")
        }
        return (day(from) ?: LocalDate.MIN)..(day(to) ?: LocalDate.MAX)
    }
}

class NwmStubServer(private val tokenSeconds: Long = System.getProperty("nwm.stub.tokenSeconds")?.toLong() ?: 900) {
    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val root = http.address.let { a ->
        val host = a.address.hostAddress.let { if (a.address is Inet6Address) "[$it]" else it }
        "http://$host:${a.port}"
    }
    val baseUrl = "$root/api/"
    val hotspotUrl = "$root/hotspot"

    private var nextId = 0
    private fun id() = ++nextId
    private val access = HashMap<String, Pair<Session, Long>>()
    private val refreshTokens = HashMap<String, Session>()
    private val tariffs = listOf(
        Tarif(1, "1 heure", "1H", 200.0, 60, 0.10, SITE),
        Tarif(2, "1 jour", "1J", 500.0, 1440, 0.10, SITE),
        Tarif(3, "1 semaine", "7J", 2000.0, 10080, 0.10, SITE),
        Tarif(4, "1 mois", "30J", 6000.0, 43200, 0.05, SITE),
    )
    private val coffres = listOf(
        CoffreOption(1, "CF-01", "Coffre Marché", now().minusMinutes(2).text()),
        CoffreOption(2, "CF-02", "Coffre Gare", now().minusMinutes(5).text()),
    )
    private val rewards = listOf(
        ClientReward(1, "1 heure offerte", "Une heure de Wi-Fi contre vos points", 50.0, 60),
        ClientReward(2, "1 jour offert", "Une journée de Wi-Fi contre vos points", 300.0, 1440),
    )
    private val staff = listOf(
        Staff(1, "Admin Démo", "admin", "admin123", "ADMIN", ALL, true),
        Staff(2, "Vendeur Démo", "vendeur", "vendeur123", "VENDEUR", ALL - "resellers.wallet.self", false),
        Staff(3, "Revendeur Démo", "revendeur", "revendeur123", "REVENDEUR", ALL, true),
    )
    private val accounts = mutableListOf(
        Account(1, "C1001", "Awa Koné", "97000001", "1234", now().minusDays(30)),
        Account(2, "C1002", "Koffi Mensah", "97000002", "5678", now().minusDays(20)),
        Account(3, "C1003", "Fatou Diallo", "97000003", "4321", now().minusDays(10)),
    )
    private val vouchers = listOf(Voucher("BON-A1B2C3", tariffs[1], coffres[0]), Voucher("BON-D4E5F6", tariffs[0], coffres[1]))
    private val sales = mutableListOf<Sale>()
    private val tickets = mutableListOf<Ticket>()
    private val rechargeResults = HashMap<String, RechargeResult>()
    private val payments = HashMap<String, Payment>()
    private val intents = HashMap<String, Intent>()

    init {
        val (admin, vendeur, revendeur) = staff
        val (awa, koffi, fatou) = accounts
        val day = { n: Long, h: Int, m: Int -> LocalDate.now().minusDays(n).atTime(h, m) }
        awa.mac = "A4:5E:60:C1:10:01"
        koffi.mac = "A4:5E:60:C1:10:02"
        awa.points += ClientPointTransaction(id().toLong(), "BONUS", 120.0, "Points de bienvenue", day(5, 9, 0).text())
        awa.gift = PromotionGift(1, "Bienvenue sur le Wi-Fi", "30 minutes offertes à l’inscription", 30, "AVAILABLE", now().plusDays(7).text(), true)
        fund(revendeur, 10000.0, day(3, 8, 0))
        recharge(koffi, tariffs[2], revendeur, "STAFF", day(3, 9, 15))
        recharge(fatou, tariffs[0], admin, "STAFF", day(2, 11, 0))
        recharge(awa, tariffs[2], vendeur, "STAFF", day(1, 18, 40))
        tickets += Ticket(id().toLong(), "seed-ticket-1", tariffs[0], admin, "T12345", "482913", day(2, 16, 20), 0.0)
    }

    fun start(): NwmStubServer {
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    // ── Plumbing ───────────────────────────────────────────────────────────────────────────────

    private fun params(raw: String?) = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun send(ex: HttpExchange, code: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun handle(ex: HttpExchange) = synchronized(this) {
        try {
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val post = ex.requestMethod == "POST"
            when {
                path.startsWith("/api/") -> {
                    val data = api(Req(ex, path.removePrefix("/api/"), params(ex.requestURI.rawQuery), body))
                    send(ex, 200, "application/json", gson.toJson(ApiEnvelope(true, data)))
                }
                path == "/hotspot/login" && post -> hotspotLogin(ex, params(body))
                path.startsWith("/pay/") -> {
                    val p = payments[path.removePrefix("/pay/")] ?: fail(404, "Paiement introuvable.")
                    val title = if (p.paid) "Paiement effectué" else "Paiement en attente"
                    send(ex, 200, "text/html", "<html><body><h1>$title</h1><p>Montant : ${p.amount.toInt()} F</p></body></html>")
                }
                post && path.startsWith("/stub/") -> {
                    val data = testCall(path.removePrefix("/stub/").split('/'), params(ex.requestURI.rawQuery))
                    send(ex, 200, "application/json", gson.toJson(ApiEnvelope(true, data)))
                }
                else -> fail(404, "Page introuvable.")
            }
        } catch (e: Refused) {
            send(ex, e.code, "application/json", gson.toJson(ApiEnvelope<Any>(false, null, e.message)))
        } catch (e: Exception) {
            send(ex, 500, "application/json", gson.toJson(ApiEnvelope<Any>(false, null, "Erreur interne : ${e.message}")))
        } finally {
            ex.close()
        }
    }

    private inline fun <reified T> Req.body(): T =
        runCatching { gson.fromJson(body, T::class.java) }.getOrNull() ?: fail(400, "Requête invalide.")

    private fun issue(kind: String, id: Int, session: Session? = null): Pair<String, String> {
        val token = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        val s = session?.also { refreshTokens.remove(it.refresh); it.refresh = refresh } ?: Session(kind, id, refresh)
        access[token] = s to System.currentTimeMillis() + tokenSeconds * 1000
        refreshTokens[refresh] = s
        return token to refresh
    }

    private fun Req.refreshed(kind: String): Pair<Session, Pair<String, String>> {
        val s = refreshTokens[body<RefreshRequest>().refreshToken.orEmpty()]?.takeIf { it.kind == kind }
            ?: fail(401, "Session expirée. Reconnectez-vous.")
        return s to issue(kind, s.id, s)
    }

    private fun Req.session(kind: String): Session {
        val token = header("Authorization")?.removePrefix("Bearer")?.trim()
        val (s, expiry) = token?.let { access[it] } ?: fail(401, "Session invalide. Reconnectez-vous.")
        if (System.currentTimeMillis() > expiry) fail(401, "Session expirée.")
        if (s.kind != kind) fail(403, if (kind == "CLIENT") "Réservé aux comptes clients." else "Réservé au personnel du site.")
        return s
    }

    private fun Req.staff(permission: String? = null): Staff {
        val id = session("STAFF").id
        val u = staff.first { it.id == id }
        if (permission != null && !u.user().can(permission)) fail(403, "Accès refusé : permission « $permission » requise.")
        return u
    }

    private fun Req.admin() = staff().also { if (it.role != "ADMIN") fail(403, "Réservé à l’administrateur.") }

    private fun Req.reseller() = staff("resellers.wallet.self").also {
        if (it.role != "REVENDEUR") fail(403, "Le portefeuille est réservé aux revendeurs.")
    }

    private fun Req.seller() = staff().also { if (!it.hybrid) fail(403, "La vente de tickets n’est pas activée pour ce compte.") }

    private fun Req.account() = session("CLIENT").id.let { id -> accounts.first { it.id == id } }

    private fun Req.key(fromBody: String?) = header("X-Idempotency-Key")?.takeIf { it.isNotBlank() }
        ?: fromBody?.takeIf { it.isNotBlank() } ?: fail(400, "Clé d’idempotence manquante.")

    private fun mine(u: Staff, seller: Staff?) = u.role == "ADMIN" || seller === u
    private fun tarif(id: Int) = tariffs.find { it.id == id } ?: fail(404, "Tarif introuvable.")
    private fun client(code: String?) = accounts.find { it.code.equals(code?.trim(), true) } ?: fail(404, "Client introuvable.")

    // ── What the calls do ──────────────────────────────────────────────────────────────────────

    private fun fund(u: Staff, amount: Double, at: LocalDateTime) {
        u.balance += amount
        u.funded += amount
        u.txs += WalletTransaction(id().toLong(), "FUNDING", amount, 0.0, u.balance, createdAt = at.text())
    }

    /** A reseller pays the tariff from the wallet and earns its commission. */
    private fun charge(u: Staff, tarif: Tarif, type: String, code: String?, at: LocalDateTime): Double {
        if (u.role != "REVENDEUR") return 0.0
        if (u.balance < tarif.montant) fail(422, "Solde insuffisant : ${u.balance.toInt()} F disponibles, ${tarif.montant.toInt()} F nécessaires.")
        val commission = tarif.commissionRate * tarif.montant
        u.balance -= tarif.montant
        u.earned += commission
        u.txs += WalletTransaction(id().toLong(), type, -tarif.montant, commission, u.balance, code, tarif.nom, at.text())
        return commission
    }

    private fun addTime(a: Account, minutes: Int, at: LocalDateTime = now()) {
        a.until = maxOf(a.until, at).plusMinutes(minutes.toLong())
    }

    private fun recharge(a: Account, tarif: Tarif, seller: Staff?, mode: String, at: LocalDateTime = now(), reference: String? = null): Sale {
        val commission = seller?.let { charge(it, tarif, "RECHARGE", a.code, at) } ?: 0.0
        addTime(a, tarif.dureeMinutes, at)
        return Sale(id(), a, tarif, seller, mode, at, commission, reference).also { sales += it }
    }

    private fun span(seconds: Long): String {
        val m = seconds / 60
        val (d, h, min) = Triple(m / 1440, m % 1440 / 60, m % 60)
        return listOfNotNull("$d j".takeIf { d > 0 }, "$h h".takeIf { h > 0 }, "$min min".takeIf { min > 0 || m < 60 }).joinToString(" ")
    }

    private fun summary(u: Staff): CommissionSummary {
        val paid = u.withdrawals.filter { it.status == "PAID" }.sumOf { it.amount }
        val pending = u.withdrawals.filter { it.status == "PENDING" }.sumOf { it.amount }
        return CommissionSummary(u.earned, paid, pending, u.earned - paid - pending)
    }

    private fun Req.wallet(u: Staff): WalletResult {
        val page = int("page", 1)
        val limit = int("limit", 5).coerceAtMost(100)
        val withdrawalPage = int("withdrawal_page", 1)
        val status = text("withdrawal_status")
        val range = dates("withdrawal_from", "withdrawal_to")
        val withdrawals = u.withdrawals.filter {
            (status.isEmpty() || it.status.equals(status, true)) && LocalDateTime.parse(it.requestedAt, FMT).toLocalDate() in range
        }.reversed()
        val txs = u.txs.reversed()
        return WalletResult(
            Wallet(u.id, u.balance, u.funded, u.earned, SITE), summary(u), withdrawals.page(withdrawalPage, 5), withdrawalPage, 5,
            withdrawals.size, status, text("withdrawal_from"), text("withdrawal_to"), txs.page(page, limit), page, limit, txs.size,
        )
    }

    private fun dashboard(a: Account) = ClientDashboard(
        a.dto(), a.gift,
        sales.filter { it.account === a }.sortedByDescending { it.at }.map { ClientRecharge(it.at.text(), it.tarif.montant, it.tarif.nom) },
        rewards, a.points.reversed(), accounts.filter { it.phone == a.phone }.map { it.dto() },
    )

    private fun thread(a: Account) = SupportThread(
        a.support.lastOrNull()?.let { SupportConversation(a.id.toLong(), "OPEN", SITE, 0, it.createdAt) }, a.support.toList(),
    )

    private fun intentDto(i: Intent): CoffreIntent {
        val expected = i.tarif.montant.toInt()
        val state = i.state
        return CoffreIntent(
            i.token, i.account.code, i.account.phone.take(2) + "****" + i.account.phone.takeLast(2), expected, i.received,
            (expected - i.received).coerceAtLeast(0), state, "Délai de paiement dépassé.".takeIf { state == "EXPIRED" },
            i.expires.text(), Duration.between(now(), i.expires).seconds.coerceAtLeast(0).toInt(), i.coffre.id, i.coffre.nom,
            i.tarif.id, i.tarif.nom, i.tarif.dureeMinutes, SITE, i.rechargeId,
        )
    }

    private fun link(p: Payment): PaymentLink {
        payments[p.uuid] = p
        return PaymentLink(p.uuid, "$root/pay/${p.uuid}")
    }

    private fun voucher(token: String?) = vouchers.find { it.token == token?.trim() } ?: fail(404, "Bon introuvable.")

    private fun hotspotLogin(ex: HttpExchange, form: Map<String, String>) {
        val a = accounts.find { it.code.equals(form["username"], true) && it.password == form["password"] }
        if (a == null) return send(ex, 403, "text/html", "<html><body>Identifiant ou mot de passe incorrect.</body></html>")
        a.online = true
        send(ex, 200, "text/html", "<html><body>Vous êtes connecté.</body></html>")
    }

    /** The test-only calls: a provider confirms a payment, money goes into a coffre. */
    private fun testCall(parts: List<String>, q: Map<String, String>): Any = when {
        parts.size == 3 && parts[0] == "payments" && parts[2] == "pay" -> {
            val p = payments[parts[1]] ?: fail(404, "Paiement introuvable.")
            if (p.paid) fail(409, "Paiement déjà effectué.")
            p.paid = true
            p.staff?.let { fund(it, p.amount, now()) }
            p.account?.let { recharge(it, p.tarif!!, null, "ONLINE", reference = p.uuid) }
            mapOf("uuid" to p.uuid, "status" to "PAID")
        }
        parts.size == 3 && parts[0] == "coffres" && parts[2] == "insert" -> {
            val i = intents[parts[1]] ?: fail(404, "Demande introuvable.")
            if (i.state != "PENDING") fail(409, "Cette demande n’attend plus de paiement.")
            i.received += q["amount"]?.toIntOrNull()?.takeIf { it > 0 } ?: fail(422, "Montant invalide.")
            if (i.received >= i.tarif.montant) {
                i.status = "COMPLETED"
                i.rechargeId = recharge(i.account, i.tarif, null, "COFFRE", reference = i.token).id
            }
            intentDto(i)
        }
        else -> fail(404, "Page introuvable.")
    }

    // ── The API ────────────────────────────────────────────────────────────────────────────────

    private fun api(r: Req): Any? {
        if (r.path != "app/version.php" && r.header("X-Organization")?.trim()?.lowercase() != ORG) fail(404, "Organisation inconnue.")
        return when (r.path) {
            "app/version.php" -> {
                val channel = r.text("channel").takeIf { it == "staff" || it == "client" } ?: fail(422, "Canal inconnu.")
                AppVersion(26, "1.0.26", "$root/apk/nwm-$channel-1.0.26.apk", "Une nouvelle version est disponible.")
            }
            "auth/login.php" -> {
                val b = r.body<LoginRequest>()
                val u = staff.find { it.username.equals(b.username?.trim(), true) && it.password == b.password }
                    ?: fail(401, "Identifiant ou mot de passe incorrect.")
                val (token, refresh) = issue("STAFF", u.id)
                LoginResult(token, refresh, u.user())
            }
            "auth/refresh.php" -> {
                val (s, tokens) = r.refreshed("STAFF")
                LoginResult(tokens.first, tokens.second, staff.first { it.id == s.id }.user())
            }
            "auth/logout.php", "client/auth/logout.php" -> {
                refreshTokens.remove(r.body<RefreshRequest>().refreshToken.orEmpty())?.let { s -> access.values.removeIf { it.first === s } }
                mapOf("message" to "Déconnexion effectuée.")
            }
            "auth/me.php" -> r.staff().user()
            "clients/list.php" -> {
                r.staff("clients.view")
                val search = r.text("search")
                val page = r.int("page", 1)
                val limit = r.int("limit", 50).coerceAtMost(100)
                val rows = accounts.filter { search.isEmpty() || it.nom.has(search) || it.code.has(search) || it.phone.has(search) }.reversed()
                PagedClients(page, limit, rows.size, rows.page(page, limit).map { it.dto() })
            }
            "clients/get.php" -> r.staff("clients.view").let { client(r.q["client_code"]).dto() }
            "clients/create.php" -> {
                r.staff("clients.view")
                val b = r.body<CreateClientRequest>()
                val (nom, phone) = b.nom.orEmpty().trim() to b.telephone.orEmpty().trim()
                if (nom.isEmpty() || phone.isEmpty()) fail(422, "Le nom et le téléphone du client sont obligatoires.")
                val id = accounts.maxOf { it.id } + 1
                Account(id, "C${1000 + id}", nom, phone, (1000..9999).random().toString(), now()).also { accounts += it }.dto()
            }
            "clients/reset-device.php" -> {
                r.staff("clients.view")
                val a = client(r.body<ResetClientDeviceRequest>().clientCode)
                a.mac = null
                a.online = false
                ResetClientDeviceResult(a.code, "Appareil de ${a.nom} réinitialisé : le client peut se connecter avec un nouvel appareil.")
            }
            "tarifs/list.php" -> r.staff("tariffs.view").let { tariffs }
            "recharges/create.php" -> {
                val u = r.staff("clients.recharge")
                val b = r.body<RechargeRequest>()
                rechargeResults[r.key(b.idempotencyKey)] ?: run {
                    val a = client(b.clientCode)
                    val t = tarif(b.tarifId)
                    val s = recharge(a, t, u, "STAFF")
                    RechargeResult(
                        s.id, a.code, t.montant, t.dureeMinutes * 60L, s.commission, u.balance.takeIf { u.role == "REVENDEUR" },
                        "Recharge ${t.nom} appliquée au client ${a.code}.",
                    ).also { rechargeResults[r.key(b.idempotencyKey)] = it }
                }
            }
            "recharges/receipt.php" -> {
                val u = r.staff("sales.recharges.view")
                val s = sales.find { it.id == r.int("id", 0) && mine(u, it.seller) } ?: fail(404, "Reçu introuvable.")
                val a = s.account
                Receipt(
                    s.id, a.code, a.nom, a.phone, SITE, s.tarif.nom, s.tarif.dureeMinutes, s.tarif.montant, s.at.text(), s.seller?.nom,
                    s.mode, "SUCCESS", s.reference.takeIf { s.mode == "ONLINE" }, a.password,
                )
            }
            "recharges/list.php" -> {
                val u = r.staff("sales.recharges.view")
                val search = r.text("search")
                val range = r.dates("date_from", "date_to")
                val page = r.int("page", 1)
                val limit = r.int("limit", 5).coerceAtMost(100)
                val rows = sales.filter {
                    mine(u, it.seller) && it.at.toLocalDate() in range && (search.isEmpty() || it.account.code.has(search) ||
                        it.account.nom.has(search) || it.account.phone.has(search) || it.tarif.nom.has(search))
                }.sortedByDescending { it.at }
                PagedRecharges(page, limit, rows.size, rows.sumOf { it.tarif.montant }, rows.page(page, limit).map {
                    RechargeHistory(it.id, it.tarif.montant, it.at.text(), it.account.code, it.account.nom, it.tarif.nom, it.tarif.profil, it.seller?.nom, it.commission)
                })
            }
            "recharges/daily.php" -> {
                val u = r.staff("sales.recharges.view")
                (0 until r.int("days", 1).coerceAtMost(366)).map { n ->
                    val day = LocalDate.now().minusDays(n.toLong())
                    val rs = sales.filter { mine(u, it.seller) && it.at.toLocalDate() == day }
                    val ts = tickets.filter { mine(u, it.seller) && it.at.toLocalDate() == day }
                    val (rechargeTotal, ticketTotal) = rs.sumOf { it.tarif.montant } to ts.sumOf { it.tarif.montant }
                    DailySale(
                        day.toString(), rechargeTotal + ticketTotal, rs.size + ts.size, rs.sumOf { it.commission } + ts.sumOf { it.commission },
                        rs.size, rechargeTotal, ts.size, ticketTotal,
                    )
                }
            }
            "resellers/wallet.php" -> r.wallet(r.reseller())
            "resellers/withdraw.php" -> {
                val u = r.reseller()
                val b = r.body<WithdrawalRequest>()
                val available = summary(u).available
                if (b.amount <= 0) fail(422, "Montant invalide.")
                if (b.amount > available) fail(422, "Montant supérieur à la commission disponible (${available.toInt()} F).")
                if (b.phone.isNullOrBlank() || b.operator.isNullOrBlank()) fail(422, "Indiquez le numéro et l’opérateur Mobile Money.")
                val w = CommissionWithdrawal(id().toLong(), b.amount, b.phone.trim(), b.operator.trim(), "PENDING", now().text())
                u.withdrawals += w
                WithdrawalResult(w.id, w.amount, w.status, summary(u).available)
            }
            "resellers/fund.php" -> {
                val u = r.reseller()
                val amount = r.body<FundingRequest>().amount
                if (amount < 1000) fail(422, "Le montant minimum de rechargement est de 1000 F.")
                link(Payment(UUID.randomUUID().toString(), amount, u, null, null))
            }
            "tickets/create.php" -> {
                val u = r.seller()
                val b = r.body<ClassicTicketRequest>()
                val key = r.key(b.idempotencyKey)
                (tickets.find { it.key == key } ?: run {
                    val t = tarif(b.tarifId)
                    val at = now()
                    val commission = charge(u, t, "TICKET", null, at)
                    var username: String
                    do username = "T" + (10000..99999).random() while (tickets.any { it.username == username })
                    Ticket(id().toLong(), key, t, u, username, (100000..999999).random().toString(), at, commission).also { tickets += it }
                }).dto()
            }
            "tickets/status.php" -> {
                r.seller()
                val t = tickets.find { it.key == r.text("request_key") }
                ClassicTicketStatus(t != null, false, t?.id, t?.tarif?.id, t?.state)
            }
            "tickets/list.php" -> {
                val u = r.seller()
                val page = r.int("page", 1)
                val search = r.text("search")
                val state = r.text("state")
                val range = r.dates("date_from", "date_to")
                val rows = tickets.filter {
                    mine(u, it.seller) && it.at.toLocalDate() in range &&
                        (search.isEmpty() || it.username.has(search) || it.tarif.nom.has(search) || it.id.toString() == search) &&
                        (state.isEmpty() || it.state == state || state == "DONE" && it.state in listOf("EXPIRED", "DELETED"))
                }.sortedByDescending { it.at }
                val items = rows.page(page, 20).map { it.dto() }
                if ("include_summary" !in r.q) items
                else PagedClassicTickets(page, 20, rows.size, rows.sumOf { it.tarif.montant }, rows.sumOf { it.commission }, items)
            }
            "tickets/admin-list.php" -> {
                r.admin()
                val search = r.text("search")
                val page = r.int("page", 1)
                val rows = staff.filter { it.role != "ADMIN" && (search.isEmpty() || it.nom.has(search) || it.username.has(search)) }
                PagedHybridAccounts(page, 20, rows.size, rows.page(page, 20).map {
                    HybridAdminAccount(it.id, it.nom, it.username, it.role, SITE_ID, SITE, it.hybrid)
                })
            }
            "tickets/admin-toggle.php" -> {
                r.admin()
                val b = r.body<HybridToggleRequest>()
                val u = staff.find { it.id == b.userId && it.role != "ADMIN" } ?: fail(404, "Compte introuvable.")
                u.hybrid = b.enabled
                HybridToggleResult(u.id, u.hybrid, "Vente de tickets ${if (u.hybrid) "activée" else "désactivée"} pour ${u.nom}.")
            }
            "client/auth/login.php" -> {
                val b = r.body<ClientLoginRequest>()
                val id = b.identifier.orEmpty().trim()
                val a = accounts.find { (it.code.equals(id, true) || it.phone == id) && it.password == b.password }
                    ?: fail(401, "Identifiant ou mot de passe incorrect.")
                val (token, refresh) = issue("CLIENT", a.id)
                ClientLoginResult(token, refresh, a.dto())
            }
            "client/auth/refresh.php" -> {
                val (s, tokens) = r.refreshed("CLIENT")
                ClientLoginResult(tokens.first, tokens.second, accounts.first { it.id == s.id }.dto())
            }
            "client/auth/me.php" -> r.account().dto()
            "client/dashboard.php" -> dashboard(r.account())
            "client/status.php" -> {
                val a = r.account()
                val left = a.secondsLeft()
                val profile = sales.lastOrNull { it.account === a }?.tarif?.profil ?: "-"
                ClientTimeBalance(a.online && left > 0, remaining = span(left), profile = profile, registeredMac = a.mac ?: "-")
            }
            "client/rewards/redeem.php" -> {
                val a = r.account()
                val reward = rewards.find { it.id == r.body<RewardRedeemRequest>().rewardId } ?: fail(404, "Récompense introuvable.")
                if (a.points.sumOf { it.points } < reward.pointsCost) fail(422, "Points insuffisants : il faut ${reward.pointsCost.toInt()} points.")
                a.points += ClientPointTransaction(id().toLong(), "REDEEM", -reward.pointsCost, reward.nom, now().text())
                addTime(a, reward.durationMinutes)
                RewardRedeemResult(reward.nom, a.secondsLeft(), dashboard(a))
            }
            "client/promotions/claim.php" -> {
                val a = r.account()
                val gift = a.gift?.takeIf { it.claimable } ?: fail(409, "Aucun cadeau à réclamer.")
                a.gift = gift.copy(status = "CLAIMED", claimable = false)
                addTime(a, gift.minutes)
                PromotionClaimResult(gift.campaignName, gift.minutes, a.secondsLeft(), false, dashboard(a))
            }
            "client/tickets/claim.php" -> {
                val a = r.account()
                val b = r.body<TicketPointsClaimRequest>()
                val t = tickets.find { it.username.equals(b.ticketUsername?.trim(), true) && it.password == b.ticketPassword?.trim() }
                    ?: fail(422, "Ticket introuvable ou mot de passe incorrect.")
                val points = Math.floor(t.tarif.montant / 100)
                if (t.claimedBy != null && t.claimedBy !== a) fail(409, "Les points de ce ticket ont déjà été pris par un autre compte.")
                val already = t.claimedBy != null
                if (!already) {
                    t.claimedBy = a
                    a.points += ClientPointTransaction(id().toLong(), "TICKET", points, "Ticket ${t.username}", now().text())
                }
                TicketPointsClaimResult(points, already, dashboard(a))
            }
            "client/vouchers/get.php" -> {
                val a = r.account()
                val v = voucher(r.q["token"])
                ClientVoucher(v.token, v.status, v.tarif.montant, v.tarif.nom, v.tarif.dureeMinutes, SITE, v.coffre.nom, a.id, a.code)
            }
            "client/vouchers/redeem.php" -> {
                val a = r.account()
                val v = voucher(r.body<VoucherTokenRequest>().token)
                if (v.status != "ACTIVE") fail(409, "Ce bon a déjà été utilisé.")
                v.status = "USED"
                val s = recharge(a, v.tarif, null, "VOUCHER", reference = v.token)
                RechargeResult(s.id, a.code, v.tarif.montant, v.tarif.dureeMinutes * 60L, message = "Bon utilisé : ${v.tarif.nom} ajouté à votre compte.")
            }
            "client/coffres/options.php" -> ClientPaymentOptions(r.account().dto(), coffres, tariffs)
            "client/coffres/create.php" -> {
                val a = r.account()
                val b = r.body<CoffreIntentRequest>()
                val coffre = coffres.find { it.id == b.coffreId } ?: fail(404, "Coffre introuvable.")
                val i = Intent(UUID.randomUUID().toString().replace("-", "").take(16), a, coffre, tarif(b.tarifId), now())
                intents[i.token] = i
                intentDto(i)
            }
            "client/coffres/status.php" -> {
                val a = r.account()
                intentDto(intents[r.text("token")]?.takeIf { it.account === a } ?: fail(404, "Demande introuvable."))
            }
            "client/coffres/cancel.php" -> {
                val a = r.account()
                val i = intents[r.body<CoffreIntentTokenRequest>().token]?.takeIf { it.account === a } ?: fail(404, "Demande introuvable.")
                if (i.state != "PENDING") fail(409, "Cette demande ne peut plus être annulée.")
                i.status = "CANCELLED"
                mapOf("cancelled" to true)
            }
            "client/payments/create.php" -> {
                val a = r.account()
                val t = tarif(r.body<ClientOnlinePaymentRequest>().tarifId)
                link(Payment(UUID.randomUUID().toString(), t.montant, null, a, t))
            }
            "client/support/messages.php" -> thread(r.account())
            "client/support/send.php" -> {
                val a = r.account()
                val text = r.body<SupportSendRequest>().message.orEmpty().trim()
                if (text.isEmpty()) fail(422, "Écrivez votre message avant de l’envoyer.")
                a.support += SupportMessage(id().toLong(), "CLIENT", a.nom, text, now().text())
                thread(a)
            }
            else -> fail(404, "Service introuvable.")
        }
    }
}
