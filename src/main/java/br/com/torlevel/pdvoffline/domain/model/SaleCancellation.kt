/*
 * Records the cancellation of one sale, with an optional SEFAZ NFC-e cancellation and
 * justification, marked pending sync by default.
 */
package br.com.torlevel.pdvoffline.domain.model

import java.time.Instant
import java.util.UUID

/**
 * Omitting id or createdAt gives a new random UUID and the instant of construction; copy() keeps
 * both.
 */
data class SaleCancellation(
    val id: String = UUID.randomUUID().toString(),
    val saleId: String,
    val reason: String,
    val cancelNfceInSefaz: Boolean = false,
    val sefazCancelJustificativa: String = "",
    val devolucaoNfeId: Long = 0L,
    val createdAt: Instant = Instant.now(),
    val syncStatus: SyncStatus = SyncStatus.PENDING
)
