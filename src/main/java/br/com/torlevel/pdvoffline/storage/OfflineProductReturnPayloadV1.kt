/*
 * Serializable record of a product return against an offline sale, with its returned items.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

/**
 * Only offlineSaleId and items have no defaults, so decoded input must include them; other fields
 * fall back to empty, false or zero.
 */
@Serializable
data class OfflineProductReturnPayloadV1(
    val schemaVersion: Int = 1,
    val eventType: String = "sale.returned",
    val offlineSaleId: String,
    val reason: String = "",
    val legalReason: String = "",
    val saleChannel: String = "",
    val cancelNfceInSefaz: Boolean = false,
    val sefazCancelJustificativa: String = "",
    val devolucaoNfeId: Long = 0,
    val items: List<OfflineSaleReturnItemV1>,
)
