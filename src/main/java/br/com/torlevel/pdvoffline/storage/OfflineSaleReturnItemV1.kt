/*
 * Serializable return line holding only a product id and a quantity, both kept as strings.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

@Serializable
data class OfflineSaleReturnItemV1(
    val productId: String,
    val quantity: String
)
