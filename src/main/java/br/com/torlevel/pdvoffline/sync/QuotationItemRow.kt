/*
 * Quotation line: product, description, quantity and unit price kept as text.
 */
package br.com.torlevel.pdvoffline.sync

data class QuotationItemRow(
    val productId: Int,
    val description: String,
    val quantity: String,
    val unitPrice: String,
)
