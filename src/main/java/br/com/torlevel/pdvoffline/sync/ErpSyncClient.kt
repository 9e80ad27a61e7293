/*
 * Talks to the ERP's pdv-offline HTTP API for an offline point-of-sale terminal: pushing outbox
 * events, pulling changes, checking import state, fetching terminal config, and handling
 * customers, quotations, cashback, stock transfers, contingency notes, PIX payments and NFC-e
 * numbering, emission and local signing. Each request method builds a JSON body or query string
 * and sends one blocking request on the shared HttpClient with the current bearer token. Most of
 * them reject non-2xx replies, then read the reply's status field, where 1 means accepted, before
 * mapping fields into their result type. Exceptions are caught and returned as failure results, so
 * callers branch on results instead of catching. The only mutable state is authToken, which
 * updateToken replaces while requests may be running, and the NFC-e calls made after reservation
 * each take a lease id, which only reserveNfceNextNumber returns.
 */
package br.com.torlevel.pdvoffline.sync

import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1
import br.com.torlevel.pdvoffline.storage.OutboxEvent
import br.com.torlevel.pdvoffline.ui.PdvConfigSnapshot
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory

/**
 * HTTP client side of the ERP sync, covering the push of outbox events and the
 * pull of changes, with their response parsing.
 */
