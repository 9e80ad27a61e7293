package br.com.torlevel.pdvoffline.sync

import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ErpSyncClient(
    private val baseUrl: String,
    private val terminalId: String,
    @Volatile private var authToken: String
) {
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(20))
        .build()
    /**
     * Unknown response fields are ignored so added server fields do not break parsing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Busca clientes na API do ERP.
     */
    fun searchCustomersForCheckout(query: String, limit: Int = 48): CustomerSearchResult {
        val q = query.trim()
        // Queries under three characters after trimming never reach the network.
        if (q.length < 3) {
            return CustomerSearchResult.Failure("consulta muito curta")
        }
        return try {
            // Limit is clamped to 1..80, so 0 becomes 1 and 500 becomes 80.
            val safeLimit = limit.coerceIn(1, 80)
            // Encoding keeps spaces, ampersands and accents in the query from breaking the query
            // string.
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
            // Non-2xx responses are reported with a summarized body instead of being parsed as
            // JSON.
            if (response.statusCode() !in 200..299) {
                return CustomerSearchResult.Failure(
                    "HTTP ${response.statusCode()}: ${summarizeApiErrorBody(response.body())}"
                )
            }
            val root = json.parseToJsonElement(response.body()).jsonObject
            // A status sent as number or numeric string is accepted; missing or unparseable status
            // becomes 0, which is treated as a refusal.
            val st = root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 0
            if (st != 1) {
                val msg = root["message"]?.jsonPrimitive?.contentOrNull ?: "busca recusada"
                return CustomerSearchResult.Failure(msg)
            }
            val arr = root["customers"]?.jsonArray
            if (arr == null) {
                // A success without a customers array is treated as an empty result.
                CustomerSearchResult.Success(emptyList())
            } else {
                val rows = arr.mapNotNull { el ->
                    val o = el.jsonObject
                    // Accepts id as non-blank string or as integer; rows without usable id or name
                    // are dropped rather than failing the whole search.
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
            // Parse errors and network failures alike become Failure; the message may be null,
            // hence the fallback.
            CustomerSearchResult.Failure(e.message ?: "erro de rede")
        }
    }

    // --- NFC-e: reserva de número e emissão ---

    /**
     * Pede à API a reserva do próximo número NFC-e; bloqueia até resposta ou timeout.
     */
    fun reserveNfceNextNumberOnServer(): NfceReserveResult =
        reserveNfceNextNumber(terminalId = terminalId, offlineSaleId = null, eventId = null)

    fun reserveNfceNextNumber(
        terminalId: String,
        offlineSaleId: String?,
        eventId: String?
    ): NfceReserveResult {
        return try {
            val body = buildJsonObject {
                put("terminal_id", JsonPrimitive(terminalId))
                // Optional ids are sent only when non-blank, so the server never receives empty
                // strings.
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
            // A reservation without a lease id is unusable, since release and emission both
            // identify the number by lease.
            val leaseId = root["lease_id"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            if (leaseId.isEmpty()) return NfceReserveResult.Failure("resposta sem lease_id")
            // A missing or blank series falls back to "1".
            val serie = root["nfce_serie"]?.jsonPrimitive?.contentOrNull?.trim()
                ?.takeIf { it.isNotEmpty() } ?: "1"
            val num = root["nfce_numero"]?.jsonPrimitive?.intOrNull
                ?: return NfceReserveResult.Failure("resposta sem numero")
            // When the server omits the next ERP number, it is assumed to be the reserved number
            // plus one, e.g. reserved 57 gives 58.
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
        return try {
            val body = buildJsonObject {
                put("lease_id", JsonPrimitive(leaseId))
                put("reason", JsonPrimitive(reason))
            }
            val r = postJson("/api/pdv-offline/sync/nfce/release-lease", body.toString())
            // Any transport error, non-success status or exception reports false; callers cannot
            // tell a network failure from a refused release.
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
            // encodeDefaults makes fields left at their default values appear in the payload; the
            // shared json instance would omit them. The string is reparsed so the sale is embedded
            // as a JSON object, not a quoted string.
            val saleJson = Json { encodeDefaults = true }
                .encodeToString(OfflineSalePayloadV1.serializer(), salePayload)
            val body = buildJsonObject {
                put("terminal_id", JsonPrimitive(terminalId))
                put("lease_id", JsonPrimitive(leaseId))
                put("sale_payload", json.parseToJsonElement(saleJson))
            }
            val r = postJson("/api/pdv-offline/sync/nfce/emit-immediate", body.toString())
            // On refusal the server message is preferred; only a missing message falls back to the
            // fixed text.
            if (r.status != 1) {
                return EmitNfceForPosResult.Failure(r.message ?: "emissao recusada")
            }
            val msg = stringField(r.raw, "message") ?: "NFC-e emitida"
            EmitNfceForPosResult.Success(
                nfceEnabledSkipped = false,
                message = msg,
                nfceId = intField(r.raw, "nfce_id"),
                chave = stringField(r.raw, "nfce_chave_acesso"),
                numero = stringField(r.raw, "nfce_numero"),
                serie = stringField(r.raw, "nfce_serie"),
                protocolo = stringField(r.raw, "nfce_protocolo"),
                qrcode = stringField(r.raw, "nfce_qrcode_url"),
                danfcePdf = stringField(r.raw, "nfce_danfce_pdf_url"),
                ibsCbsJson = stringField(r.raw, "nfce_ibscbs_totais")
            )
        } catch (e: Exception) {
            EmitNfceForPosResult.Failure(e.message ?: "erro de rede")
        }
    }

}
