package br.com.torlevel.pdvoffline.sync

import br.com.torlevel.pdvoffline.ui.PdvConfigSnapshot
import java.math.BigDecimal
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
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.Logger

class ErpSyncClient(
    private val baseUrl: String,
    private val terminalId: String,
    private val logger: Logger,
    private val httpClient: HttpClient,
    private val json: Json,
) {
    /**
     * Every request reads the current token when it is built, so an update affects only later
     * requests.
     */
    @Volatile
    private var authToken: String = ""

    fun requestWarehouseTransfer(
        productId: Int,
        fromWarehouseId: Int,
        toWarehouseId: Int,
        quantity: BigDecimal,
        notes: String = "",
    ): WarehouseTransferRequestResult {
        // Only ids of zero or below are rejected. Equal source and destination warehouses, and any
        // quantity value, are passed on to the server.
        if (productId <= 0 || fromWarehouseId <= 0 || toWarehouseId <= 0) {
            return WarehouseTransferRequestResult.Failure("Produto ou depósito inválido.")
        }
        return try {
            val body = buildJsonObject {
                put("product_id", JsonPrimitive(productId))
                put("from_warehouse_id", JsonPrimitive(fromWarehouseId))
                put("to_warehouse_id", JsonPrimitive(toWarehouseId))
                // toPlainString keeps the decimal out of exponent notation. For example, 1E+2 is
                // sent as "100".
                put("quantity", JsonPrimitive(quantity.toPlainString()))
                if (notes.isNotBlank()) {
                    // Notes are trimmed and cut to 255 characters. Blank notes leave the key out
                    // entirely.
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
            val root = runCatching { json.parseToJsonElement(response.body()).jsonObject }.getOrNull()
            // "status" may arrive as a JSON number or as a numeric string; both are read, and
            // anything else becomes 0, which is treated as refusal.
            val st = root?.get("status")?.jsonPrimitive?.intOrNull
                ?: root?.get("status")?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 0
            val msg = root?.get("message")?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val statusCode = response.statusCode()
            // Success needs both a 2xx status and a body "status" of 1. A 2xx reply whose body
            // lacks "status", or whose body is not a JSON object, counts as a failure.
            if (statusCode in 200..299 && st == 1) {
                // A successful reply without a numeric "transfer_id" still yields Success, with id
                // 0.
                val transferId = root?.get("transfer_id")?.jsonPrimitive?.intOrNull ?: 0
                WarehouseTransferRequestResult.Success(
                    transferId,
                    msg.ifBlank { "Solicitação de transferência enviada." }
                )
            } else {
                // The server's own message takes priority over the HTTP summary, even on non-2xx
                // replies.
                val reason = msg.ifBlank {
                    "HTTP $statusCode: ${summarizeApiErrorBody(response.body())}"
                }
                WarehouseTransferRequestResult.Failure(reason)
            }
        } catch (e: Exception) {
            // Any exception, including a timeout or an interrupt, is turned into a Failure rather
            // than propagated.
            WarehouseTransferRequestResult.Failure(e.message ?: "erro de rede")
        }
    }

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
            // A body that is not a JSON object throws, and the exception message becomes the
            // failure reason.
            val root = json.parseToJsonElement(response.body()).jsonObject
            val st = root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 0
            // Unlike the transfer call, a non-2xx status here returns before the body is parsed,
            // so the server's message is never used for those failures.
            if (st != 1) {
                val msg = root["message"]?.jsonPrimitive?.contentOrNull ?: "consulta de cashback recusada"
                return CashbackBalanceResult.Failure(msg)
            }
            // Every missing or non-numeric amount becomes zero, so a zero balance and an absent
            // field look the same.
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

    fun fetchPdvConfig(): PdvConfigFetchResult {
        val first = fetchPdvConfigOnce()
        if (first is PdvConfigFetchResult.Success) return first
        // A 403 is not retried
        if (first is PdvConfigFetchResult.Failure && first.httpStatus == 403) {
            return first
        }
        logger.warn(
            "Config PDV offline falhou na 1a tentativa, tentando novamente: {}",
            (first as PdvConfigFetchResult.Failure).reason
        )
        // At most two attempts are made in total, and the second result is returned as is,
        // whatever it is.
        return fetchPdvConfigOnce()
    }

    private fun fetchPdvConfigOnce(): PdvConfigFetchResult {
        return try {
            val uri = URI.create(
                baseUrl.trimEnd('/') +
                    "/api/pdv-offline/sync/config?terminal_id=" +
                    URLEncoder.encode(terminalId, StandardCharsets.UTF_8)
            )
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
            // A 2xx reply can still fail here when normalization rejects the body. That failure
            // carries no HTTP status, so fetchPdvConfig retries it.
            val normalized = normalizePdvConfigResponse(response.body())
                ?: return PdvConfigFetchResult.Failure("config recusada ou formato invalido")
            // The snapshot is only parsed to log a display name. If parsing fails, the name falls
            // back to terminalId, and the normalized body is still returned.
            val snap = PdvConfigSnapshot.fromJsonOrNull(normalized)
            val erpTerm = snap?.terminalDisplayName?.trim().orEmpty().ifBlank { terminalId }
            logger.info("Config PDV offline obtida do ERP. terminal={} nome={}", terminalId, erpTerm)
            PdvConfigFetchResult.Success(normalized)
        } catch (exception: Exception) {
            PdvConfigFetchResult.Failure("Falha no config ERP: ${exception.message ?: "erro desconhecido"}")
        }
    }
}
