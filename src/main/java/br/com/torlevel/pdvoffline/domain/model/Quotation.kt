package br.com.torlevel.pdvoffline.domain.model

import java.math.BigDecimal
import java.time.Instant
import java.util.UUID

/**
 * Orçamento light com potencial de conversão em venda.
 */
data class Quotation(
    val id: String = UUID.randomUUID().toString(),
    val customerId: String?,
    val warehouseId: String? = null,
    val sellerId: String? = null,
    val items: List<SaleItem>,
    val note: String?,
    val discount: BigDecimal = BigDecimal.ZERO,
    val createdAt: Instant = Instant.now(),
    val status: QuotationStatus = QuotationStatus.OPEN,
    val syncStatus: SyncStatus = SyncStatus.PENDING
)
