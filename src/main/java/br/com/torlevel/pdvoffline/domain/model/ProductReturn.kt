package br.com.torlevel.pdvoffline.domain.model

import java.time.Instant
import java.util.UUID

/**
 * Registro local de uma devolução.
 *
 * Contém itens originais e a decisão de cancelamento da NFC-e na SEFAZ.
 */
data class ProductReturn(
    val id: String = UUID.randomUUID().toString(),
    val originalSaleId: String,
    val items: List<SaleItem>,
    val reason: String,
    val legalReason: LegalReturnReason = LegalReturnReason.OUTRO,
    val saleChannel: SaleChannel = SaleChannel.BALCAO,
    val cancelNfceInSefaz: Boolean = false,
    val sefazCancelJustificativa: String = "",
    val devolucaoNfeId: Long = 0L,
    val createdAt: Instant = Instant.now(),
    val syncStatus: SyncStatus = SyncStatus.PENDING
)
