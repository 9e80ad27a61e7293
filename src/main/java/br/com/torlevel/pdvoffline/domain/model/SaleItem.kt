package br.com.torlevel.pdvoffline.domain.model

import java.math.BigDecimal

/**
 * @property traceability rastreabilidade opcional de lote/série do item vendido.
 */
data class SaleItem(
    val productId: String,
    val description: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val traceability: TraceabilityInfo? = null
) {
    /**
     * Computed once at construction with no rounding. The scale is the sum of both scales, so 2.50
     * × 3.000 gives 7.50000.
     */
    val total: BigDecimal = unitPrice.multiply(quantity)
}
