/*
 * Serializable line item holding a product's id, description, quantity, unit price and subtotal,
 * all kept as strings.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

@Serializable
data class OfflineSaleItemV1(
    val productId: String,
    val description: String,
    val quantity: String,
    val unitPrice: String,
    val subtotal: String
)
