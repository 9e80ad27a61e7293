/*
 * Holds an in-progress sale's customer, warehouse, discounts, operation mode, items and payments
 * as one serializable snapshot.
 */
package br.com.torlevel.pdvoffline.ui

import kotlinx.serialization.Serializable

/**
 * Decoding fills discountPedido with "0,00" when the input lacks that field.
 */
@Serializable
data class ActiveSaleDraft(
    val customerId: String?,
    val warehouseId: String?,
    val discount: String,
    val discountPedido: String = "0,00",
    val operationMode: String,
    val items: List<ActiveSaleDraftItem>,
    val payments: List<ActiveSaleDraftPayment>
)
