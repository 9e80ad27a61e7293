package br.com.torlevel.pdvoffline.sync

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class OpenQuotationRow(
    val id: Int,
    val number: String,
    val customerId: Int,
    val customerName: String,
    val sellerId: Int,
    val sellerName: String,
    val warehouseId: Int,
    val issueDate: String,
    val status: String
)

sealed class OpenQuotationsResult {
    data class Success(val rows: List<OpenQuotationRow>) : OpenQuotationsResult()
    data class Failure(val message: String) : OpenQuotationsResult()
}

data class QuotationItemRow(
    val productId: Int,
    val description: String,
    val quantity: String,
    val unitPrice: String
)

data class QuotationDetailRow(
    val id: Int,
    val number: String,
    val customerId: Int,
    val warehouseId: Int,
    val discount: String,
    val status: String,
    val sellerId: Int,
    val sellerName: String,
    val items: List<QuotationItemRow>
)

sealed class QuotationDetailResult {
    data class Success(val quotation: QuotationDetailRow) : QuotationDetailResult()
    data class Failure(val message: String) : QuotationDetailResult()
}

class ErpSyncClient(
    private val baseUrl: String,
    private val httpClient: HttpClient,
    private val json: Json,
    @Volatile private var authToken: String
) {
    fun fetchOpenQuotations(query: String = "", limit: Int = 60): OpenQuotationsResult {
        return try {
            // Clamps the page size to 1..200, so a limit of 0 becomes 1 and a limit of 500 becomes
            // 200.
            val safeLimit = limit.coerceIn(1, 200)
            // The query is trimmed and form-encoded, so spaces become "+"; "ab c" is sent as
            // "ab+c". An empty query is still sent as "query=".
            val q = URLEncoder.encode(query.trim(), StandardCharsets.UTF_8)
            val uri = URI.create(
                baseUrl.trimEnd('/') +
                    "/api/pdv-offline/quotations/open?query=$q&limit=$safeLimit"
            )
            // The token is read on every call and the field is volatile, so a token replaced from
            // another thread is used by the next request.
            val request = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(25))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .GET()
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // Non-2xx replies are reported with the status code and a summary of the body, without
            // any JSON parsing.
            if (response.statusCode() !in 200..299) {
                return OpenQuotationsResult.Failure(
                    "HTTP ${response.statusCode()}: ${summarizeApiErrorBody(response.body())}"
                )
            }
            // Any body that is not a JSON object throws here and is caught below, so a malformed
            // 2xx reply becomes a Failure carrying the parser's message.
            val root = json.parseToJsonElement(response.body()).jsonObject
            // The API may send "status" as a number or as a numeric string.
            val st = root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 0
            // A missing or non-numeric "status" falls back to 0, so only an explicit 1 counts as
            // accepted; any other value returns the server's "message" or a fixed fallback.
            if (st != 1) {
                val msg = root["message"]?.jsonPrimitive?.contentOrNull ?: "lista recusada"
                return OpenQuotationsResult.Failure(msg)
            }
            // A missing "items" key is read as an empty list, but an "items" value that is not an
            // array throws and ends as a Failure.
            val arr = root["items"]?.jsonArray
                ?: return OpenQuotationsResult.Success(emptyList())
            val rows = arr.mapNotNull { el ->
                val o = el.jsonObject
                // Rows without an integer "id" are dropped rather than failing the whole list;
                // every other field falls back to 0 or "" so a sparse row still maps.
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
            // Ids below 1 are raised to 1, so 0 or a negative id requests quotation 1 instead of
            // failing.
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
            // Unlike the list call, a detail reply without a "quotation" object or an integer "id"
            // is a Failure, not an empty Success.
            val q = root["quotation"]?.jsonObject
                ?: return QuotationDetailResult.Failure("Resposta sem orçamento")
            val qid = q["id"]?.jsonPrimitive?.intOrNull
                ?: return QuotationDetailResult.Failure("Orçamento sem id")
            // Items without an integer "product_id" are skipped; a missing quantity defaults to
            // "1" and a missing price to "0". Quantity, price and discount stay strings exactly as
            // the API sent them.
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

}
