/*
 * Picks a unit price for one pricing segment and quantity from price table JSON.
 * priceTableUnitPrice parses the price_table_prices array and keeps the segment's rows that have a
 * valor. It then chooses the row with the highest minimum quantity that the quantity reaches.
 * computeTableUnitPrice turns that row's mode into a price based on the sale or purchase price.
 * Any parse failure yields null.
 */
package br.com.torlevel.pdvoffline.storage

import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val priceJson = Json { ignoreUnknownKeys = true }

/**
 * Calcula o preço unitário pela tabela de preços para o segmento informado.
 * Retorna null quando não há linha aplicável ou o JSON é inválido.
 */
fun priceTableUnitPrice(
    rawJson: String,
    segmentId: Int,
    quantity: BigDecimal,
    salePrice: BigDecimal,
    purchasePrice: BigDecimal,
): BigDecimal? {
    if (segmentId <= 0 || rawJson.isBlank()) return null
    // A zero or negative quantity is matched against minimums as one unit.
    val qty = if (quantity <= BigDecimal.ZERO) BigDecimal.ONE else quantity
    val rows =
        try {
            val root = priceJson.parseToJsonElement(rawJson).jsonObject
            val arr = root["price_table_prices"]?.jsonArray ?: return null
            arr.mapNotNull { el ->
                val o = el.jsonObject
                val seg = o["pricing_segment_id"]?.jsonPrimitive?.let { jsonPrimitiveToInt(it) }
                if (seg == null || seg != segmentId) return@mapNotNull null
                val mode = o["mode"]?.jsonPrimitive?.content?.trim().orEmpty()
                val valor = o["valor"]?.jsonPrimitive?.let { jsonPrimitiveToDecimal(it) } ?: return@mapNotNull null
                val min = o["quantidade_minima"]?.jsonPrimitive?.let { jsonPrimitiveToDecimal(it) }
                PriceTableRow(mode, valor, min)
            }
        } catch (e: Exception) {
            // Malformed JSON or a non-object element makes the whole lookup return null, not just
            // that row.
            return null
        }

    if (rows.isEmpty()) return null

    val eligible =
        rows.filter { row ->
            val min = row.min
            // The 0.0001 tolerance lets quantity 2.99995 meet a minimum of 3.
            if (min == null || min <= BigDecimal.ZERO) true else qty + BigDecimal("0.0001") >= min
        }

    val row =
        if (eligible.isEmpty()) {
            // If no minimum is reached, use the first row without a positive minimum, or else the
            // first row.
            rows.firstOrNull { it.min == null || it.min <= BigDecimal.ZERO } ?: rows.first()
        } else {
            // With minimums null, 5 and 10 and quantity 7, the row with minimum 5 wins.
            eligible.maxWith { o1, o2 ->
                val m1 = o1.min ?: BigDecimal.ZERO
                val m2 = o2.min ?: BigDecimal.ZERO
                m1.compareTo(m2)
            }
        }

    return computeTableUnitPrice(row.mode, row.valor, salePrice, purchasePrice)
}

private fun computeTableUnitPrice(
    mode: String,
    valor: BigDecimal,
    salePrice: BigDecimal,
    purchasePrice: BigDecimal,
): BigDecimal {
    val hundred = BigDecimal("100")
    // Percent modes divide valor by 100 to six places, so 10 on base 50 gives 55. An unknown or
    // empty mode returns salePrice.
    val price =
        when (mode) {
            "preco_final" -> valor
            "ajuste_percentual_sobre_sale_price" ->
                salePrice * (BigDecimal.ONE + valor.divide(hundred, 6, RoundingMode.HALF_UP))
            "ajuste_percentual_sobre_purchase_price" -> {
                val base = if (purchasePrice > BigDecimal.ZERO) purchasePrice else salePrice
                base * (BigDecimal.ONE + valor.divide(hundred, 6, RoundingMode.HALF_UP))
            }
            else -> salePrice
        }
    // Negative results, such as valor -150 percent, clamp to zero, and the output always has four
    // decimal places.
    return price.max(BigDecimal.ZERO).setScale(4, RoundingMode.HALF_UP)
}

private fun jsonPrimitiveToDecimal(p: JsonPrimitive): BigDecimal? {
    // Commas become dots, so "12,5" parses as 12.5.
    val text = p.content.trim().replace(',', '.')
    if (text.isEmpty()) return null
    return text.toBigDecimalOrNull()
}
