package br.com.torlevel.pdvoffline.sync

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ErpSyncClient(
    private val baseUrl: String,
    private val terminalId: String,
    private val initialAuthToken: String,
    private val json: Json,
) {
    private val httpClient = HttpClient.newBuilder()
        .build()

    /**
     * Volatile so a token replaced on one thread is seen by requests built on another; each
     * request reads the value once, when its headers are set.
     */
    @Volatile
    private var authToken: String = initialAuthToken

    fun fetchImportStatuses(eventIds: List<String>): SyncImportStatusResult {
        // An empty list returns success without any network call.
        if (eventIds.isEmpty()) {
            return SyncImportStatusResult.Success(emptyList())
        }
        return try {
            val root = buildJsonObject {
                put("terminal_id", terminalId)
                put("event_ids", buildJsonArray {
                    // Duplicate IDs are dropped before the cap, so at most 500 distinct IDs are
                    // sent per call; any beyond the first 500 get no state in the result and must
                    // be asked for in a later call.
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
            // Any non-2xx response becomes a failure carrying the HTTP code, so callers can tell
            // server rejections apart from transport or parse errors, which carry no code.
            if (response.statusCode() !in 200..299) {
                return SyncImportStatusResult.Failure(
                    message = "HTTP ${response.statusCode()} no status: ${summarizeApiErrorBody(response.body())}",
                    httpStatus = response.statusCode(),
                )
            }
            val body = json.parseToJsonElement(response.body()).jsonObject
            // The status may arrive as a JSON number or as a numeric string; a missing, null or
            // non-numeric value becomes 0 and is treated as a refusal.
            val status = body["status"]?.jsonPrimitive?.let { it.intOrNull ?: it.contentOrNull?.toIntOrNull() } ?: 0
            if (status != 1) {
                val msg = body["message"]?.jsonPrimitive?.contentOrNull ?: "consulta de status recusada"
                return SyncImportStatusResult.Failure(msg)
            }
            val events = body["events"]?.jsonArray ?: JsonArray(emptyList())
            SyncImportStatusResult.Success(
                events.mapNotNull { element ->
                    val item = element.jsonObject
                    // Entries without an event_id or without a state object are skipped, so the
                    // result can be shorter than the list of IDs requested.
                    val eventId = item["event_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    val state = item["state"]?.jsonObject ?: return@mapNotNull null
                    SyncImportState(
                        eventId = eventId,
                        eventType = state["event_type"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        importStatus = state["import_status"]?.jsonPrimitive?.contentOrNull ?: "unknown",
                        importError = state["import_error"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        importedPosId = state["imported_pos_id"]?.jsonPrimitive?.let {
                            // Numeric IDs are accepted as numbers or as strings with surrounding
                            // spaces; anything unparseable, and a missing field, becomes 0.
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
                        importedEntityId = parseOptionalInt(state, "mapped_remote_id", "imported_entity_id"),
                        importedProductId = parseOptionalInt(state, "imported_product_id"),
                        importedCategoryId = parseOptionalInt(state, "imported_category_id"),
                        importedUnitId = parseOptionalInt(state, "imported_unit_id"),
                        importedTaxId = parseOptionalInt(state, "imported_tax_id"),
                    )
                },
            )
        } catch (e: Exception) {
            // Network errors, timeouts, malformed JSON and a non-object body or events element all
            // end here as a failure rather than propagating.
            SyncImportStatusResult.Failure(e.message ?: "erro desconhecido")
        }
    }

}
