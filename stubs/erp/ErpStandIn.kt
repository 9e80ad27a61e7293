/*
 * ERP stand-in (stubs/erp): a local replacement for the vendor's ERP, for development and tests.
 * Own code, written from the calls the PDV client makes (auth/AuthApiClient, sync/ErpSyncClient,
 * sync/SyncEngine, update/PdvOfflineUpdateClient, update/PdvOfflineUpdateInstaller); it is not the
 * vendor's server. JDK HTTP server (com.sun.net.httpserver), state in memory, seeded from
 * stubs/erp/erp-seed.json, listening on 127.0.0.1 only.
 *
 * This file: the HTTP server, routing, login/JWT sessions, the PDV config answer, the update
 * manifest and installer file, the in-process calls for tests, and main().
 *
 * Start it: main(), port from the first argument or ERP_STANDIN_PORT (0 or unset = a free port);
 * it prints its base URL. Point the program at it with ERP_SYNC_BASE_URL=<base URL>.
 *
 * Billing: the tenant is unpaid - the config answers access_blocked / subscription_blocked (the
 * program then refuses sales itself) - until a test calls markTenantPaid() in-process. No argument,
 * environment variable, file or HTTP route changes that.
 */
package br.com.torlevel.pdvoffline.stubs.erp

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.mindrot.jbcrypt.BCrypt

