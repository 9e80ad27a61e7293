package br.com.torlevel.pdvoffline.sync

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ErpSyncClient(
    private val baseUrl: String,
    @Volatile private var authToken: String = "",
) {
    /**
     * Unknown response fields are ignored, so extra keys from the server do not break parsing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    fun openPdvPixIntent(
        methodCode: String,
        amount: BigDecimal,
        description: String?,
    ): PdvPixOpenResult {
        val token = authToken.trim()
        // Tokens shorter than 20 characters after trimming are rejected locally, so no request
        // goes out and the caller gets a Failure to prompt a new login.
        if (token.length < 20) {
            return PdvPixOpenResult.Failure("Sessao ERP invalida. Faca login novamente.")
        }
        // Amounts below one cent are raised to 0.01 and then rounded to two places with HALF_UP,
        // so 0 becomes 0.01 and 12.345 becomes 12.35.
        val amountSafe = amount.max(BigDecimal("0.01")).setScale(2, RoundingMode.HALF_UP)
        return try {
            val rootBody = buildJsonObject {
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
            if (response.statusCode() !in 200..299) {
                return PdvPixOpenResult.Failure(summarizeApiErrorBody(response.body()))
            }
            val obj = json.parseToJsonElement(response.body()).jsonObject
            // The status may arrive as the number 1 or as the string "1"; anything missing or
            // unparseable counts as 0 and is treated as a refusal.
            val status =
                obj["status"]?.jsonPrimitive?.intOrNull
                    ?: obj["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                    ?: 0
            if (status != 1) {
                val msg = obj["message"]?.jsonPrimitive?.contentOrNull ?: "PIX recusado"
                return PdvPixOpenResult.Failure(msg)
            }
            // A missing kind becomes empty here and then defaults to "pix_module" in the result,
            // the same default the status poll sends.
            val kind = obj["kind"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            // Blank identifiers become null so the poll can leave them out of its request body.
            val txidOut = obj["txid"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
            val asaasOut = obj["asaas_payment_id"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
            val copiaCola = obj["copia_cola"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val qrCode = obj["qr_code"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val qrBase64 = obj["qr_code_base64"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val manual = obj["manual_mode"]?.jsonPrimitive?.booleanOrNull == true
            // Prefer copia_cola and fall back to qr_code; if both are empty or blank the response
            // is rejected below, so Success always carries a non-blank payload.
            val payPayload = copiaCola.ifEmpty { qrCode }
            if (payPayload.isBlank()) {
                return PdvPixOpenResult.Failure("Resposta PIX sem codigo copia-e-cola.")
            }
            PdvPixOpenResult.Success(
                kind = kind.ifEmpty { "pix_module" },
                txid = txidOut,
                asaasPaymentId = asaasOut,
                copiaCola = if (copiaCola.isNotEmpty()) copiaCola else payPayload,
                qrCode = payPayload,
                qrCodeBase64 = qrBase64,
                manualMode = manual,
            )
        } catch (e: Exception) {
            // Network errors, timeouts and malformed JSON all end here, so this method returns a
            // Failure instead of throwing.
            PdvPixOpenResult.Failure(e.message ?: "erro de rede")
        }
    }

    fun pollPdvPixStatus(
        kind: String,
        txid: String?,
        asaasPaymentId: String?,
    ): PdvPixPollResult {
        val token = authToken.trim()
        if (token.length < 20) {
            return PdvPixPollResult.Failure("Sessao ERP invalida.")
        }
        return try {
            val rootBody = buildJsonObject {
                // The status request uses the same default kind as pix-open, so a result with a
                // missing kind can still be polled.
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
            // The payment state is lowercased so callers can compare it without regard to case; if
            // it is missing it becomes an empty string, not null.
            val ps = obj["payment_state"]?.jsonPrimitive?.contentOrNull?.trim()?.lowercase().orEmpty()
            val dt = obj["detail"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            PdvPixPollResult.Success(paymentState = ps, detail = dt)
        } catch (e: Exception) {
            PdvPixPollResult.Failure(e.message ?: "erro de rede")
        }
    }

    private data class ApiJsonResponse(
        val status: Int,
        val message: String?,
        val raw: JsonObject,
    )
}
