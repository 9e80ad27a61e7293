package br.com.torlevel.pdvoffline.domain.model

import java.time.Instant
import java.util.UUID

/**
 * Each instance gets a fresh random id and the current time as defaults, starting as PENDING for
 * sync.
 */
data class ProductExchange(
    val id: String = UUID.randomUUID().toString(),
    val returnOperationId: String,        // id da operação de devolução
    val newSaleId: String,                // id da nova venda
    val originalOfflineSaleId: String = "",
    val createdAt: Instant = Instant.now(),
    val syncStatus: SyncStatus = SyncStatus.PENDING
)