class ErpStandIn(
    private val requestedPort: Int = 0,
    seedFile: Path? = null,
) {
    private val seed: ErpSeed =
        if (seedFile != null) ErpSeedLoader.parse(Files.readString(seedFile)) else ErpSeedLoader.loadDefault()
    private val state = ErpState(seed)
    private val json = Json { ignoreUnknownKeys = true }

    private class Session(val userId: Long, val expiresAt: Instant)

    private val tokenSecret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val sessions = HashMap<String, Session>()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    private val installerName: String = "TorleVelPDVOffline-Setup-${seed.update.latest_version.ifBlank { "0" }}.exe"

    /** Placeholder installer: plain bytes whose SHA-256 the manifest publishes; it is not a program. */
    private val installerBytes: ByteArray = buildString {
        append("ERP stand-in: arquivo de instalador de demonstracao (nao executavel).\n")
        append("Versao ${seed.update.latest_version}\n")
        repeat(2048) { i -> append("linha ").append(i).append(" do pacote de demonstracao\n") }
    }.toByteArray(StandardCharsets.UTF_8)

    val port: Int
        get() = server?.address?.port ?: error("ERP stand-in nao iniciado.")

    val baseUrl: String
        get() = "http://127.0.0.1:$port"

    @Synchronized
    fun start(): ErpStandIn {
        if (server != null) return this
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "erp-stand-in").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { ex -> handle(ex) }
        http.start()
        server = http
        executor = pool
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ------------------------------------------------------------------ in-process calls for tests

    /** Marks the tenant's subscription as paid. Only reachable from Kotlin code in the same process. */
    fun markTenantPaid() {
        synchronized(state) { state.markTenantPaid() }
    }

    /** Marks the PIX charge with this txid as paid; false when no such charge exists. */
    fun markPixChargePaid(txid: String): Boolean = synchronized(state) { state.markPixPaid(txid) }

    /** Forgets every issued token, as an ERP does when sessions expire; the next call answers 401. */
    fun revokeAllSessions() {
        synchronized(state) { sessions.clear() }
    }

    fun stockOf(productId: Int, warehouseId: Int): BigDecimal = synchronized(state) { state.stockOf(productId, warehouseId) }

    fun importedSaleCount(): Int = synchronized(state) { state.posById.size }

    @Volatile
    private var publishedInstallerSha256: String? = null

    /** The manifest publishes [sha256] instead of the installer's real hash (null: the real one again). */
    fun publishInstallerSha256(sha256: String?) {
        publishedInstallerSha256 = sha256
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private fun handle(ex: HttpExchange) {
        try {
            val method = ex.requestMethod.uppercase()
            val path = ex.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
            if (path.startsWith(DOWNLOAD_PREFIX)) {
                serveInstaller(ex, method, path.removePrefix(DOWNLOAD_PREFIX))
                return
            }
            val query = parseQuery(ex.requestURI.rawQuery)
            val bodyText = ex.requestBody.readBytes().toString(StandardCharsets.UTF_8)
            val auth = ex.requestHeaders.getFirst("Authorization")
            val terminalHeader = ex.requestHeaders.getFirst("X-Pdv-Terminal-Id")
            val reply = try {
                synchronized(state) { route(method, path, query, bodyText, auth, terminalHeader) }
            } catch (r: ApiRefusal) {
                r.reply
            }
            send(ex, reply)
        } catch (e: Exception) {
            runCatching { send(ex, failReply(500, "Erro interno do ERP stand-in: ${e.message ?: e.javaClass.simpleName}")) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, reply: ApiReply) {
        val bytes = reply.body.toString().toByteArray(StandardCharsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.httpStatus, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun serveInstaller(ex: HttpExchange, method: String, name: String) {
        if (method != "GET" || URLDecoder.decode(name, StandardCharsets.UTF_8) != installerName) {
            send(ex, failReply(404, "Arquivo nao encontrado."))
            return
        }
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, installerBytes.size.toLong())
        ex.responseBody.use { it.write(installerBytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
            val k = part.substringBefore('=')
            val v = part.substringAfter('=', "")
            URLDecoder.decode(k, StandardCharsets.UTF_8) to URLDecoder.decode(v, StandardCharsets.UTF_8)
        }

    private fun parseBody(text: String): JsonObject {
        if (text.isBlank()) return JsonObject(emptyMap())
        return try {
            json.parseToJsonElement(text).jsonObject
        } catch (_: Exception) {
            refuse(400, "Corpo da requisicao nao e um objeto JSON valido.")
        }
    }

    private fun expect(method: String, wanted: String) {
        if (method != wanted) refuse(405, "Metodo $method nao permitido nesta rota (use $wanted).")
    }

    private fun route(
        method: String,
        path: String,
        query: Map<String, String>,
        bodyText: String,
        authHeader: String?,
        terminalHeader: String?,
    ): ApiReply {
        val body by lazy { parseBody(bodyText) }
        when (path) {
            "/api/login" -> {
                expect(method, "POST")
                return login(body)
            }
            "/api/pdv-offline/update/manifest" -> {
                expect(method, "GET")
                return manifest()
            }
        }

        val session = authenticate(authHeader)
            ?: return failReply(401, "Token expirado ou invalido (JWT). Faca login novamente.", "Unauthorized")
        val user = seed.users.firstOrNull { it.id == session.userId }
            ?: return failReply(401, "Token expirado ou invalido (JWT). Faca login novamente.", "Unauthorized")

        if (path == "/api/pdv-offline/sync/config") {
            expect(method, "GET")
            return config(user, query["terminal_id"] ?: terminalHeader.orEmpty())
        }

        val nfce = state.nfce
        when (path) {
            "/api/pdv-offline/sync/push" -> {
                expect(method, "POST")
                val terminal = body.str("terminal_id").orEmpty()
                return state.push(terminal, body.arr("events") ?: refuse(422, "Campo 'events' ausente."))
            }
            "/api/pdv-offline/sync/status" -> {
                expect(method, "POST")
                val ids = body.arr("event_ids").orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
                return state.status(ids.take(500))
            }
            "/api/pdv-offline/sync/pull" -> {
                expect(method, "GET")
                val limit = query["limit"]?.toIntOrNull() ?: 200
                val wh = query["warehouse_id"]?.toIntOrNull()?.takeIf { it > 0 }
                return state.pull(query["last_sync_token"], limit, wh)
            }
            "/api/pdv-offline/sync/cashback/balance" -> {
                expect(method, "GET")
                return state.cashbackBalance(query["customer_id"].orEmpty())
            }
            "/api/pdv-offline/customers/search" -> {
                expect(method, "GET")
                val q = query["q"].orEmpty().trim()
                if (q.length < 3) return failReply(422, "Informe ao menos 3 caracteres para buscar.")
                return state.searchCustomers(q, query["limit"]?.toIntOrNull() ?: 48)
            }
            "/api/pdv-offline/customers" -> {
                expect(method, "POST")
                return state.createCustomer(body)
            }
            "/api/pdv-offline/quotations/open" -> {
                expect(method, "GET")
                return state.openQuotations(query["query"].orEmpty(), query["limit"]?.toIntOrNull() ?: 60)
            }
            "/api/pdv-offline/transfers/request" -> {
                expect(method, "POST")
                return state.requestTransfer(user.id, body)
            }
            "/api/pdv-offline/payments/pix-open" -> {
                expect(method, "POST")
                return state.openPix(body)
            }
            "/api/pdv-offline/payments/pix-status" -> {
                expect(method, "POST")
                return state.pixStatus(body)
            }
            "/api/pdv-offline/sync/nfce/reserve-next" -> {
                expect(method, "POST")
                return nfce.reserve(body.str("terminal_id").orEmpty(), body.str("offline_sale_id"), body.str("event_id"))
            }
            "/api/pdv-offline/sync/nfce/release-lease" -> {
                expect(method, "POST")
                return nfce.release(body.str("lease_id").orEmpty(), body.str("reason").orEmpty())
            }
            "/api/pdv-offline/sync/nfce/prepare-local-sign" -> {
                expect(method, "POST")
                val posId = body.int("pos_id") ?: return failReply(422, "pos_id ausente.")
                return nfce.prepareLocalSign(body.str("lease_id").orEmpty(), posId)
            }
            "/api/pdv-offline/sync/nfce/confirm-local" -> {
                expect(method, "POST")
                return nfce.confirmLocal(
                    posId = body.int("pos_id") ?: 0,
                    nfceId = body.int("nfce_id") ?: 0,
                    leaseId = body.str("lease_id").orEmpty(),
                    sefaz = body.obj("sefaz_result") ?: return failReply(422, "sefaz_result ausente."),
                )
            }
            "/api/pdv-offline/sync/nfce/transmit-signed" -> {
                expect(method, "POST")
                return nfce.transmitSigned(
                    nfceId = body.int("nfce_id") ?: 0,
                    leaseId = body.str("lease_id").orEmpty(),
                    signedXml = body.str("signed_xml").orEmpty(),
                )
            }
            "/api/pdv-offline/sync/nfce/mark-offline-contingency" -> {
                expect(method, "POST")
                return nfce.markOfflineContingency(
                    posId = body.int("pos_id") ?: 0,
                    nfceId = body.int("nfce_id") ?: 0,
                    leaseId = body.str("lease_id").orEmpty(),
                    reason = body.str("reason").orEmpty(),
                )
            }
            "/api/pdv-offline/sync/nfce/emit-immediate" -> {
                expect(method, "POST")
                return nfce.emitImmediate(
                    leaseId = body.str("lease_id").orEmpty(),
                    salePayload = body.obj("sale_payload") ?: return failReply(422, "sale_payload ausente."),
                )
            }
            "/api/pdv-offline/sync/contingencia/pending" -> {
                expect(method, "GET")
                return nfce.contingencyPending(
                    query["contingencia_tipo"].orEmpty().ifBlank { "all" },
                    query["limit"]?.toIntOrNull() ?: 40,
                )
            }
            "/api/pdv-offline/sync/contingencia/reprocess" -> {
                expect(method, "POST")
                val ids = body.arr("nfe_ids")?.mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() }
                return nfce.reprocess(
                    body.str("contingencia_tipo").orEmpty().ifBlank { "all" },
                    body.int("limite") ?: 10,
                    ids,
                )
            }
        }
        QUOTATION_PATH.matchEntire(path)?.let { m ->
            expect(method, "GET")
            return state.quotationDetail(m.groupValues[1].toInt())
        }
        EMIT_PATH.matchEntire(path)?.let { m ->
            expect(method, "POST")
            return nfce.emitForPos(m.groupValues[1].toInt())
        }
        return failReply(404, "Rota nao encontrada no ERP: $method $path")
    }

    // ------------------------------------------------------------------ login and sessions

    private fun checkPassword(plain: String, hash: String): Boolean {
        if (plain.isEmpty() || hash.isBlank()) return false
        val normalized = if (hash.startsWith("\$2y\$")) "\$2a\$" + hash.substring(4) else hash
        return try {
            BCrypt.checkpw(plain, normalized)
        } catch (_: Exception) {
            false
        }
    }

    private fun login(body: JsonObject): ApiReply {
        val email = body.str("email").orEmpty()
        val password = (body["password"] as? JsonPrimitive)?.content.orEmpty()
        if (email.isEmpty() || password.isEmpty()) return failReply(422, "Informe e-mail e senha.")
        val user = seed.users.firstOrNull { it.email.equals(email, ignoreCase = true) }
        if (user == null || !checkPassword(password, user.password_hash)) {
            return failReply(401, "E-mail ou senha invalidos.")
        }
        val token = issueToken(user)
        val userJson = buildJsonObject {
            put("id", user.id)
            put("name", user.name)
            put("email", user.email)
            put("company_id", seed.company.id)
            put("type", "employee")
        }
        return okReply {
            put("message", "Login realizado.")
            put("token", token)
            putJsonObject("data") {
                put("token", token)
                put("user", userJson)
            }
        }
    }

    private fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun issueToken(user: SeedUser): String {
        val now = Instant.now()
        val expires = now.plus(TOKEN_TTL)
        val header = b64url("""{"alg":"HS256","typ":"JWT"}""".toByteArray(StandardCharsets.UTF_8))
        val payload = b64url(
            buildJsonObject {
                put("sub", user.id.toString())
                put("user_id", user.id)
                put("company_id", seed.company.id)
                put("tenant_id", seed.company.id)
                put("email", user.email)
                put("iat", now.epochSecond)
                put("exp", expires.epochSecond)
                put("jti", UUID.randomUUID().toString())
            }.toString().toByteArray(StandardCharsets.UTF_8),
        )
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(tokenSecret, "HmacSHA256")) }
        val signature = b64url(mac.doFinal("$header.$payload".toByteArray(StandardCharsets.UTF_8)))
        val token = "$header.$payload.$signature"
        sessions[token] = Session(user.id, expires)
        return token
    }

    private fun authenticate(header: String?): Session? {
        val h = header?.trim().orEmpty()
        if (!h.startsWith("Bearer ", ignoreCase = true)) return null
        val token = h.substring(7).trim()
        val s = sessions[token] ?: return null
        if (!s.expiresAt.isAfter(Instant.now())) {
            sessions.remove(token)
            return null
        }
        return s
    }

    // ------------------------------------------------------------------ config and update

    private fun config(user: SeedUser, terminalIdRaw: String): ApiReply {
        val terminalId = terminalIdRaw.trim().ifEmpty { "terminal-default" }
        val terminalName = state.terminals.getOrPut(terminalId) {
            "Caixa " + (state.terminals.size + 1).toString().padStart(2, '0')
        }
        val company = seed.company
        val nfceCfg = seed.nfce
        val seller = seed.sellers.firstOrNull { it.id == user.seller_id }
        return okReply {
            put("workspace_id", company.id)
            put("tenant_id", company.id)
            put("company_name", company.name)
            put("company_logo_print_url", company.logo_print_url)
            put("terminal_id", terminalId)
            put("terminal_display_name", terminalName)
            put("operator_user_id", (seller?.id ?: user.id.toInt()).toString())
            put("operator_user_name", seller?.name ?: user.name)
            put("can_operate_cashier", user.can_operate_cashier)
            putJsonArray("warehouses") {
                state.warehouses.values.forEach { w ->
                    addJsonObject {
                        put("id", w.id)
                        put("name", w.name)
                    }
                }
            }
            putJsonArray("customer_price_groups") {
                seed.customer_price_groups.forEach { g ->
                    addJsonObject {
                        put("id", g.id)
                        put("pricing_segment_id", g.pricing_segment_id)
                    }
                }
            }
            putJsonArray("customers") {
                state.customers.values.forEach { c ->
                    addJsonObject {
                        put("id", c.id)
                        put("name", c.name)
                        put("document", c.document)
                        if (c.priceGroupId > 0) put("customer_price_group_id", c.priceGroupId)
                    }
                }
            }
            putJsonArray("sellers") {
                seed.sellers.forEach { s ->
                    addJsonObject {
                        put("id", s.id)
                        put("name", s.name)
                    }
                }
            }
            putJsonArray("representadas") {
                seed.representadas.forEach { r ->
                    addJsonObject {
                        put("id", r.id)
                        put("name", r.name)
                        put("nome_fantasia", r.nome_fantasia)
                        put("is_company_fallback", r.is_company_fallback)
                    }
                }
            }
            putJsonArray("representantes") {
                seed.representantes.forEach { r ->
                    addJsonObject {
                        put("id", r.id)
                        put("name", r.name)
                        put("representada_id", r.representada_id)
                    }
                }
            }
            putJsonArray("cashier_authorizers") {
                seed.cashier_authorizers.forEach { a ->
                    addJsonObject {
                        put("id", a.id)
                        put("name", a.name)
                        put("has_pin", a.pin_hash.isNotBlank())
                        put("pin_hash", a.pin_hash)
                        put("password_hash", a.password_hash)
                    }
                }
            }
            putJsonObject("payment_method_labels") {
                seed.payment_method_labels.forEach { (k, v) -> put(k, v) }
            }
            put("nfce_emission_mode", nfceCfg.emission_mode)
            put("nfce_csc_configured", nfceCfg.csc.isNotBlank())
            put("nfce_serie", state.nfce.serie)
            put("nfce_proximo_numero_erp", state.nfce.nextNumber())
            put("nfce_numeracao_offline_help", nfceCfg.numeracao_offline_help)
            put("nfce_contingencia_ativa", nfceCfg.contingencia_ativa)
            put("nfce_tipo_contingencia", nfceCfg.tipo_contingencia)
            put("nfce_contingencia_auto", nfceCfg.contingencia_auto)
            put("nfce_ambiente", if (nfceCfg.tp_amb == 1) "producao" else "homologacao")
            put("nfce_tp_amb", if (nfceCfg.tp_amb == 1) 1 else 2)
            put("nfce_offline_note", nfceCfg.offline_note)
            put("nfce_contingencia_note", nfceCfg.contingencia_note)
            seed.settings.forEach { (k, v) -> put(k, v) }
            if (state.tenantPaid) {
                put("access_blocked", false)
                put("access_block_code", "")
            } else {
                put("access_blocked", true)
                put("access_block_code", BLOCK_CODE)
                put("message", BLOCK_MESSAGE)
            }
        }
    }

    private fun manifest(): ApiReply {
        val up = seed.update
        if (up.latest_version.isBlank()) return failReply(404, "Nenhuma versao publicada.")
        val sha = publishedInstallerSha256
            ?: MessageDigest.getInstance("SHA-256").digest(installerBytes).joinToString("") { "%02x".format(it) }
        return okReply {
            put("latest_version", up.latest_version)
            putJsonObject("installer") {
                put("url", "$baseUrl$DOWNLOAD_PREFIX$installerName")
                put("sha256", sha)
                put("size", installerBytes.size)
            }
            put("force_update", up.force_update)
            put("minimum_java_major", up.minimum_java_major)
            put("release_notes", up.release_notes)
        }
    }

    companion object {
        /** Demo login of the seed (its bcrypt hash is in erp-seed.json). */
        const val DEMO_EMAIL = "caixa@loja-demo.test"
        const val DEMO_PASSWORD = "demo1234"

        const val BLOCK_CODE = "subscription_blocked"
        const val BLOCK_MESSAGE =
            "Acesso suspenso: a mensalidade do sistema esta em aberto. Regularize o pagamento no ERP para voltar a vender."

        private const val DOWNLOAD_PREFIX = "/api/pdv-offline/update/download/"
        private val TOKEN_TTL: Duration = Duration.ofHours(8)
        private val QUOTATION_PATH = Regex("/api/pdv-offline/quotations/(\\d{1,9})")
        private val EMIT_PATH = Regex("/api/pdv-offline/pos/(\\d{1,9})/emit-nfce")
    }
}

/**
 * Starts the stand-in and keeps it running. Port: first argument, else ERP_STANDIN_PORT, else 0
 * (a free port). Prints the base URL to give the program as ERP_SYNC_BASE_URL.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.trim()?.toIntOrNull()
        ?: System.getenv("ERP_STANDIN_PORT")?.trim()?.toIntOrNull()
        ?: 0
    val standIn = ErpStandIn(port).start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println("ERP stand-in ouvindo em ${standIn.baseUrl}")
    println("Aponte o PDV com ERP_SYNC_BASE_URL=${standIn.baseUrl}  (login ${ErpStandIn.DEMO_EMAIL} / ${ErpStandIn.DEMO_PASSWORD})")
    Thread.currentThread().join()
}
