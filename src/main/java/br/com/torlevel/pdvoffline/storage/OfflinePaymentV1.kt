/*
 * Holds one offline payment as a serializable record: method and amount as text, plus optional
 * card and PIX details.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with a null default may be absent, but method and amount must be present
 * or decoding fails.
 */
@Serializable
data class OfflinePaymentV1(
    val method: String,
    val amount: String,         // texto (sem BigDecimal)
    val installments: Int? = null,
    val notes: String? = null,
    val gateway: String? = null, // opcional
    val manualEntry: Boolean? = null,
    val transactionId: String? = null,
    val cardBrand: String? = null,
    val cardLast4: String? = null,

    // campos PIX (opcionais)
    val pixOption: String? = null,
    val pixTxid: String? = null,
    val pixManualMode: Boolean? = null,
    val state: String? = null,
)
