package br.com.torlevel.pdvoffline.sync

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The auth token is volatile so a token set from another thread is seen by the next request; it is
 * read once per request when the header is built.
 */
class ErpSyncClient(
    private val baseUrl: String,
    private val httpClient: HttpClient =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .build(),
    private val json: Json =
        Json {
            ignoreUnknownKeys = true
            explicitNulls = true
            encodeDefaults = true
            isLenient = true
        },
    @Volatile private var authToken: String = "",
) {
    /** Dispara o reprocessamento das notas em contingencia no servidor. */
    fun reprocessContingencia(
        contingenciaTipo: String = "all",
        limite: Int = 10,
        nfeIds: List<Int>? = null,
    ): ContingenciaReprocessResult =
        try {
            val body =
                buildJsonObject {
                    // A blank or whitespace-only type falls back to "all", matching the parameter
                    // default.
                    put("contingencia_tipo", JsonPrimitive(contingenciaTipo.trim().ifEmpty { "all" }))
                    // The server only ever sees a limit between 1 and 50; e.g. 0 becomes 1 and 200
                    // becomes 50.
                    put("limite", JsonPrimitive(limite.coerceIn(1, 50)))
                    if (!nfeIds.isNullOrEmpty()) {
                        put(
                            "nfe_ids",
                            buildJsonArray {
                                // Duplicates are removed before the cap, so the 50 slots hold
                                // distinct ids in their first-seen order; an empty or null list
                                // omits the key entirely.
                                nfeIds.distinct().take(50).forEach { add(JsonPrimitive(it)) }
                            },
                        )
                    }
                }.toString()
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
            if (response.statusCode() !in 200..299) {
                ContingenciaReprocessResult.Failure(
                    "HTTP ${response.statusCode()}: ${summarizeApiErrorBody(response.body())}",
                )
            } else {
                val root = json.parseToJsonElement(response.body()).jsonObject
                // Status may arrive as the number 1 or the string "1"; anything missing or
                // non-numeric counts as 0 and is treated as a refusal.
                val st =
                    root["status"]?.jsonPrimitive?.intOrNull
                        ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                        ?: 0
                // A 2xx response is not enough: only status 1 is a success, otherwise the server
                // message (or a fixed text) becomes the failure.
                if (st != 1) {
                    val msg = root["message"]?.jsonPrimitive?.contentOrNull ?: "reprocessamento recusado"
                    ContingenciaReprocessResult.Failure(msg)
                } else {
                    // Missing or non-integer counters default to 0 rather than failing the whole
                    // result.
                    ContingenciaReprocessResult.Success(
                        root["message"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        root["autorizadas"]?.jsonPrimitive?.intOrNull ?: 0,
                        root["rejeitadas"]?.jsonPrimitive?.intOrNull ?: 0,
                        root["falhas"]?.jsonPrimitive?.intOrNull ?: 0,
                    )
                }
            }
        } catch (e: Exception) {
            // Network errors, timeouts and unparseable JSON all end here, so callers never see an
            // exception, only a Failure.
            ContingenciaReprocessResult.Failure(e.message ?: "erro de rede")
        }

    // Prefers "[code] message", then the message alone, else up to 400 characters of the raw body,
    // so error texts stay bounded.
    private fun summarizeApiErrorBody(body: String): String {
        val trimmed = body.trim()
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
                    put("name", JsonPrimitive(name.trim()))
                    // Blank optional fields are left out of the payload instead of being sent as
                    // empty strings.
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
                if (st != 1) {
                    val msg = root["message"]?.jsonPrimitive?.contentOrNull ?: "cliente nao criado"
                    CreateCustomerResult.Failure(msg)
                } else {
                    // O id e o nome podem vir na raiz ou dentro de "customer".
                    val id =
                        root["id"]?.jsonPrimitive?.contentOrNull
                            ?: root["customer"]?.jsonObject?.get("id")?.jsonPrimitive?.contentOrNull
                            ?: return CreateCustomerResult.Failure("Resposta sem id do cliente")
                    // When no name comes back, the name passed in is used as given, untrimmed.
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

}
