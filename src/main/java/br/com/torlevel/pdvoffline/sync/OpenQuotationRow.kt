/*
 * Describes one open quotation row, and toString renders it as a one-line label.
 */
package br.com.torlevel.pdvoffline.sync

data class OpenQuotationRow(
    val id: Int,
    val number: String,
    val customerId: Int,
    val customerName: String,
    val sellerId: Int = 0,
    val sellerName: String = "",
    val warehouseId: Int,
    val issueDate: String,
    val status: String,
) {
    override fun toString(): String {
        val who = customerName.ifBlank { "Cliente balcão" }
        // A blank seller name, including the empty default, adds no seller suffix.
        val vend = sellerName.trim().takeIf { it.isNotBlank() }?.let { " · Vend: $it" } ?: ""
        return "Orçamento #$number · $who$vend · $issueDate"
    }
}
