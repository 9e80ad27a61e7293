/*
 * Offers two layout choices for non-fiscal receipts; toString returns the display label.
 */
package br.com.torlevel.pdvoffline.hardware

enum class NonFiscalReceiptLayout(private val display: String) {
    COMPACTO("Compacto"),
    DETALHADO("Detalhado");

    override fun toString(): String = display
}
