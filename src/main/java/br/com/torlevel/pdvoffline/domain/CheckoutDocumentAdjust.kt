/*
 * Turns document-level discounts and additions, each typed as a percentage or a fixed amount, into
 * two-decimal reais amounts against a subtotal; isPercent picks the mode for every method.
 */
package br.com.torlevel.pdvoffline.domain

import java.math.BigDecimal
import java.math.RoundingMode

object CheckoutDocumentAdjust {

    fun isPercent(type: String?): Boolean {
        // Matching ignores case and surrounding spaces; a null or unlisted type counts as a fixed
        // amount.
        val t = type.orEmpty().trim().lowercase()
        return t in setOf("percentual", "percent", "percentage", "%", "pct")
    }

    fun normalizeType(type: String?): String =
        if (isPercent(type)) "percentual" else "valor"

    fun discountToReais(raw: BigDecimal, type: String?, subtotal: BigDecimal): BigDecimal {
        val r = raw.max(BigDecimal.ZERO)
        val s = subtotal.max(BigDecimal.ZERO)
        if (r <= BigDecimal.ZERO || s <= BigDecimal.ZERO) return ZERO
        return if (isPercent(type)) {
            val pct = r.min(HUNDRED)
            // The percent is capped at 100, so 10 on a subtotal of 59.90 gives 5.99, and a
            // discount never exceeds the subtotal.
            s.multiply(pct).divide(HUNDRED, 2, RoundingMode.HALF_UP)
        } else {
            r.min(s).setScale(2, RoundingMode.HALF_UP)
        }
    }

    fun additionToReais(raw: BigDecimal, type: String?, subtotal: BigDecimal): BigDecimal {
        val r = raw.max(BigDecimal.ZERO)
        val s = subtotal.max(BigDecimal.ZERO)
        if (r <= BigDecimal.ZERO) return ZERO
        return if (isPercent(type)) {
            if (s <= BigDecimal.ZERO) return ZERO
            val pct = r.min(HUNDRED)
            s.multiply(pct).divide(HUNDRED, 2, RoundingMode.HALF_UP)
        } else {
            // Unlike a discount, a fixed addition is not capped by the subtotal and is kept even
            // when the subtotal is zero.
            r.setScale(2, RoundingMode.HALF_UP)
        }
    }

    private val HUNDRED = BigDecimal("100")
    private val ZERO = BigDecimal.ZERO.setScale(2)
}
