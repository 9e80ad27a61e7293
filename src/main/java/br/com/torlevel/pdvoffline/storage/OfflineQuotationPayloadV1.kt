/*
 * Describes an offline quotation and its items as a kotlinx-serializable value, stamped by default
 * with schema version 1 and a fixed event type.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

/**
 * Only the ID, customerId (nullable), warehouseId, discount and items lack defaults.
 */
@Serializable
data class OfflineQuotationPayloadV1(
    val schemaVersion: Int = 1,
    val eventType: String = "quotation.created_or_updated",
    val offlineQuotationId: String,
    val customerId: String?,
    val warehouseId: String,
    val walkInLabel: String = "Cliente Balcão",
    val discount: String,
    val note: String? = null,
    val representadaId: String? = null,
    val representanteId: String? = null,
    val sellerId: String? = null,
    val items: List<OfflineQuotationItemV1>,
)
