package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

/**
 * Payload local da venda offline v1.
 */
@Serializable
data class OfflineSalePayloadV1(
    val schemaVersion: Int = 1,
    val eventType: String = "sale.created",
    val offlineSaleId: String,
    val createdAt: String,
    val saleDate: String,
    val customerId: String?,
    val warehouseId: String,
    val walkInLabel: String = "Cliente Balcão",
    val discount: String,
    val addition: String,
    val discountType: String = "valor",
    val additionType: String = "valor",
    val discountInput: String = "0",
    val additionInput: String = "0",
    val items: List<OfflineSaleItemV1>,
    val payments: List<OfflinePaymentV1>,
    val traceabilityItems: List<TraceabilityItemV1> = emptyList(),
    val cashbackInfo: OfflineCashbackInfoV1? = null,
    val nfceEmitirAutomatico: Boolean = true,
    val nfceLeaseId: String? = null,
    val nfceAutorizadaLocal: Boolean = false,
    val nfceChaveAcesso: String? = null,
    val nfceId: Long? = null,
    val representadaId: String? = null,
    val representanteId: String? = null,
    val sourceQuotationId: String? = null,
    val sellerId: String? = null,
    val offlineSaleSequence: Long = 0,
    val saleUuid: String = "",
    val eventVersion: Int = 1,
)
