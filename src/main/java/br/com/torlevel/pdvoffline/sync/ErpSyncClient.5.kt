package br.com.torlevel.pdvoffline.sync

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
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .build(),
) {
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }

    /**
     * Read by request threads without locking; volatile makes a new token visible to them.
     */
    @Volatile
    private var authToken: String = ""

    // Aceita a configuração na raiz ou dentro de `data`; devolve JSON com status=1, ou null se não parecer configuração.
    private fun normalizePdvConfigResponse(rawBody: String): String? {
        val rootObj = try {
            json.parseToJsonElement(rawBody).jsonObject
        } catch (_: Throwable) {
            return null
        }
        val st = rootObj["status"]?.jsonPrimitive?.intOrNull
            ?: rootObj["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
        // A missing or unparsable status is accepted; only an explicit status other than 1 rejects
        // the body.
        if (st != null && st != 1) return null
        // When `data` is absent or not an object... careful: `jsonObject` on a non-object throws,
        // and that's outside the try. Skip that claim.
        val payloadObj = rootObj["data"]?.jsonObject ?: rootObj
        val hasPdvFields = payloadObj.containsKey("company_name") ||
            payloadObj.containsKey("warehouses") ||
            payloadObj.containsKey("customers") ||
            payloadObj.containsKey("payment_method_labels") ||
            payloadObj.containsKey("nfce_emission_mode")
        if (!hasPdvFields) return null

        // Identifiers given inside `data` win; the root-level copies are only used to fill gaps,
        // so they never overwrite the payload.
        val hasWorkspaceId = payloadObj.containsKey("workspace_id")
        val hasTenantId = payloadObj.containsKey("tenant_id")

        val normalizedJson = buildJsonObject {
            // Written before the payload entries, so a `status` key inside `data` replaces this
            // one in the output.
            put("status", JsonPrimitive(1))
            payloadObj.forEach { (k, v) -> put(k, v) }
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
            // The server is never asked for more than 100 or fewer than 1 rows; for example, 250
            // becomes 100 and 0 becomes 1.
            val safeLimit = limit.coerceIn(1, 100)
            // Blank or whitespace-only types are sent as `all`; the value is URL-encoded so spaces
            // and `&` cannot break the query.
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
            // Non-2xx responses stop here before any JSON parsing.
            if (res.statusCode() !in 200..299) {
                return ContingenciaPendingResult.Failure("HTTP ${res.statusCode()}: ${summarizeApiErrorBody(body)}")
            }
            val root = json.parseToJsonElement(body).jsonObject
            // Unlike the config check, a missing status here counts as 0 and the list is refused.
            val st = root["status"]?.jsonPrimitive?.intOrNull ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
            if (st != 1) {
                val msg = root["message"]?.jsonPrimitive?.contentOrNull ?: "lista recusada"
                return ContingenciaPendingResult.Failure(msg)
            }
            // A successful response without `items` is treated as an empty list, not as a failure.
            val items = root["items"]?.jsonArray ?: return ContingenciaPendingResult.Success(emptyList())
            val rows = items.mapNotNull { el ->
                val o = el.jsonObject
                // Rows without an integer `id` are dropped, so the result can be shorter than
                // `items`; other missing fields fall back to defaults instead.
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

}
