package br.com.torlevel.pdvoffline.domain.model

import java.math.BigDecimal
import java.time.Instant
import java.util.UUID

/**
 * A sale with its own items, payments and adjustments. id and createdAt are filled when the object
 * is built unless given, so each new Sale gets a fresh random id and the current instant. A new
 * sale starts OPEN and PENDING sync. discount and addition sit beside their input and type fields.
 */
data class Sale(
    val id: String = UUID.randomUUID().toString(),
    val createdAt: Instant = Instant.now(),
    val customerId: String?,
    val warehouseId: String? = null,
    val representadaId: String? = null,
    val representanteId: String? = null,
    /** Número sequencial do pedido no dispositivo (offline). */
    val offlineSequence: Long? = null,
    /** Quando a venda nasceu de um orçamento, preserva a referência. */
    val sourceQuotationId: String? = null,
    val sellerId: String? = null,
    val items: List<SaleItem>,
    val payments: List<PaymentLine>,
    val discount: BigDecimal = BigDecimal.ZERO,
    val addition: BigDecimal = BigDecimal.ZERO,
    val discountType: String = "valor",
    val additionType: String = "valor",
    val discountInput: BigDecimal = BigDecimal.ZERO,
    val additionInput: BigDecimal = BigDecimal.ZERO,
    /** Informações de cashback da venda. */
    val cashbackInfo: CashbackInfo? = null,
    val status: SaleStatus = SaleStatus.OPEN,
    val syncStatus: SyncStatus = SyncStatus.PENDING
)
