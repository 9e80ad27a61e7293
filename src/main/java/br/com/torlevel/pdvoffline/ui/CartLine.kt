/*
 * Represents one cart item with its price, a changeable quantity and traceability data, and
 * computes the rounded line total and whether the traceability covers the quantity.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.TraceabilityInfo
import java.math.BigDecimal
import java.math.RoundingMode

data class CartLine(
    val productId: String,
    val name: String,
    val unitPrice: BigDecimal,
    var quantity: BigDecimal,
    val availableStock: BigDecimal = BigDecimal.ZERO,
    var traceability: TraceabilityInfo? = null,
    val requiresTraceability: Boolean = false,
    val traceabilityType: String? = null
) {
    /**
     * Rounds half-up to two decimals, so 1.115 × 3 = 3.345 becomes 3.35.
     */
    fun lineTotal(): BigDecimal = unitPrice.multiply(quantity).setScale(2, RoundingMode.HALF_UP)

    fun isTraceabilityComplete(): Boolean {
        if (!requiresTraceability) return true
        val trace = traceability ?: return false
        // The quantity is truncated and then raised to at least one, so 0.5 still needs one
        // serial.
        val qtyInt = quantity.toInt().coerceAtLeast(1)
        val hasLot = !trace.loteId.isNullOrBlank()
        val seriesCount = trace.seriesIds.map { it.trim() }.count { it.isNotEmpty() }
        // A null or unrecognised type passes with either a lot or enough serials.
        return when (traceabilityType?.lowercase()) {
            "serial" -> seriesCount >= qtyInt
            "lot" -> hasLot
            "both" -> hasLot && seriesCount >= qtyInt
            else -> hasLot || seriesCount >= qtyInt
        }
    }
}
