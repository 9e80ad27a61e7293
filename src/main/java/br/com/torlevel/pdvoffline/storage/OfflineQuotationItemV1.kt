/*
 * Serializable quotation line whose quantities and money values are all carried as strings.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

@Serializable
data class OfflineQuotationItemV1(
    val productId: String,
    val name: String,
    val quantity: String,
    val unitPrice: String,
    val subtotal: String,
    val discount: String
)
