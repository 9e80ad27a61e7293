package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.storage.CatalogProductRow
import br.com.torlevel.pdvoffline.storage.offlineKnownMethodSalesMetaKeys
import br.com.torlevel.pdvoffline.storage.offlineMethodSalesMetaKey
import br.com.torlevel.pdvoffline.storage.offlineNormalizePaymentMethodCode
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal class PdvWebBridge(
    private val activity: MainActivity
) {
    private val database = (activity.application as PdvOfflineApplication).database
    private val erpApiClient = ErpApiClient(database, (activity.application as PdvOfflineApplication).connectivityObserver)
    private val defaultCompanyId = BuildConfig.DEFAULT_COMPANY_ID.toIntOrNull()
    private val payloadJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = false
    }
    private val pdvDebugEnabled = BuildConfig.DEBUG
    companion object {
        private val DEFAULT_METHOD_ORDER = listOf("cash", "credit_card", "debit_card", "pix", "boleto", "trade", "store_credit", "voucher", "cashback", "other")
        private val ALLOWED_METHODS = setOf("cash", "credit_card", "debit_card", "pix", "boleto", "trade", "store_credit", "voucher", "cashback", "other")

        private const val BARCODE_SCAN_TAG = "BarcodeScan"

        private const val REQUEST_CAMERA_SCAN = 9001
        private const val REQUEST_POS_CHECKOUT = 9002
    }

    private fun buildSalesByMethod(
        cashSales: BigDecimal,
        pixSales: BigDecimal,
        creditSales: BigDecimal,
        debitSales: BigDecimal,
        cashRefunds: BigDecimal = BigDecimal.ZERO,
        cashCancellations: BigDecimal = BigDecimal.ZERO
    ): Map<String, String> {
        val zero = BigDecimal.ZERO
        fun m(key: String): String {
            val v = cashMetaDecimal(key)
            return v.toPlainString()
        }
        // Refunds and cancellations are taken off cash only; other methods pass through unchanged.
        // A negative net is clamped to zero, e.g. 100.00 sales minus 120.00 refunds gives "0.00",
        // then rounded half-up to 2 places.
        val cashNet = cashSales.subtract(cashRefunds).subtract(cashCancellations).coerceAtLeast(zero).setScale(2, RoundingMode.HALF_UP)
        val out = linkedMapOf(
            "cash" to cashNet.toPlainString(),
            "pix" to pixSales.toPlainString(),
            "credit_card" to creditSales.toPlainString(),
            "debit_card" to debitSales.toPlainString()
        )
        // Any known method beyond the four passed in is read from its stored cash meta; the four
        // explicit ones are never overwritten by meta values.
        for ((code, metaKey) in offlineKnownMethodSalesMetaKeys()) {
            if (out.containsKey(code)) continue
            out[code] = m(metaKey)
        }
        return out
    }

    private fun accumulateSaleCashMetas(
        saleTotal: BigDecimal,
        payments: List<PaymentLine>,
        itemsSubtotal: BigDecimal,
        addition: BigDecimal,
        discount: BigDecimal
    ) {
        // The drawer is credited with what cash contributed to the sale, not the raw cash
        // tendered, so change handed back is not counted as cash sales.
        val cashRecorded = PaymentCashTrocoLogic.cashContributionToDrawer(saleTotal, payments)
        addCashMeta("cash.sales", cashRecorded)
        for (p in payments) {
            val code = offlineNormalizePaymentMethodCode(p.method)
            // Payments whose normalized method has no per-method meta key are skipped here but
            // still count toward cash.sales above.
            val methodKey = offlineMethodSalesMetaKey(code) ?: continue
            addCashMeta(methodKey, p.amount)
        }
        // Gross sales are items plus addition before discount; the discount is accumulated
        // separately, e.g. 50.00 + 5.00 gives 55.00 gross with 3.00 in discounts.
        val totalBase = itemsSubtotal.add(addition).setScale(2, RoundingMode.HALF_UP)
        addCashMeta("cash.gross_sales", totalBase)
        addCashMeta("cash.discounts", discount)
    }

    private fun encodeCustomer(opt: NamedOption): String {
        val parts = opt.label.split(" - ", limit = 2)
        val name = when {
            // The "0" option keeps its whole label as the name instead of splitting on " - ".
            opt.id == "0" -> opt.label
            parts.size == 2 -> parts[0].trim()
            else -> opt.label.trim()
        }
        val docDigits = opt.searchText.filter { it.isDigit() }
        // only 11- or 14-digit documents are sent
        val document = when (docDigits.length) {
            // Only 11- or 14-digit documents are sent, so "123.456.789-09" becomes "12345678909"
            // while any other digit count is sent as an empty string.
            11, 14 -> docDigits
            else -> ""
        }
        return "{\"id\":\"${escJson(opt.id)}\",\"label\":\"${escJson(opt.label)}\",\"name\":\"${escJson(name)}\",\"document\":\"${escJson(document)}\"}"
    }

    private fun resolveDefaultWarehouseId(): String? {
        // Only the first configured warehouse is considered; a blank id or "0" yields null rather
        // than a placeholder.
        return configSnapshot()?.warehouses?.firstOrNull()?.id?.takeIf { it.isNotBlank() && it != "0" }
    }

    private fun normalizePaymentMethod(raw: String): String {
        val m = raw.trim()
        // An empty or whitespace-only method falls back to cash.
        if (m.isEmpty()) return "cash"
        val l = m.lowercase(Locale.ROOT)
        return when (l) {
            "cash", "dinheiro", "money" -> "cash"
            "pix" -> "pix"
            "outros", "other" -> "other"
            "credit", "credito", "crédito", "credit_card" -> "credit_card"
            "debit", "debito", "débito", "debit_card" -> "debit_card"
            "boleto", "boleto_bancario", "boleto-bancario" -> "boleto"
            "store_credit", "voucher", "cashback" -> l
            else -> m
        }
    }

    private fun encodeProduct(row: CatalogProductRow): String {
        fun jsonStr(s: String) = "\"${escJson(s)}\""

        val brand = row.optionalStringFromRaw("brand", "marca", "brand_name")
        val loc = buildLocation(row)
        // A sale price that fails to parse becomes 0.0 through parseMoney.
        val price = parseMoney(row.salePrice).toDouble()
        val qty = try {
            // A comma decimal separator is accepted, so "2,5" reads as 2.5; anything unparseable
            // becomes 0.0.
            row.quantity.trim().replace(",", ".").toDoubleOrNull() ?: 0.0
        } catch (_: Exception) {
            0.0
        }
        val unitLbl = row.unitLabelForDisplay()
        val thumbnail = CatalogImageUrlResolver.resolve(
            rawUrl = row.effectiveProductImageUrl(),
            requestBaseUrl = runCatching { PdvOfflineAppContext.erpBaseUrl }.getOrDefault("")
        )
        val branchesJson = buildJsonArray(row.branchStocks()) { b ->
            "{\"name\":\"${escJson(b.branchName)}\",\"stock\":${b.quantity}}"
        }

        return "{\n" +
            "\"id\":\"${row.remoteId}\",\n" +
            "\"name\":${jsonStr(row.name)},\n" +
            "\"sku\":${jsonStr(row.sku)},\n" +
            "\"cat\":${jsonStr(row.categoryName)},\n" +
            "\"brand\":${jsonStr(brand)},\n" +
            "\"price\":${price},\n" +
            "\"stock\":${qty},\n" +
            "\"un\":${jsonStr(unitLbl)},\n" +
            "\"loc\":${jsonStr(loc)},\n" +
            "\"imageUrl\":${jsonStr(thumbnail)},\n" +
            "\"branches\":${branchesJson}\n" +
            "}"
    }

    private fun buildLocation(row: CatalogProductRow): String {
        val warehouseName = row.optionalStringFromRaw("warehouse_name", "warehouse", "warehouse_label")
        val warehouseId = row.optionalStringFromRaw("warehouse_id")
        val binId = row.optionalStringFromRaw("bin_id")
        val zona = row.optionalStringFromRaw("zona")
        val corredor = row.optionalStringFromRaw("corredor")
        val coluna = row.optionalStringFromRaw("coluna")
        val nivel = row.optionalStringFromRaw("nivel")
        val unidadeGondola = row.optionalStringFromRaw("unidade_gondola")
        val quantidadeGondola = row.optionalStringFromRaw("quantidade_gondola")

        return buildString {
            // The warehouse name wins over the id; an id of "0" is treated as no warehouse.
            if (warehouseName.isNotEmpty()) append("Dep: $warehouseName")
            else if (warehouseId.isNotEmpty() && warehouseId != "0") append("Dep #$warehouseId")
            if (binId.isNotEmpty() && binId != "0") {
                // Parts are joined with " · " only after something has already been written, so
                // the result never starts with a separator.
                if (isNotEmpty()) append(" · ")
                append("Bin #$binId")
            }
            if (zona.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Zona $zona")
            }
            if (corredor.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Corredor $corredor")
            }
            if (coluna.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Coluna $coluna")
            }
            if (nivel.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Nível $nivel")
            }
            if (unidadeGondola.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Gôndola $unidadeGondola")
                // The gondola quantity is shown only when a gondola unit is present.
                if (quantidadeGondola.isNotEmpty()) append(" ($quantidadeGondola)")
            }
        }
    }

    private fun parseMoney(s: String): BigDecimal = try {
        // A comma is accepted as the decimal separator; any parse failure yields zero rather than
        // throwing.
        BigDecimal(s.trim().replace(",", "."))
    } catch (_: Exception) {
        BigDecimal.ZERO
    }

    private fun <T> buildJsonArray(items: List<T>, encode: (T) -> String): String =
        "[${items.joinToString(",") { encode(it) }}]"

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. Carriage returns are dropped rather than escaped.
     */
    private fun escJson(s: String): String = s
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "")

    private fun parseSimpleJson(json: String): Map<String, String> {
        val obj = payloadJson.parseToJsonElement(json).jsonObject
        return buildMap {
            obj.forEach { (k, v) ->
                val raw = when {
                    // items and payments stay as raw JSON text so they can later be passed to
                    // parseArray; a string value there keeps its quotes.
                    k == "items" || k == "payments" -> v.toString()
                    // JSON null becomes the literal string "null", not a Kotlin null or an empty
                    // string.
                    v is JsonNull -> "null"
                    v is JsonPrimitive -> v.content
                    else -> v.toString()
                }
                put(k, raw)
            }
        }
    }

    private fun parseArray(arrayJson: String): List<Map<String, String>> {
        val array = payloadJson.parseToJsonElement(arrayJson).jsonArray
        return array.map { element ->
            element.jsonObject.mapValues { (_, v) ->
                when (v) {
                    is JsonNull -> "null"
                    is JsonPrimitive -> v.content
                    else -> v.toString()
                }
            }
        }
    }

}
