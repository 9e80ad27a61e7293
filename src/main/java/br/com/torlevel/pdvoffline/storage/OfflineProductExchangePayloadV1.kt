/*
 * Serializable record tying a return operation to the new sale it produced, with a version and
 * event tag.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

/**
 * Only returnOperationId and newSaleId lack defaults, so callers must supply both.
 */
@Serializable
data class OfflineProductExchangePayloadV1(
    val schemaVersion: Int = 1,
    val eventType: String = "sale.exchanged",
    val returnOperationId: String,
    val newSaleId: String,
    val originalOfflineSaleId: String = "",
)
