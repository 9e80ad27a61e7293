/*
 * One quotation with its items; seller fields default to 0 and empty when not given.
 */
package br.com.torlevel.pdvoffline.sync

data class QuotationDetailRow(
    val id: Int,
    val number: String,
    val customerId: Int,
    val warehouseId: Int,
    val discount: String,
    val status: String,
    val sellerId: Int = 0,
    val sellerName: String = "",
    val items: List<QuotationItemRow>,
)