class ErpSyncClient(
    private val baseUrl: String,
    jwtToken: String,
    private val terminalId: String = "terminal-default",
) {
    /**
     * Only push, pull and the config fetch log anything; the other calls report their outcomes
     * solely through their result objects.
     */
    private val logger = LoggerFactory.getLogger(ErpSyncClient::class.java)
    /**
     * One client is shared by all calls, and its 10 second limit covers only opening the
     * connection. Each request sets its own response timeout, from 15 seconds for cashback and
     * customer creation up to 180 seconds for contingency reprocessing.
     */
    private val httpClient: HttpClient = HttpClient
        .newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /**
     * Used to parse each response body into a JSON tree; emitNfceImmediate builds a separate
     * instance for encoding the sale payload.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }
    /**
     * Volatile so that a token swapped in by updateToken on one thread is seen by requests built
     * on other threads. Each request reads it once, when its Authorization header is built, so a
     * request already sent keeps the old token.
     */
    @Volatile
    private var authToken = jwtToken

    /**
     * Trims the new token, while the constructor value is stored as given. The PIX methods trim
     * again before their length check.
     */
    fun updateToken(newToken: String) {
        authToken = newToken.trim()
    }

    /**
     * An empty batch returns Success with no acked ids and makes no request. Otherwise
     * ackedEventIds holds only the ids the server listed, which may be fewer than were sent, and
     * the result does not name the others.
     */
    fun push(events: List<OutboxEvent>): SyncPushResult {
        if (events.isEmpty()) {
            return SyncPushResult.Success(ackedEventIds = emptyList())
        }

        // Network errors, timeouts, interruptions and malformed JSON all land in the catch and
        // become a Failure without an httpStatus, so only non-2xx replies carry a status code.
        return try {
            val requestBody = buildJsonObject {
                put("terminal_id", JsonPrimitive(terminalId))
                put(
                    "events",
                    buildJsonArray {
                        // Events are sent in list order with four fields each; the terminal id is
                        // given once for the whole batch.
                        events.forEach { event ->
                            add(
                                buildJsonObject {
                                    put("event_id", JsonPrimitive(event.eventId))
                                    put("event_type", JsonPrimitive(event.eventType))
                                    // payloadJson goes in as a JSON string value, so the server
                                    // receives the payload as escaped text rather than as a nested
                                    // object.
                                    put("payload_json", JsonPrimitive(event.payloadJson))
                                    put("created_at", JsonPrimitive(event.createdAt))
                                },
                            )
                        }
                    },
                )
            }.toString()

            val request = HttpRequest
                .newBuilder()
                .uri(URI.create(baseUrl.trimEnd('/') + "/api/pdv-offline/sync/push"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // A non-2xx reply is a Failure carrying the HTTP code, with the body reduced by
            // summarizeApiErrorBody; for example {"code":"X","message":"m"} becomes "[X] m".
            if (response.statusCode() !in 200..299) {
                val detail = summarizeApiErrorBody(response.body())
                return SyncPushResult.Failure(
                    "HTTP ${response.statusCode()} no push: $detail",
                    httpStatus = response.statusCode(),
                )
            }

            // A 2xx body that is not a JSON object throws here and is reported through the catch.
            val root = json.parseToJsonElement(response.body()).jsonObject
            // Status is read from a number or from numeric text. When it is absent, null or
            // non-numeric it defaults to 1, so a bare 2xx body such as {} counts as accepted with
            // nothing acked. Most other calls here default to 0 instead.
            val status = root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 1
            if (status != 1) {
                // The refusal reason prefers message, then code, then a fixed text naming the
                // status value; for example, status 0 with neither field gives a text ending in
                // status=0.
                val msg = root["message"]?.jsonPrimitive?.contentOrNull
                    ?: root["code"]?.jsonPrimitive?.contentOrNull
                    ?: "ERP recusou o push (status=$status)."
                // No httpStatus is set here, because the HTTP exchange succeeded and the refusal
                // came in the body.
                return SyncPushResult.Failure(msg)
            }

            // A missing acked_event_ids gives an empty list. Null entries are dropped and numeric
            // ids are kept as their text, while an object or array entry throws and turns the
            // whole push into a Failure.
            val acked = root["acked_event_ids"]?.jsonArray
                ?.mapNotNull { element -> element.jsonPrimitive.contentOrNull }
                ?: emptyList()

            logger.info("Push ERP concluido. enviados={}, acked={}", events.size, acked.size)
            SyncPushResult.Success(ackedEventIds = acked)
        } catch (ex: Exception) {
            SyncPushResult.Failure("Falha no push ERP: ${ex.message ?: "erro desconhecido"}")
        }
    }

    /**
     * Fetches one page of changes after lastSyncToken; the returned nextSyncToken and hasMore are
     * what a following call needs to read the next page.
     */
    fun pull(lastSyncToken: String?, limit: Int, warehouseId: Int = 0): SyncPullResult {
        return try {
            // Null, empty or blank tokens become "0", so "  " sends last_sync_token=0.
            val token = lastSyncToken?.trim()?.takeIf { it.isNotEmpty() } ?: "0"
            // The page size sent is clamped to 1..500: 0 becomes 1 and 1000 becomes 500.
            val safeLimit = limit.coerceIn(1, 500)
            // Encoding keeps a token containing &, = or spaces from breaking the query string.
            val encodedToken = URLEncoder.encode(token, StandardCharsets.UTF_8)
            // The warehouse filter is added only for positive ids; the default 0 or a negative
            // value leaves the parameter out.
            val wh = if (warehouseId > 0) "&warehouse_id=$warehouseId" else ""
            val uri = URI.create(
                baseUrl.trimEnd('/') +
                    "/api/pdv-offline/sync/pull?last_sync_token=$encodedToken&limit=$safeLimit$wh",
            )

            // The 90 second response limit is far above push's 20 seconds; a timeout surfaces as a
            // Failure through the catch.
            val request = HttpRequest
                .newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(90))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .GET()
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // Unlike the other calls, this failure text includes the raw response body rather than
            // the summarizeApiErrorBody digest.
            if (response.statusCode() !in 200..299) {
                return SyncPullResult.Failure(
                    "HTTP ${response.statusCode()} no pull: ${response.body()}",
                    httpStatus = response.statusCode(),
                )
            }

            val root = json.parseToJsonElement(response.body()).jsonObject
            // As in push, an absent or non-numeric status is taken as 1, meaning accepted.
            val st = root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 1
            if (st != 1) {
                // Only message is consulted for the refusal text; code is not, unlike push.
                val msg = root["message"]?.jsonPrimitive?.contentOrNull
                    ?: "ERP recusou o pull (status=$st)."
                return SyncPullResult.Failure(msg)
            }
            // Numeric tokens become their decimal text and text tokens are trimmed. Absent, null
            // or blank values fall back to "0", the same value sent for a null lastSyncToken. A
            // number too large for Int, such as 5000000000, fails intOrNull and is taken from its
            // text instead.
            val nextToken = root["next_sync_token"]?.jsonPrimitive?.let { primitive ->
                primitive.intOrNull?.toString()
                    ?: primitive.contentOrNull?.trim()?.takeIf { value -> value.isNotEmpty() }
            }
                ?: "0"
            // has_more accepts a JSON boolean or its text form; anything else, or a missing meta,
            // means false. A meta that is not an object throws and fails the pull.
            val hasMore = root["meta"]?.jsonObject?.get("has_more")?.jsonPrimitive?.booleanOrNull
                ?: root["meta"]?.jsonObject?.get("has_more")?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                ?: false
            // Stays null when the flag is absent or unrecognised, so unknown is kept apart from
            // false. Numbers count as true when nonzero, and text accepts true/false, 1/0 and
            // yes/no in any case; for example 2 gives true and "maybe" gives null.
            val workspaceHasRepresentadas =
                root["meta"]?.jsonObject?.get("workspace_has_representadas")?.jsonPrimitive?.let { primitive ->
                    primitive.booleanOrNull
                        ?: primitive.intOrNull?.let { i -> i != 0 }
                        ?: primitive.contentOrNull?.trim()?.lowercase()?.let { s ->
                            when (s) {
                                "true", "1", "yes" -> true
                                "false", "0", "no" -> false
                                else -> null
                            }
                        }
                }

            // A reply without events still returns the token, hasMore and workspace flag, so the
            // new sync position is not lost.
            val eventsJson = root["events"]?.jsonArray
            if (eventsJson == null) {
                return SyncPullResult.Success(
                    events = emptyList(),
                    nextSyncToken = nextToken,
                    hasMore = hasMore,
                    workspaceHasRepresentadas = workspaceHasRepresentadas,
                )
            }

            // Entries lacking event_id, event_type or payload are skipped silently, and a numeric
            // event_id is kept as its text. An entry or payload that is present but not a JSON
            // object throws and fails the whole page.
            val parsedEvents = eventsJson.mapNotNull { element ->
                val obj = element.jsonObject
                val eventId = obj["event_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val eventType = obj["event_type"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val payload = obj["payload"]?.jsonObject ?: return@mapNotNull null
                PullEvent(eventId = eventId, eventType = eventType, payload = payload)
            }

            logger.info(
                "Pull ERP concluido. eventos={}, nextToken={}, hasMore={}",
                parsedEvents.size,
                nextToken,
                hasMore,
            )

            SyncPullResult.Success(
                events = parsedEvents,
                nextSyncToken = nextToken,
                hasMore = hasMore,
                workspaceHasRepresentadas = workspaceHasRepresentadas,
            )
        } catch (ex: Exception) {
            SyncPullResult.Failure("Falha no pull ERP: ${ex.message ?: "erro desconhecido"}")
        }
    }

    /**
     * Asks the server how each pushed event was imported. An empty list returns Success without
     * making a request.
     */
    fun fetchImportStatuses(eventIds: List<String>): SyncImportStatusResult {
        if (eventIds.isEmpty()) {
            return SyncImportStatusResult.Success(emptyList())
        }
        return try {
            val root = buildJsonObject {
                put("terminal_id", terminalId)
                put("event_ids", buildJsonArray {
                    // Duplicates are removed before the 500 cap, so 600 ids with 50 repeats send
                    // the first 500 of the 550 distinct ones. Ids past the cap get no entry in the
                    // result.
                    eventIds.distinct().take(500).forEach { add(JsonPrimitive(it)) }
                })
            }
            val request = HttpRequest.newBuilder()
                .uri(URI.create("${baseUrl.trimEnd('/')}/api/pdv-offline/sync/status"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .POST(HttpRequest.BodyPublishers.ofString(root.toString()))
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() !in 200..299) {
                return SyncImportStatusResult.Failure(
                    reason = "HTTP ${response.statusCode()} no status: ${summarizeApiErrorBody(response.body())}",
                    httpStatus = response.statusCode(),
                )
            }
            val body = json.parseToJsonElement(response.body()).jsonObject
            // Here a missing or non-numeric status defaults to 0, so a body without status is a
            // refusal, the reverse of push and pull.
            val status = body["status"]?.jsonPrimitive?.let { it.intOrNull ?: it.contentOrNull?.toIntOrNull() } ?: 0
            if (status != 1) {
                val msg = body["message"]?.jsonPrimitive?.contentOrNull ?: "consulta de status recusada"
                return SyncImportStatusResult.Failure(msg)
            }
            // No events array means Success with an empty list.
            val events = body["events"]?.jsonArray ?: JsonArray(emptyList())
            SyncImportStatusResult.Success(
                events.mapNotNull { element ->
                    val item = element.jsonObject
                    // Items lacking event_id or a state field are dropped, while a state that is
                    // not an object throws and fails the whole call.
                    val eventId = item["event_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    val state = item["state"]?.jsonObject ?: return@mapNotNull null
                    // mappedRemoteId tries mapped_remote_id first and imported_entity_id second,
                    // taking the first positive value through parseOptionalInt. The other imported
                    // ids use one key each and default to 0.
                    SyncImportState(
                        eventId = eventId,
                        eventType = state["event_type"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        importStatus = state["import_status"]?.jsonPrimitive?.contentOrNull ?: "unknown",
                        importError = state["import_error"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        importedPosId = state["imported_pos_id"]?.jsonPrimitive?.let {
                            // These id fields take a number or trimmed numeric text, so " 42 "
                            // gives 42; anything else, or absence, gives 0.
                            it.intOrNull ?: it.contentOrNull?.trim()?.toIntOrNull()
                        } ?: 0,
                        importedQuotationId = state["imported_quotation_id"]?.jsonPrimitive?.let {
                            it.intOrNull ?: it.contentOrNull?.trim()?.toIntOrNull()
                        } ?: 0,
                        nfceFiscalId = state["nfce_id"]?.jsonPrimitive?.let {
                            it.intOrNull ?: it.contentOrNull?.trim()?.toIntOrNull()
                        } ?: 0,
                        nfceStatus = state["nfce_status"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        nfceError = state["nfce_error"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        nfceChaveAcesso = state["nfce_chave_acesso"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        nfceNumero = state["nfce_numero"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        nfceSerie = state["nfce_serie"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        nfceProtocolo = state["nfce_protocolo"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        nfceQrcodeUrl = state["nfce_qrcode_url"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        nfceDanfcePdfUrl = state["nfce_danfce_pdf_url"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        mappedRemoteId = parseOptionalInt(state, "mapped_remote_id", "imported_entity_id"),
                        importedProductId = parseOptionalInt(state, "imported_product_id"),
                        importedCategoryId = parseOptionalInt(state, "imported_category_id"),
                        importedUnitId = parseOptionalInt(state, "imported_unit_id"),
                        importedTaxId = parseOptionalInt(state, "imported_tax_id"),
                    )
                },
            )
        } catch (e: Exception) {
            // The reason is the bare exception message, without the prefix that push and pull add.
            SyncImportStatusResult.Failure(e.message ?: "erro desconhecido")
        }
    }

    /**
     * Solicita ao ERP a emissao de NFC-e para a venda [posId]. Quando [eventId] e informado,
     * envia tambem event_id e terminal_id no corpo da requisicao.
     */
    fun emitNfceForPos(posId: Int, eventId: String? = null): EmitNfceForPosResult {
        // Non-positive sale ids fail locally without any request.
        if (posId <= 0) {
            return EmitNfceForPosResult.Failure("pos_id invalido")
        }
        return try {
            // A blank event id counts as absent. In that case both event_id and terminal_id are
            // left out and the body is the empty object {}.
            val safeEventId = eventId?.takeIf { it.isNotBlank() }
            val jsonBody = buildJsonObject {
                if (!safeEventId.isNullOrBlank()) {
                    put("event_id", safeEventId)
                    put("terminal_id", terminalId)
                }
            }.toString()
            // The sale id is placed in the URL path rather than in the body.
            val uri = URI.create("${baseUrl.trimEnd('/')}/api/pdv-offline/pos/$posId/emit-nfce")
            val request = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(90))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build()
            // The HTTP code is not checked first; the body alone decides success.
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            val body = response.body()
            // A body that is not a JSON object yields a null root instead of throwing, which
            // routes to the failure branch with the summarized raw body.
            val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            // status pode vir como numero ou como texto
            val st = root?.get("status")?.jsonPrimitive?.let { p ->
                p.intOrNull ?: p.contentOrNull?.toIntOrNull()
            }
            // skipped is true only when the value reads as true; absence gives false.
            val skipped = root?.get("skipped")?.jsonPrimitive?.booleanOrNull ?: false
            val msg = root?.get("message")?.jsonPrimitive?.contentOrNull.orEmpty()
            // nfce_id is kept only when it reads as an integer; otherwise it is null.
            val nfceId = root?.get("nfce_id")?.jsonPrimitive?.intOrNull
            // Each NFC-e text field is trimmed and becomes null when blank, so callers see absent
            // instead of empty.
            val chave = root?.get("nfce_chave_acesso")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            val numero = root?.get("nfce_numero")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            val serie = root?.get("nfce_serie")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            val protocolo = root?.get("nfce_protocolo")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            val qrcodeUrl = root?.get("nfce_qrcode_url")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            val danfceUrl = root?.get("nfce_danfce_pdf_url")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            val ibscbs = root?.get("nfce_ibscbs_totais")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            // Success depends on a parsed object with status 1, whatever the HTTP code.
            if (root != null && st == 1) {
                EmitNfceForPosResult.Success(
                    skipped = skipped,
                    message = msg,
                    nfceId = nfceId,
                    chaveAcesso = chave,
                    numero = numero,
                    serie = serie,
                    protocolo = protocolo,
                    qrcodeUrl = qrcodeUrl,
                    danfcePdfUrl = danfceUrl,
                    ibscbsTotais = ibscbs,
                )
            } else {
                // The server message wins, and without one the body summary is used; for example
                // an empty 500 reply gives "HTTP 500: (corpo vazio)".
                val detail = msg.takeIf { it.isNotBlank() }
                    ?: summarizeApiErrorBody(body)
                EmitNfceForPosResult.Failure("HTTP ${response.statusCode()}: $detail")
            }
        } catch (e: Exception) {
            EmitNfceForPosResult.Failure(e.message ?: "erro de rede")
        }
    }

    /**
     * Asks the ERP to move a quantity of one product from one warehouse to another.
     */
    fun requestWarehouseTransfer(
        productId: Int,
        fromWarehouseId: Int,
        toWarehouseId: Int,
        quantity: BigDecimal,
        notes: String = "",
    ): WarehouseTransferRequestResult {
        // Only the three ids are checked locally; the quantity, and whether the two warehouses
        // differ, are left to the server.
        if (productId <= 0 || fromWarehouseId <= 0 || toWarehouseId <= 0) {
            return WarehouseTransferRequestResult.Failure("Produto ou depósito inválido.")
        }
        return try {
            val body = buildJsonObject {
                put("product_id", JsonPrimitive(productId))
                put("from_warehouse_id", JsonPrimitive(fromWarehouseId))
                put("to_warehouse_id", JsonPrimitive(toWarehouseId))
                // toPlainString avoids exponent notation, so a quantity held as 1E+3 is sent as
                // "1000", and it goes as a JSON string rather than a number.
                put("quantity", JsonPrimitive(quantity.toPlainString()))
                if (notes.isNotBlank()) {
                    // Notes are trimmed and then cut to their first 255 characters; blank notes
                    // are omitted.
                    put("notes", JsonPrimitive(notes.trim().take(255)))
                }
            }.toString()
            val request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl.trimEnd('/') + "/api/pdv-offline/transfers/request"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // Parsing is attempted whatever the HTTP code, so an error reply's message can be
            // reported; a non-JSON body gives a null root.
            val root = runCatching { json.parseToJsonElement(response.body()).jsonObject }.getOrNull()
            val st = root?.get("status")?.jsonPrimitive?.intOrNull
                ?: root?.get("status")?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 0
            val msg = root?.get("message")?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val statusCode = response.statusCode()
            // Success needs both a 2xx code and status 1; a missing status defaults to 0 and
            // fails.
            if (statusCode in 200..299 && st == 1) {
                // A missing or non-integer transfer_id is reported as 0 rather than failing.
                val transferId = root?.get("transfer_id")?.jsonPrimitive?.intOrNull ?: 0
                WarehouseTransferRequestResult.Success(
                    transferId,
                    msg.ifBlank { "Solicitação de transferência enviada." }
                )
            } else {
                // The server message is preferred even on HTTP errors; only when it is blank are
                // the code and body summary used.
                val reason = msg.ifBlank {
                    "HTTP $statusCode: ${summarizeApiErrorBody(response.body())}"
                }
                WarehouseTransferRequestResult.Failure(reason)
            }
        } catch (e: Exception) {
            WarehouseTransferRequestResult.Failure(e.message ?: "erro de rede")
        }
    }

    /**
     * Blank customer ids fail without a request, and the id is URL-encoded into the query.
     */
    fun getCashbackBalance(customerId: String): CashbackBalanceResult {
        if (customerId.isBlank()) return CashbackBalanceResult.Failure("customer_id invalido")
        return try {
            val uri = URI.create(
                baseUrl.trimEnd('/') +
                    "/api/pdv-offline/sync/cashback/balance?customer_id=" +
                    URLEncoder.encode(customerId, StandardCharsets.UTF_8)
            )
            val request = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .GET()
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            val statusCode = response.statusCode()
            if (statusCode !in 200..299) {
                val detail = summarizeApiErrorBody(response.body())
                return CashbackBalanceResult.Failure("HTTP ${response.statusCode()}: $detail")
            }
            // Status defaults to 0 here, so a reply without it is a refusal.
            val root = json.parseToJsonElement(response.body()).jsonObject
            val st = root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 0
            if (st != 1) {
                val msg = root["message"]?.jsonPrimitive?.contentOrNull ?: "consulta de cashback recusada"
                return CashbackBalanceResult.Failure(msg)
            }
            // Each amount is parsed from the field's text into BigDecimal, so both 12.5 and
            // "12.50" work. A missing or unparseable amount becomes zero, which looks the same as
            // a real zero. last_updated is trimmed and null when blank.
            CashbackBalanceResult.Success(
                root["cashback_balance"]?.jsonPrimitive?.contentOrNull?.toBigDecimalOrNull()
                    ?: BigDecimal.ZERO,
                root["cashback_pending"]?.jsonPrimitive?.contentOrNull?.toBigDecimalOrNull()
                    ?: BigDecimal.ZERO,
                root["cashback_total_earned"]?.jsonPrimitive?.contentOrNull?.toBigDecimalOrNull()
                    ?: BigDecimal.ZERO,
                root["cashback_total_redeemed"]?.jsonPrimitive?.contentOrNull?.toBigDecimalOrNull()
                    ?: BigDecimal.ZERO,
                root["last_updated"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            )
        } catch (e: Exception) {
            CashbackBalanceResult.Failure(e.message ?: "erro de rede")
        }
    }

    /**
     * Makes at most two attempts, back to back with no delay, and returns the second attempt's
     * result whatever it is.
     */
    fun fetchPdvConfig(): PdvConfigFetchResult {
        val first = fetchPdvConfigOnce()
        if (first is PdvConfigFetchResult.Success) return first
        // A 403 is not retried
        if (first is PdvConfigFetchResult.Failure && first.httpStatus == 403) {
            return first
        }
        // Only the first failure's reason is logged; a second failure is returned as is.
        logger.warn(
            "Config PDV offline falhou na 1a tentativa, tentando novamente: {}",
            (first as PdvConfigFetchResult.Failure).reason
        )
        return fetchPdvConfigOnce()
    }

    /**
     * Makes one config request, keeping non-2xx codes in the Failure so that fetchPdvConfig can
     * tell a 403 apart.
     */
    private fun fetchPdvConfigOnce(): PdvConfigFetchResult {
        return try {
            val uri = URI.create(
                baseUrl.trimEnd('/') +
                    "/api/pdv-offline/sync/config?terminal_id=" +
                    URLEncoder.encode(terminalId, StandardCharsets.UTF_8)
            )
            // The terminal id travels twice, in the query string and in the X-Pdv-Terminal-Id
            // header.
            val request = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(90))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .header("X-Pdv-Terminal-Id", terminalId)
                .GET()
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            val statusCode = response.statusCode()
            if (statusCode !in 200..299) {
                return PdvConfigFetchResult.Failure(
                    "HTTP $statusCode no config: ${summarizeApiErrorBody(response.body())}",
                    response.statusCode()
                )
            }
            // Success carries the normalized JSON, not the raw body, and a null from normalization
            // becomes a Failure without an HTTP code.
            val normalized = normalizePdvConfigResponse(response.body())
                ?: return PdvConfigFetchResult.Failure("config recusada ou formato invalido")
            // The snapshot is built only to name the terminal in the log. When it is null or the
            // name is blank, the terminal id is logged instead, and Success is returned either
            // way.
            val snap = PdvConfigSnapshot.fromJsonOrNull(normalized)
            val erpTerm = snap?.terminalDisplayName?.trim().orEmpty().ifBlank { terminalId }
            logger.info("Config PDV offline obtida do ERP. terminal={} nome={}", terminalId, erpTerm)
            PdvConfigFetchResult.Success(normalized)
        } catch (exception: Exception) {
            PdvConfigFetchResult.Failure("Falha no config ERP: ${exception.message ?: "erro desconhecido"}")
        }
    }

    // Aceita a configuração na raiz ou dentro de `data`; devolve JSON com status=1, ou null se não parecer configuração.
    private fun normalizePdvConfigResponse(rawBody: String): String? {
        // Any parse error or non-object body means the reply is not a config, returned as null
        // rather than thrown.
        val rootObj = try {
            json.parseToJsonElement(rawBody).jsonObject
        } catch (_: Throwable) {
            return null
        }
        // Here an absent status is allowed and only a present status other than 1 rejects; status
        // "0" gives null, while no status at all passes on.
        val st = rootObj["status"]?.jsonPrimitive?.intOrNull
            ?: rootObj["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
        if (st != null && st != 1) return null
        // Without `data` the root holds the config. A `data` that is not an object throws here,
        // outside the parse try, and fetchPdvConfig's catch reports it as a failure.
        val payloadObj = rootObj["data"]?.jsonObject ?: rootObj
        // At least one of these five keys must be present, so an envelope like
        // {"status":1,"message":"ok"} is rejected.
        val hasPdvFields = payloadObj.containsKey("company_name") ||
            payloadObj.containsKey("warehouses") ||
            payloadObj.containsKey("customers") ||
            payloadObj.containsKey("payment_method_labels") ||
            payloadObj.containsKey("nfce_emission_mode")
        if (!hasPdvFields) return null

        val hasWorkspaceId = payloadObj.containsKey("workspace_id")
        val hasTenantId = payloadObj.containsKey("tenant_id")

        // status 1 is written first and the payload keys follow in their order; a status key
        // inside data replaces that 1 but keeps the first position.
        val normalizedJson = buildJsonObject {
            put("status", JsonPrimitive(1))
            payloadObj.forEach { (k, v) -> put(k, v) }
            // Ids found only at the root are copied down, and a value already inside data wins;
            // {"workspace_id":7,"data":{"company_name":"A"}} becomes
            // {"status":1,"company_name":"A","workspace_id":7}.
            if (!hasWorkspaceId) {
                rootObj["workspace_id"]?.let { put("workspace_id", it) }
            }
            if (!hasTenantId) {
                rootObj["tenant_id"]?.let { put("tenant_id", it) }
            }
        }
        return normalizedJson.toString()
    }

    /**
     * GET da lista de documentos pendentes de contingência; tipo vazio vira `all`.
     */
    fun fetchContingenciaPending(contingenciaTipo: String = "all", limit: Int = 40): ContingenciaPendingResult {
        return try {
            // The page size is clamped to 1..100, so 500 sends 100.
            val safeLimit = limit.coerceIn(1, 100)
            val tipoQ = URLEncoder.encode(contingenciaTipo.trim().ifEmpty { "all" }, StandardCharsets.UTF_8)
            val url = baseUrl.trimEnd('/') + "/api/pdv-offline/sync/contingencia/pending" +
                "?contingencia_tipo=$tipoQ&limit=$safeLimit"
            val req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(45))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .GET()
                .build()
            val res = httpClient.send(req, HttpResponse.BodyHandlers.ofString())
            val body = res.body()
            // The HTTP code is carried only inside the failure text here.
            if (res.statusCode() !in 200..299) {
                return ContingenciaPendingResult.Failure("HTTP ${res.statusCode()}: ${summarizeApiErrorBody(body)}")
            }
            val root = json.parseToJsonElement(body).jsonObject
            // A reply without status counts as refused.
            val st = root["status"]?.jsonPrimitive?.intOrNull ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
            if (st != 1) {
                val msg = root["message"]?.jsonPrimitive?.contentOrNull ?: "lista recusada"
                return ContingenciaPendingResult.Failure(msg)
            }
            // A missing items array means an empty successful list.
            val items = root["items"]?.jsonArray ?: return ContingenciaPendingResult.Success(emptyList())
            val rows = items.mapNotNull { el ->
                val o = el.jsonObject
                // Rows without an integer id are dropped. Missing text defaults to "-" for numero
                // and to empty strings elsewhere, while tipo_contingencia, pos_number and
                // valor_total stay null when absent, the total kept as text.
                val id = o["id"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                ContingenciaRow(
                    id = id,
                    numero = o["numero"]?.jsonPrimitive?.contentOrNull ?: "-",
                    serie = o["serie"]?.jsonPrimitive?.contentOrNull ?: "",
                    status = o["status"]?.jsonPrimitive?.contentOrNull ?: "",
                    tipoContingencia = o["tipo_contingencia"]?.jsonPrimitive?.contentOrNull,
                    mensagemSefaz = o["mensagem_sefaz"]?.jsonPrimitive?.contentOrNull ?: "",
                    dataEmissao = o["data_emissao"]?.jsonPrimitive?.contentOrNull ?: "",
                    destNome = o["dest_nome"]?.jsonPrimitive?.contentOrNull ?: "",
                    posNumber = o["pos_number"]?.jsonPrimitive?.intOrNull,
                    valorTotal = o["valor_total"]?.jsonPrimitive?.contentOrNull,
                )
            }
            ContingenciaPendingResult.Success(rows)
        } catch (e: Exception) {
            ContingenciaPendingResult.Failure(e.message ?: "erro de rede")
        }
    }

    /** Dispara o reprocessamento das notas em contingencia no servidor. */
    fun reprocessContingencia(
        contingenciaTipo: String = "all",
        limite: Int = 10,
        nfeIds: List<Int>? = null,
    ): ContingenciaReprocessResult =
        try {
            val body =
                buildJsonObject {
                    put("contingencia_tipo", JsonPrimitive(contingenciaTipo.trim().ifEmpty { "all" }))
                    // The batch size sent is clamped to 1..50, so 0 becomes 1.
                    put("limite", JsonPrimitive(limite.coerceIn(1, 50)))
                    // Explicit note ids are sent only when the list is non-empty, deduplicated and
                    // cut to the first 50; null and an empty list both leave nfe_ids out.
                    if (!nfeIds.isNullOrEmpty()) {
                        put(
                            "nfe_ids",
                            buildJsonArray {
                                nfeIds.distinct().take(50).forEach { add(JsonPrimitive(it)) }
                            },
                        )
                    }
                }.toString()
            // 180 seconds is the longest response limit in the class.
            val request =
                HttpRequest
                    .newBuilder()
                    .uri(URI.create("${baseUrl.trimEnd('/')}/api/pdv-offline/sync/contingencia/reprocess"))
                    .timeout(Duration.ofSeconds(180))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer $authToken")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // The try is an expression here, so each branch's result object is the method's return
            // value.
            if (response.statusCode() !in 200..299) {
                ContingenciaReprocessResult.Failure(
                    "HTTP ${response.statusCode()}: ${summarizeApiErrorBody(response.body())}",
                )
            } else {
                val root = json.parseToJsonElement(response.body()).jsonObject
                val st =
                    root["status"]?.jsonPrimitive?.intOrNull
                        ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                        ?: 0
                if (st != 1) {
                    val msg = root["message"]?.jsonPrimitive?.contentOrNull ?: "reprocessamento recusado"
                    ContingenciaReprocessResult.Failure(msg)
                } else {
                    // The authorized, rejected and failed counts each default to 0 when absent.
                    ContingenciaReprocessResult.Success(
                        root["message"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        root["autorizadas"]?.jsonPrimitive?.intOrNull ?: 0,
                        root["rejeitadas"]?.jsonPrimitive?.intOrNull ?: 0,
                        root["falhas"]?.jsonPrimitive?.intOrNull ?: 0,
                    )
                }
            }
        } catch (e: Exception) {
            ContingenciaReprocessResult.Failure(e.message ?: "erro de rede")
        }

    /**
     * Turns an error body into a short reason: "[code] message" when both exist, the message alone
     * when only it exists, otherwise the trimmed body cut to 400 characters. A body with only a
     * code therefore shows raw text, and non-JSON or non-object bodies also fall back to the first
     * 400 characters.
     */
    private fun summarizeApiErrorBody(body: String): String {
        val trimmed = body.trim()
        // Empty or whitespace-only bodies get a fixed placeholder.
        if (trimmed.isEmpty()) return "(corpo vazio)"
        return try {
            val o = json.parseToJsonElement(trimmed).jsonObject
            val code = o["code"]?.jsonPrimitive?.contentOrNull
            val msg = o["message"]?.jsonPrimitive?.contentOrNull
            when {
                code != null && msg != null -> "[$code] $msg"
                msg != null -> msg
                else -> trimmed.take(400)
            }
        } catch (e: Exception) {
            trimmed.take(400)
        }
    }

    /**
     * POST /api/pdv-offline/customers — cria cliente no ERP.
     */
    fun createCustomer(name: String, cpfCnpj: String = "", phone: String = ""): CreateCustomerResult {
        return try {
            val body =
                buildJsonObject {
                    // The name is trimmed but not checked, so a blank name is sent as an empty
                    // string; document and phone are omitted when blank.
                    put("name", JsonPrimitive(name.trim()))
                    if (cpfCnpj.isNotBlank()) put("cpf_cnpj", JsonPrimitive(cpfCnpj.trim()))
                    if (phone.isNotBlank()) put("phone", JsonPrimitive(phone.trim()))
                }.toString()
            val request =
                HttpRequest
                    .newBuilder()
                    .uri(URI.create("${baseUrl.trimEnd('/')}/api/pdv-offline/customers"))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer $authToken")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // A non-2xx reply fails with the code and the body summary.
            if (response.statusCode() !in 200..299) {
                CreateCustomerResult.Failure(
                    "HTTP ${response.statusCode()}: ${summarizeApiErrorBody(response.body())}",
                )
            } else {
                val root = json.parseToJsonElement(response.body()).jsonObject
                val st =
                    root["status"]?.jsonPrimitive?.intOrNull
                        ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                        ?: 0
                // A missing status is a refusal.
                if (st != 1) {
                    val msg = root["message"]?.jsonPrimitive?.contentOrNull ?: "cliente nao criado"
                    CreateCustomerResult.Failure(msg)
                } else {
                    // O id e o nome podem vir na raiz ou dentro de "customer".
                    val id =
                        root["id"]?.jsonPrimitive?.contentOrNull
                            ?: root["customer"]?.jsonObject?.get("id")?.jsonPrimitive?.contentOrNull
                            ?: return CreateCustomerResult.Failure("Resposta sem id do cliente")
                    // The id, read above as text, turns a numeric 42 into "42", and a reply with
                    // status 1 but no id ends as a Failure. The returned name falls back to the
                    // name argument as passed in, before trimming.
                    val createdName =
                        root["name"]?.jsonPrimitive?.contentOrNull
                            ?: root["customer"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull
                            ?: name
                    CreateCustomerResult.Success(id, createdName)
                }
            }
        } catch (e: Exception) {
            CreateCustomerResult.Failure(e.message ?: "erro de rede")
        }
    }

    /**
     * Busca clientes na API do ERP.
     */
    fun searchCustomersForCheckout(query: String, limit: Int = 48): CustomerSearchResult {
        // The query is trimmed before the length check, so " ab " counts as 2 characters and fails
        // without a request.
        val q = query.trim()
        if (q.length < 3) {
            return CustomerSearchResult.Failure("consulta muito curta")
        }
        return try {
            // The result size is clamped to 1..80.
            val safeLimit = limit.coerceIn(1, 80)
            val enc = URLEncoder.encode(q, StandardCharsets.UTF_8)
            val uri = URI.create(
                baseUrl.trimEnd('/') +
                    "/api/pdv-offline/customers/search?q=$enc&limit=$safeLimit"
            )
            val request = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .GET()
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() !in 200..299) {
                return CustomerSearchResult.Failure(
                    "HTTP ${response.statusCode()}: ${summarizeApiErrorBody(response.body())}"
                )
            }
            val root = json.parseToJsonElement(response.body()).jsonObject
            val st = root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 0
            if (st != 1) {
                val msg = root["message"]?.jsonPrimitive?.contentOrNull ?: "busca recusada"
                return CustomerSearchResult.Failure(msg)
            }
            val arr = root["customers"]?.jsonArray
            if (arr == null) {
                CustomerSearchResult.Success(emptyList())
            } else {
                val rows = arr.mapNotNull { el ->
                    val o = el.jsonObject
                    // The id is taken as trimmed text or from an integer form. Entries without an
                    // id or name are skipped, and a missing document becomes an empty string.
                    val id = o["id"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
                        ?: o["id"]?.jsonPrimitive?.intOrNull?.toString()
                        ?: return@mapNotNull null
                    val name = o["name"]?.jsonPrimitive?.contentOrNull
                        ?: return@mapNotNull null
                    val doc = o["document"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                    CustomerSearchRow(id = id, name = name, document = doc)
                }
                CustomerSearchResult.Success(rows)
            }
        } catch (e: Exception) {
            CustomerSearchResult.Failure(e.message ?: "erro de rede")
        }
    }

    // --- NFC-e: reserva de número e emissão ---

    /**
     * Pede à API a reserva do próximo número NFC-e; bloqueia até resposta ou timeout.
     */
    fun reserveNfceNextNumberOnServer(): NfceReserveResult =
        reserveNfceNextNumber(terminalId = terminalId, offlineSaleId = null, eventId = null)

    /**
     * The terminalId parameter shadows the property, so reserveNfceNextNumberOnServer supplies the
     * property's value. offline_sale_id and event_id are sent only when non-blank.
     */
    fun reserveNfceNextNumber(
        terminalId: String,
        offlineSaleId: String?,
        eventId: String?
    ): NfceReserveResult {
        return try {
            val body = buildJsonObject {
                put("terminal_id", JsonPrimitive(terminalId))
                if (!offlineSaleId.isNullOrBlank()) put("offline_sale_id", JsonPrimitive(offlineSaleId))
                if (!eventId.isNullOrBlank()) put("event_id", JsonPrimitive(eventId))
            }
            val uri = URI.create(baseUrl.trimEnd('/') + "/api/pdv-offline/sync/nfce/reserve-next")
            val request = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(25))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer $authToken")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() !in 200..299) {
                return NfceReserveResult.Failure(
                    "HTTP ${response.statusCode()}: ${summarizeApiErrorBody(response.body())}"
                )
            }
            val root = json.parseToJsonElement(response.body()).jsonObject
            val st = root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 0
            if (st != 1) {
                return NfceReserveResult.Failure(
                    root["message"]?.jsonPrimitive?.contentOrNull ?: "reserva recusada"
                )
            }
            // lease_id is required after trimming; without it the reservation fails even when
            // status is 1.
            val leaseId = root["lease_id"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            if (leaseId.isEmpty()) return NfceReserveResult.Failure("resposta sem lease_id")
            // A missing or blank series defaults to "1".
            val serie = root["nfce_serie"]?.jsonPrimitive?.contentOrNull?.trim()
                ?.takeIf { it.isNotEmpty() } ?: "1"
            // The reserved number must read as an integer, or the call fails.
            val num = root["nfce_numero"]?.jsonPrimitive?.intOrNull
                ?: return NfceReserveResult.Failure("resposta sem numero")
            // When the server omits the next ERP number it is taken as one past the reserved one,
            // so 57 gives 58.
            val prox = root["nfce_proximo_numero_erp"]?.jsonPrimitive?.intOrNull ?: (num + 1)
            NfceReserveResult.Success(leaseId, serie, num, prox)
        } catch (e: Exception) {
            NfceReserveResult.Failure(e.message ?: "erro de rede")
        }
    }

    /**
     * Libera um lease de número NFC-e na API ([reason]: motivo da liberação).
     */
    fun releaseNfceLease(leaseId: String, reason: String): Boolean {
        // Returns true only for a 2xx reply whose status is 1. HTTP errors thrown by postJson,
        // network errors and refusals all give false, and no reason is kept.
        return try {
            val body = buildJsonObject {
                put("lease_id", JsonPrimitive(leaseId))
                put("reason", JsonPrimitive(reason))
            }
            val r = postJson("/api/pdv-offline/sync/nfce/release-lease", body.toString())
            r.status == 1
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Emite NFC-e na API a partir do payload da venda.
     */
    fun emitNfceImmediate(
        terminalId: String,
        leaseId: String,
        salePayload: OfflineSalePayloadV1
    ): EmitNfceForPosResult {
        return try {
            // A separate encoder with encodeDefaults writes properties still at their default
            // values, which default settings would leave out. The text is then parsed back into a
            // tree so that sale_payload is nested as an object, not sent as a string as in push.
            val saleJson = Json { encodeDefaults = true }
                .encodeToString(OfflineSalePayloadV1.serializer(), salePayload)
            val body = buildJsonObject {
                put("terminal_id", JsonPrimitive(terminalId))
                put("lease_id", JsonPrimitive(leaseId))
                put("sale_payload", json.parseToJsonElement(saleJson))
            }
            // postJson throws on non-2xx replies, and the catch turns its HTTP code and summary
            // into the failure reason.
            val r = postJson("/api/pdv-offline/sync/nfce/emit-immediate", body.toString())
            if (r.status != 1) {
                return EmitNfceForPosResult.Failure(r.message ?: "emissao recusada")
            }
            // On this path skipped is always false, and blank fields become null through
            // stringField.
            val msg = stringField(r.raw, "message") ?: "NFC-e emitida"
            EmitNfceForPosResult.Success(
                skipped = false,
                message = msg,
                nfceId = intField(r.raw, "nfce_id"),
                chaveAcesso = stringField(r.raw, "nfce_chave_acesso"),
                numero = stringField(r.raw, "nfce_numero"),
                serie = stringField(r.raw, "nfce_serie"),
                protocolo = stringField(r.raw, "nfce_protocolo"),
                qrcodeUrl = stringField(r.raw, "nfce_qrcode_url"),
                danfcePdfUrl = stringField(r.raw, "nfce_danfce_pdf_url"),
                ibscbsTotais = stringField(r.raw, "nfce_ibscbs_totais")
            )
        } catch (e: Exception) {
            EmitNfceForPosResult.Failure(e.message ?: "erro de rede")
        }
    }

    // Sends the NFC-e prepare, confirm, contingency and transmit requests to the sync API,
    // and holds the JSON field readers and the HTTP post used by them.
    fun prepareNfceLocalSign(
        terminalId: String,
        leaseId: String,
        posId: Int,
    ): LocalNfcePrepareResult {
        return try {
            val body =
                buildJsonObject {
                    put("terminal_id", JsonPrimitive(terminalId))
                    put("lease_id", JsonPrimitive(leaseId))
                    put("pos_id", JsonPrimitive(posId))
                }
            // The server answers with unsigned_xml and the NFC-e identifiers; a non-2xx reply
            // arrives as an exception from postJson.
            val resp = postJson(
                "/api/pdv-offline/sync/nfce/prepare-local-sign",
                body.toString(),
            )
            if (resp.status != 1) {
                return LocalNfcePrepareResult.Failure(resp.message ?: "prepare recusado")
            }
            val xml = stringField(resp.raw, "unsigned_xml").orEmpty()
            // XML shorter than 100 characters, including a missing field read as empty, is treated
            // as no XML and fails.
            if (xml.length < 100) {
                return LocalNfcePrepareResult.Failure("XML vazio na resposta")
            }
            // Numeric fields default to 0 and text fields to empty strings. The key read here is
            // chave_acesso, not the nfce_chave_acesso used by other replies.
            LocalNfcePrepareResult.Success(
                nfceId = intField(resp.raw, "nfce_id") ?: 0,
                posId = posId,
                nfceNumero = intField(resp.raw, "nfce_numero") ?: 0,
                nfceSerie = stringField(resp.raw, "nfce_serie").orEmpty(),
                chaveAcesso = stringField(resp.raw, "chave_acesso").orEmpty(),
                unsignedXml = xml,
            )
        } catch (e: Exception) {
            LocalNfcePrepareResult.Failure(e.message ?: "erro de rede")
        }
    }

    fun confirmNfceLocalAuthorization(
        posId: Int,
        nfceId: Int,
        leaseId: String,
        autorizada: Boolean,
        protocolo: String,
        chaveAcesso: String,
        mensagem: String,
        cStat: String,
    ): NfceLocalConfirmResult =
        try {
            // The outcome is sent twice under different keys: autorizada and sucesso both carry
            // the flag, and mensagem and xMotivo both carry the message.
            val sefaz =
                buildJsonObject {
                    put("autorizada", JsonPrimitive(autorizada))
                    put("sucesso", JsonPrimitive(autorizada))
                    put("protocolo", JsonPrimitive(protocolo))
                    put("chave_acesso", JsonPrimitive(chaveAcesso))
                    put("mensagem", JsonPrimitive(mensagem))
                    put("cStat", JsonPrimitive(cStat))
                    put("xMotivo", JsonPrimitive(mensagem))
                }
            val body =
                buildJsonObject {
                    put("pos_id", JsonPrimitive(posId))
                    put("nfce_id", JsonPrimitive(nfceId))
                    put("lease_id", JsonPrimitive(leaseId))
                    put("sefaz_result", sefaz)
                }
            val resp = postJson("/api/pdv-offline/sync/nfce/confirm-local", body.toString())
            // ok needs status 1 and an autorizada that is not explicitly false, so a reply without
            // autorizada counts as ok while false does not.
            NfceLocalConfirmResult(
                ok = resp.status == 1 && (booleanField(resp.raw, "autorizada") != false),
                reason = resp.message,
                qrcodeUrl = stringField(resp.raw, "nfce_qrcode_url"),
                danfcePdfUrl = stringField(resp.raw, "nfce_danfce_pdf_url"),
            )
        } catch (e: Exception) {
            // Errors, including HTTP failures thrown by postJson, become ok=false with the
            // exception text as the reason.
            NfceLocalConfirmResult(
                ok = false,
                reason = e.message ?: "erro de rede",
            )
        }

    fun markNfceOfflineContingency(
        posId: Int,
        nfceId: Int,
        leaseId: String,
        reason: String,
    ): NfceOfflineContingencyResult {
        return try {
            val body =
                buildJsonObject {
                    put("pos_id", JsonPrimitive(posId))
                    put("nfce_id", JsonPrimitive(nfceId))
                    put("lease_id", JsonPrimitive(leaseId))
                    // The reason is cut to its first 500 characters.
                    put("reason", JsonPrimitive(reason.take(500)))
                }
            val resp = postJson("/api/pdv-offline/sync/nfce/mark-offline-contingency", body.toString())
            if (resp.status != 1) {
                return NfceOfflineContingencyResult.Failure(
                    resp.message ?: "contingencia recusada",
                )
            }
            // A missing access key becomes an empty string.
            NfceOfflineContingencyResult.Success(
                chaveAcesso = stringField(resp.raw, "nfce_chave_acesso").orEmpty(),
                message = resp.message ?: stringField(resp.raw, "message"),
            )
        } catch (e: Exception) {
            NfceOfflineContingencyResult.Failure(
                e.message ?: "erro de rede",
            )
        }
    }

    fun transmitSignedNfce(
        nfceId: Int,
        signedXml: String,
        leaseId: String,
    ): LocalNfceTransmitResult {
        return try {
            val body =
                buildJsonObject {
                    put("nfce_id", JsonPrimitive(nfceId))
                    put("lease_id", JsonPrimitive(leaseId))
                    put("signed_xml", JsonPrimitive(signedXml))
                }
            val resp = postJson("/api/pdv-offline/sync/nfce/transmit-signed", body.toString())
            // status 1 gives Success even when the note was not authorized. autorizada is true
            // only when the reply says so, unlike confirmNfceLocalAuthorization, where a missing
            // flag counts as ok.
            if (resp.status != 1) {
                return LocalNfceTransmitResult.Failure(resp.message ?: "SEFAZ recusou")
            }
            LocalNfceTransmitResult.Success(
                autorizada = booleanField(resp.raw, "autorizada") == true,
                protocolo = stringField(resp.raw, "protocolo"),
                chaveAcesso = stringField(resp.raw, "chave_acesso"),
                message = resp.message,
            )
        } catch (e: Exception) {
            LocalNfceTransmitResult.Failure(e.message ?: "erro de rede")
        }
    }

    // Blank strings count as missing.
    private fun stringField( obj: JsonObject, name: String): String? =
        obj[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    /**
     * Null when the field is missing or does not read as an integer; an object or array value
     * throws.
     */
    private fun intField( obj: JsonObject, name: String): Int? =
        obj[name]?.jsonPrimitive?.intOrNull

    /**
     * Null when missing or not readable as a boolean, which lets callers tell absent apart from
     * false.
     */
    private fun booleanField( obj: JsonObject, name: String): Boolean? =
        obj[name]?.jsonPrimitive?.booleanOrNull

    /**
     * Returns the first positive integer among keys, in the order given. Zero, negative or
     * unparseable values move on to the next key, and finding none gives 0; mapped_remote_id 0
     * with imported_entity_id "15" yields 15.
     */
    private fun parseOptionalInt(obj: JsonObject, vararg keys: String): Int {
        for (k in keys) {
            // Absent keys are skipped, while a key holding an object or array throws.
            val prim = obj[k]?.jsonPrimitive ?: continue
            val v =
                prim.intOrNull ?: prim.contentOrNull?.trim()?.toIntOrNull()
            if (v != null && v > 0) {
                return v
            }
        }
        return 0
    }

    /**
     * Shared POST for the NFC-e calls that take a lease id. Non-2xx replies throw
     * IllegalStateException with the summarized body, so each caller's catch reports it; a 2xx
     * reply returns its status, message and whole root for field reads.
     */
    private fun postJson( path: String, jsonBody: String): ApiJsonResponse {
        val uri = URI.create(baseUrl.trimEnd('/') + path)
        val resp =
            httpClient.send(
                HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(90))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer $authToken")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .build(),
                HttpResponse.BodyHandlers.ofString(),
            )
        if (resp.statusCode() !in 200..299) {
            throw IllegalStateException(
                "HTTP ${resp.statusCode()}: ${summarizeApiErrorBody(resp.body())}",
            )
        }
        val root = json.parseToJsonElement(resp.body()).jsonObject
        // A missing status becomes 0, so callers comparing with 1 treat it as a refusal.
        val st =
            root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 0
        // message is kept as sent, blanks included; stringField is what filters out blanks.
        val msg =
            root["message"]?.jsonPrimitive?.contentOrNull
        return ApiJsonResponse(status = st, message = msg, raw = root)
    }

    fun fetchOpenQuotations(query: String = "", limit: Int = 60): OpenQuotationsResult {
        return try {
            // The limit is clamped to 1..200, and an empty query is still sent as query= with no
            // value.
            val safeLimit = limit.coerceIn(1, 200)
            val q = URLEncoder.encode(query.trim(), StandardCharsets.UTF_8)
            val uri = URI.create(
                baseUrl.trimEnd('/') +
                    "/api/pdv-offline/quotations/open?query=$q&limit=$safeLimit"
            )
            val request = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(25))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .GET()
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() !in 200..299) {
                return OpenQuotationsResult.Failure(
                    "HTTP ${response.statusCode()}: ${summarizeApiErrorBody(response.body())}"
                )
            }
            val root = json.parseToJsonElement(response.body()).jsonObject
            // The API may send "status" as a number or as a numeric string.
            val st = root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 0
            if (st != 1) {
                val msg = root["message"]?.jsonPrimitive?.contentOrNull ?: "lista recusada"
                return OpenQuotationsResult.Failure(msg)
            }
            val arr = root["items"]?.jsonArray
                ?: return OpenQuotationsResult.Success(emptyList())
            val rows = arr.mapNotNull { el ->
                val o = el.jsonObject
                // Rows need an integer id. number falls back to the id's text, the other ids to 0,
                // and the texts to empty strings.
                val id = o["id"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                OpenQuotationRow(
                    id = id,
                    number = o["number"]?.jsonPrimitive?.contentOrNull ?: id.toString(),
                    customerId = o["customer_id"]?.jsonPrimitive?.intOrNull ?: 0,
                    customerName = o["customer_name"]?.jsonPrimitive?.contentOrNull ?: "",
                    sellerId = o["seller_id"]?.jsonPrimitive?.intOrNull ?: 0,
                    sellerName = o["seller_name"]?.jsonPrimitive?.contentOrNull ?: "",
                    warehouseId = o["warehouse_id"]?.jsonPrimitive?.intOrNull ?: 0,
                    issueDate = o["issue_date"]?.jsonPrimitive?.contentOrNull ?: "",
                    status = o["status"]?.jsonPrimitive?.contentOrNull ?: ""
                )
            }
            OpenQuotationsResult.Success(rows)
        } catch (e: Exception) {
            OpenQuotationsResult.Failure(e.message ?: "erro de rede")
        }
    }

    fun fetchQuotationDetail(quotationId: Int): QuotationDetailResult {
        return try {
            // Ids below 1 are raised to 1, so 0 or -5 requests quotation 1.
            val safeId = quotationId.coerceAtLeast(1)
            val uri = URI.create(
                baseUrl.trimEnd('/') + "/api/pdv-offline/quotations/$safeId"
            )
            val request = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(25))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .GET()
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() !in 200..299) {
                return QuotationDetailResult.Failure(
                    "HTTP ${response.statusCode()}: ${summarizeApiErrorBody(response.body())}"
                )
            }
            val root = json.parseToJsonElement(response.body()).jsonObject
            // The API may send "status" as a number or as a numeric string.
            val st = root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 0
            if (st != 1) {
                val msg = root["message"]?.jsonPrimitive?.contentOrNull ?: "detalhe recusado"
                return QuotationDetailResult.Failure(msg)
            }
            // The quotation object and its integer id are both required, each failing with its own
            // reason.
            val q = root["quotation"]?.jsonObject
                ?: return QuotationDetailResult.Failure("Resposta sem orçamento")
            val qid = q["id"]?.jsonPrimitive?.intOrNull
                ?: return QuotationDetailResult.Failure("Orçamento sem id")
            // Items without an integer product_id are dropped. Quantity and unit price stay as
            // text, defaulting to "1" and "0", and a missing items array gives an empty list.
            val items = q["items"]?.jsonArray?.mapNotNull { el ->
                val io = el.jsonObject
                val pid = io["product_id"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                QuotationItemRow(
                    productId = pid,
                    description = io["description"]?.jsonPrimitive?.contentOrNull ?: "",
                    quantity = io["quantity"]?.jsonPrimitive?.contentOrNull ?: "1",
                    unitPrice = io["unit_price"]?.jsonPrimitive?.contentOrNull ?: "0"
                )
            } ?: emptyList()
            // discount stays as text with default "0", and number falls back to the id's text.
            QuotationDetailResult.Success(
                QuotationDetailRow(
                    id = qid,
                    number = q["number"]?.jsonPrimitive?.contentOrNull ?: qid.toString(),
                    customerId = q["customer_id"]?.jsonPrimitive?.intOrNull ?: 0,
                    warehouseId = q["warehouse_id"]?.jsonPrimitive?.intOrNull ?: 0,
                    discount = q["discount"]?.jsonPrimitive?.contentOrNull ?: "0",
                    status = q["status"]?.jsonPrimitive?.contentOrNull ?: "",
                    sellerId = q["seller_id"]?.jsonPrimitive?.intOrNull ?: 0,
                    sellerName = q["seller_name"]?.jsonPrimitive?.contentOrNull ?: "",
                    items = items
                )
            )
        } catch (e: Exception) {
            QuotationDetailResult.Failure(e.message ?: "erro de rede")
        }
    }

    fun openPdvPixIntent(
        methodCode: String,
        amount: BigDecimal,
        description: String?,
    ): PdvPixOpenResult {
        // The token is trimmed and must be at least 20 characters, or the call fails without a
        // request; the trimmed copy is what goes in the header.
        val token = authToken.trim()
        if (token.length < 20) {
            return PdvPixOpenResult.Failure("Sessao ERP invalida. Faca login novamente.")
        }
        // The amount is raised to at least 0.01 and rounded half-up to two decimals: 0 or -3 give
        // 0.01, 10.005 gives 10.01 and 7 gives 7.00.
        val amountSafe = amount.max(BigDecimal("0.01")).setScale(2, RoundingMode.HALF_UP)
        return try {
            val rootBody = buildJsonObject {
                // The method code is trimmed, and description is added only when non-blank after
                // trimming.
                put("method_code", JsonPrimitive(methodCode.trim()))
                put("amount", JsonPrimitive(amountSafe.toPlainString()))
                description?.trim()?.takeIf { it.isNotEmpty() }?.let { d ->
                    put("description", JsonPrimitive(d))
                }
            }
            val request = HttpRequest.newBuilder()
                .uri(URI.create("${baseUrl.trimEnd('/')}/api/pdv-offline/payments/pix-open"))
                .timeout(Duration.ofSeconds(45))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $token")
                .POST(HttpRequest.BodyPublishers.ofString(rootBody.toString()))
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // Non-2xx failures carry only the body summary, without the HTTP code.
            if (response.statusCode() !in 200..299) {
                return PdvPixOpenResult.Failure(summarizeApiErrorBody(response.body()))
            }
            val obj = json.parseToJsonElement(response.body()).jsonObject
            val status =
                obj["status"]?.jsonPrimitive?.intOrNull
                    ?: obj["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                    ?: 0
            if (status != 1) {
                val msg = obj["message"]?.jsonPrimitive?.contentOrNull ?: "PIX recusado"
                return PdvPixOpenResult.Failure(msg)
            }
            // Text fields are trimmed. txid and the payment id become null when empty, and the
            // rest become empty strings.
            val kind = obj["kind"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val txidOut = obj["txid"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
            val asaasOut = obj["asaas_payment_id"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
            val copiaCola = obj["copia_cola"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val qrCode = obj["qr_code"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val qrBase64 = obj["qr_code_base64"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            // manualMode is true only when manual_mode reads as true; absent or other values give
            // false.
            val manual = obj["manual_mode"]?.jsonPrimitive?.booleanOrNull == true
            // copia_cola is preferred and qr_code is the fallback, and the call fails when both
            // are empty. The result's copiaCola and qrPayload then both hold this same text.
            val payPayload = copiaCola.ifEmpty { qrCode }
            if (payPayload.isBlank()) {
                return PdvPixOpenResult.Failure("Resposta PIX sem codigo copia-e-cola.")
            }
            // kind defaults to pix_module, the same blank default pollPdvPixStatus applies, so the
            // returned value can be passed to that call unchanged.
            PdvPixOpenResult.Success(
                kind = kind.ifEmpty { "pix_module" },
                txid = txidOut,
                asaasPaymentId = asaasOut,
                copiaCola = if (copiaCola.isNotEmpty()) copiaCola else payPayload,
                qrPayload = payPayload,
                qrCodeBase64Png = qrBase64,
                manualMode = manual,
            )
        } catch (e: Exception) {
            PdvPixOpenResult.Failure(e.message ?: "erro de rede")
        }
    }

    fun pollPdvPixStatus(
        kind: String,
        txid: String?,
        asaasPaymentId: String?,
    ): PdvPixPollResult {
        // Same token rule as openPdvPixIntent: trimmed, at least 20 characters, otherwise a
        // failure with no request.
        val token = authToken.trim()
        if (token.length < 20) {
            return PdvPixPollResult.Failure("Sessao ERP invalida.")
        }
        return try {
            val rootBody = buildJsonObject {
                // kind is trimmed with pix_module as the blank default; each id is sent only when
                // non-blank, so both may be absent.
                put("kind", JsonPrimitive(kind.trim().ifEmpty { "pix_module" }))
                txid?.trim()?.takeIf { it.isNotEmpty() }?.let { put("txid", JsonPrimitive(it)) }
                asaasPaymentId?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    put("asaas_payment_id", JsonPrimitive(it))
                }
            }
            val request = HttpRequest.newBuilder()
                .uri(URI.create("${baseUrl.trimEnd('/')}/api/pdv-offline/payments/pix-status"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $token")
                .POST(HttpRequest.BodyPublishers.ofString(rootBody.toString()))
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() !in 200..299) {
                return PdvPixPollResult.Failure(summarizeApiErrorBody(response.body()))
            }
            val obj = json.parseToJsonElement(response.body()).jsonObject
            val status =
                obj["status"]?.jsonPrimitive?.intOrNull
                    ?: obj["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                    ?: 0
            if (status != 1) {
                val msg = obj["message"]?.jsonPrimitive?.contentOrNull ?: "status recusado"
                return PdvPixPollResult.Failure(msg)
            }
            // payment_state is trimmed and lowercased, so " PAID " gives "paid"; a missing state
            // or detail gives an empty string.
            val ps = obj["payment_state"]?.jsonPrimitive?.contentOrNull?.trim()?.lowercase().orEmpty()
            val dt = obj["detail"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            PdvPixPollResult.Success(paymentState = ps, detail = dt)
        } catch (e: Exception) {
            PdvPixPollResult.Failure(e.message ?: "erro de rede")
        }
    }

    /**
     * Envelope returned by postJson: status is already defaulted to 0 when missing, message may be
     * null, and raw is the full reply object.
     */
    private data class ApiJsonResponse(
        val status: Int,
        val message: String?,
        val raw: JsonObject,
    )
}
