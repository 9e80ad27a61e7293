/*
 * Serializable record of an offline sale's cancellation, with optional SEFAZ NFC-e cancellation
 * details defaulting to empty or false.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

/**
 * Only offlineSaleId has no default, so callers must always supply it.
 */
@Serializable
data class OfflineSaleCancellationPayloadV1(
    val schemaVersion: Int = 1,
    val eventType: String = "sale.canceled",
    val offlineSaleId: String,
    val reason: String = "",
    val cancelNfceInSefaz: Boolean = false,
    val sefazCancelJustificativa: String = "",
    val devolucaoNfeId: Long = 0L
)
