package br.com.torlevel.pdvoffline.storage

import br.com.torlevel.pdvoffline.domain.model.PaymentState
import br.com.torlevel.pdvoffline.domain.model.ProductExchange
import br.com.torlevel.pdvoffline.domain.model.ProductReturn
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleCancellation
import br.com.torlevel.pdvoffline.domain.model.SaleItem

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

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

/**
 * encodeDefaults writes fields that still hold default values, so every key appears in the JSON;
 * ignoreUnknownKeys lets decoding skip extra fields.
 */
private val offlinePayloadJson = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
}

/**
 * Amounts go out as plain strings at scale 4 with HALF_UP, so JSON never holds exponent notation
 * or binary floating-point values.
 */
fun Sale.toOfflinePayloadV1(): OfflineSalePayloadV1 {
    val zone = ZoneId.systemDefault()
    // The sale date follows the device's default time zone, so the same instant can land on a
    // different date if the zone changes.
    val saleDate = LocalDateTime.ofInstant(createdAt, zone).toLocalDate().toString()
    // A sale without a warehouse cannot be converted; this throws IllegalStateException and the
    // caller has to handle it.
    val wh = warehouseId
        ?: throw IllegalStateException("warehouseId obrigatorio para sincronizar com o ERP")
    return OfflineSalePayloadV1(
        offlineSaleId = id,
        createdAt = createdAt.toString(),
        saleDate = saleDate,
        customerId = customerId,
        warehouseId = wh,
        discount = this.discount.setScale(4, RoundingMode.HALF_UP).toPlainString(),
        addition = this.addition.setScale(4, RoundingMode.HALF_UP).toPlainString(),
        discountType = this.discountType.ifBlank { "valor" },
        additionType = this.additionType.ifBlank { "valor" },
        discountInput = this.discountInput.setScale(4, RoundingMode.HALF_UP).toPlainString(),
        additionInput = this.additionInput.setScale(4, RoundingMode.HALF_UP).toPlainString(),
        items = items.map { line ->
            OfflineSaleItemV1(
                productId = line.productId,
                description = line.description,
                quantity = line.quantity.setScale(4, RoundingMode.HALF_UP).toPlainString(),
                unitPrice = line.unitPrice.setScale(4, RoundingMode.HALF_UP).toPlainString(),
                subtotal = line.total.setScale(4, RoundingMode.HALF_UP).toPlainString()
            )
        },
        payments = payments.map { p ->
            OfflinePaymentV1(
                method = p.method,
                amount = p.amount.setScale(4, RoundingMode.HALF_UP).toPlainString(),
                installments = p.installments?.takeIf { it > 1 },
                notes = p.notes?.trim()?.takeIf { it.isNotEmpty() },
                gateway = p.gateway?.trim()?.takeIf { it.isNotEmpty() },
                manualEntry = p.manualEntry,
                transactionId = p.transactionId?.trim()?.takeIf { it.isNotEmpty() },
                cardBrand = p.cardBrand?.trim()?.takeIf { it.isNotEmpty() },
                cardLast4 = p.cardLast4?.trim()?.takeIf { it.isNotEmpty() },
                pixOption = p.pixOption?.trim()?.takeIf { it.isNotEmpty() },
                pixTxid = p.pixTxid?.trim()?.takeIf { it.isNotEmpty() },
                pixManualMode = p.pixManualMode,
                state = when (p.state) {
                    // The exhaustive when fails to compile if PaymentState gains a value, which
                    // forces a new wire status to be chosen here.
                    PaymentState.PENDENTE -> "pending"
                    PaymentState.CONFIRMADO -> "confirmed"
                    PaymentState.FALHOU -> "failed"
                }
            )
        },
        traceabilityItems = items.mapNotNull { line ->
            val trace = line.traceability ?: return@mapNotNull null
            // A trace entry is sent only if it has a non-blank lote or at least one non-blank
            // series id; entries that are blank after trimming are dropped.
            val hasLote = !trace.loteId.isNullOrBlank()
            val series = trace.seriesIds.map { it.trim() }.filter { it.isNotEmpty() }
            if (!hasLote && series.isEmpty()) return@mapNotNull null
            TraceabilityItemV1(
                productId = line.productId,
                loteId = trace.loteId?.trim()?.takeIf { it.isNotEmpty() },
                seriesIds = series
            )
        },
        cashbackInfo = cashbackInfo?.let { cb ->
            OfflineCashbackInfoV1(
                currentBalance = cb.currentBalance.setScale(4, RoundingMode.HALF_UP).toPlainString(),
                redeemAmount = cb.redeemAmount.setScale(4, RoundingMode.HALF_UP).toPlainString(),
                creditAmount = cb.creditAmount.setScale(4, RoundingMode.HALF_UP).toPlainString()
            )
        },
        representadaId = representadaId,
        representanteId = representanteId,
        sourceQuotationId = sourceQuotationId,
        sellerId = sellerId,
        offlineSaleSequence = offlineSequence ?: 0L,
        saleUuid = id
    )
}

fun encodeOfflinePayload(payload: OfflineSalePayloadV1): String =
    offlinePayloadJson.encodeToString(payload)

fun SaleCancellation.toOfflineCancellationPayloadV1(): OfflineSaleCancellationPayloadV1 =
    OfflineSaleCancellationPayloadV1(
        offlineSaleId = saleId,
        reason = reason,
        cancelNfceInSefaz = cancelNfceInSefaz,
        sefazCancelJustificativa = sefazCancelJustificativa,
        devolucaoNfeId = devolucaoNfeId
    )

fun encodeOfflineCancellationPayload(payload: OfflineSaleCancellationPayloadV1): String =
    offlinePayloadJson.encodeToString(payload)

fun ProductReturn.toOfflineReturnPayloadV1(): OfflineProductReturnPayloadV1 =
    OfflineProductReturnPayloadV1(
        offlineSaleId = originalSaleId,
        reason = reason,
        legalReason = legalReason.wire,
        saleChannel = saleChannel.wire,
        cancelNfceInSefaz = cancelNfceInSefaz,
        sefazCancelJustificativa = sefazCancelJustificativa,
        devolucaoNfeId = devolucaoNfeId,
        items = items.map { line ->
            OfflineSaleReturnItemV1(
                productId = line.productId,
                quantity = line.quantity.setScale(4, RoundingMode.HALF_UP).toPlainString()
            )
        }
    )

fun encodeOfflineReturnPayload(payload: OfflineProductReturnPayloadV1): String =
    offlinePayloadJson.encodeToString(payload)

fun Quotation.toOfflineQuotationPayloadV1(): OfflineQuotationPayloadV1 {
    val wh = warehouseId
        ?: throw IllegalStateException("warehouseId obrigatorio para sincronizar orcamento com o ERP")
    // A negative discount is clamped to zero before it is sent.
    val disc = discount.max(BigDecimal.ZERO)
    return OfflineQuotationPayloadV1(
        offlineQuotationId = id,
        customerId = customerId,
        warehouseId = wh,
        walkInLabel = "Cliente Balcão",
        discount = disc.setScale(4, RoundingMode.HALF_UP).toPlainString(),
        note = note,
        representadaId = null,
        representanteId = null,
        sellerId = sellerId,
        items = items.map { line ->
            OfflineQuotationItemV1(
                productId = line.productId,
                name = line.description,
                quantity = line.quantity.setScale(4, RoundingMode.HALF_UP).toPlainString(),
                unitPrice = line.unitPrice.setScale(4, RoundingMode.HALF_UP).toPlainString(),
                subtotal = line.total.setScale(4, RoundingMode.HALF_UP).toPlainString(),
                discount = "0"
            )
        }
    )
}

fun encodeOfflineQuotationPayload(payload: OfflineQuotationPayloadV1): String =
    offlinePayloadJson.encodeToString(payload)

fun ProductExchange.toOfflineExchangePayloadV1(): OfflineProductExchangePayloadV1 =
    OfflineProductExchangePayloadV1(
        returnOperationId = returnOperationId,
        newSaleId = newSaleId,
        originalOfflineSaleId = originalOfflineSaleId
    )

fun encodeOfflineExchangePayload(payload: OfflineProductExchangePayloadV1): String =
    offlinePayloadJson.encodeToString(payload)

fun encodeOfflineCashierShiftOpenedPayload(payload: OfflineCashierShiftOpenedPayloadV1): String =
    offlinePayloadJson.encodeToString(payload)

fun encodeOfflineCashierMovementPayload(payload: OfflineCashierMovementPayloadV1): String =
    offlinePayloadJson.encodeToString(payload)

/**
 * Insertion order is kept, so a listing shows the methods in this order.
 */
fun offlineClosureMethodLabels(): LinkedHashMap<String, String> = linkedMapOf(
    "pix" to "PIX",
    "credit_card" to "Cartão de crédito",
    "debit_card" to "Cartão de débito",
    "boleto" to "Boleto",
    "voucher" to "Voucher",
    "cashback" to "Cashback",
    "other" to "Outros",
    "cash" to "Dinheiro",
    "store_credit" to "Crédito de loja",
    "crediario" to "Crediário da loja",
    "troca" to "Crédito de troca"
)

fun offlineCashDrawerResultLabel(difference: BigDecimal): String {
    // compareTo is used because equals also compares scale, so 0.00 and 0 would not match.
    if (difference.compareTo(BigDecimal.ZERO) == 0) return "Caixa bateu"
    return if (difference.signum() < 0) "Quebra" else "Sobra"
}

fun offlineCashDrawerResultLabel(difference: String): String {
    // Unparsable text is read as zero and so reports "Caixa bateu".
    val d = try {
        BigDecimal(difference.trim().replace(",", "."))
    } catch (_: Exception) {
        BigDecimal.ZERO
    }
    return offlineCashDrawerResultLabel(d)
}

/**
 * Accepts a comma or a dot as the decimal separator. Null, blank or unparsable input gives 0.00
 * rather than an error, so a bad value silently counts as zero in every total.
 */
fun offlineParseMoney(raw: String?): BigDecimal = try {
    BigDecimal((raw ?: "").trim().replace(",", ".")).setScale(2, RoundingMode.HALF_UP)
} catch (_: Exception) {
    BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
}

fun offlineIsCashMethod(method: String?): Boolean =
    when (method?.lowercase(Locale.ROOT)?.trim().orEmpty()) {
        "cash", "dinheiro", "money" -> true
        else -> false
    }

/**
 * Maps Portuguese and English aliases to one code. Unknown values pass through lowercased and
 * trimmed, so custom methods keep their own code.
 */
fun offlineNormalizePaymentMethodCode(method: String?): String {
    val raw = method?.lowercase(Locale.ROOT)?.trim().orEmpty()
    return when (raw) {
        "credit", "credito", "crédito", "credit_card" -> "credit_card"
        "debit", "debito", "débito", "debit_card" -> "debit_card"
        "pix" -> "pix"
        "cash", "dinheiro", "money" -> "cash"
        "store_credit" -> "store_credit"
        "crediario", "crediário" -> "crediario"
        "troca", "crédito de troca", "credito_troca" -> "troca"
        "voucher" -> "voucher"
        "cashback" -> "cashback"
        "boleto", "boleto-bancario", "boleto_bancario" -> "boleto"
        "other", "outros" -> "other"
        else -> raw
    }
}

/** Session meta key for a payment method's sales total; null for cash and empty codes. */
fun offlineMethodSalesMetaKey(code: String): String? =
    when (offlineNormalizePaymentMethodCode(code)) {
        "pix" -> "cash.pix_sales"
        "credit_card" -> "cash.credit_sales"
        "debit_card" -> "cash.debit_sales"
        "voucher" -> "cash.voucher_sales"
        "cashback" -> "cash.cashback_sales"
        "store_credit" -> "cash.store_credit_sales"
        "troca" -> "cash.troca_sales"
        "crediario" -> "cash.crediario_sales"
        "boleto" -> "cash.boleto_sales"
        "other" -> "cash.other_sales"
        "cash" -> null
        "" -> null
        else -> "cash.method_sales." + code
    }

/**
 * Must stay in step with offlineMethodSalesMetaKey; the order is kept through the LinkedHashMap.
 */
fun offlineKnownMethodSalesMetaKeys(): Map<String, String> = linkedMapOf(
    "pix" to "cash.pix_sales",
    "credit_card" to "cash.credit_sales",
    "debit_card" to "cash.debit_sales",
    "voucher" to "cash.voucher_sales",
    "cashback" to "cash.cashback_sales",
    "store_credit" to "cash.store_credit_sales",
    "troca" to "cash.troca_sales",
    "crediario" to "cash.crediario_sales",
    "boleto" to "cash.boleto_sales",
    "other" to "cash.other_sales"
)

/**
 * Known method keys except pix, credit and debit, plus the shift refund and cancellation keys; the
 * values match META_SHIFT_REFUNDS_ALL and META_SHIFT_CANCELLATIONS_ALL.
 */
fun offlineCashOpenExtraZeroKeys(): List<String> =
    offlineKnownMethodSalesMetaKeys().values.filterNot {
        it == "cash.pix_sales" || it == "cash.credit_sales" || it == "cash.debit_sales"
    } + listOf("shift.refunds", "shift.cancellations")

fun offlinePayloadSaleTotal(payload: OfflineSalePayloadV1): BigDecimal =
    (payload.items.fold(BigDecimal.ZERO) { acc, item -> acc + offlineParseMoney(item.subtotal) } +
        offlineParseMoney(payload.addition) -
        offlineParseMoney(payload.discount)).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)

fun offlinePaymentAmountsByMethod(payload: OfflineSalePayloadV1): Map<String, BigDecimal> {
    val out = linkedMapOf<String, BigDecimal>()
    payload.payments.forEach { payment ->
        val code = offlineNormalizePaymentMethodCode(payment.method)
        // Blank or null methods normalize to an empty code and are dropped from the totals.
        if (code.isNotEmpty()) {
            // Payments whose codes normalize to the same value are summed, so "credito" and
            // "credit_card" fall under one key.
            out[code] = (out[code] ?: BigDecimal.ZERO) + offlineParseMoney(payment.amount)
        }
    }
    // Scale 2 is applied after summing, and offlineParseMoney has already rounded each amount.
    return out.mapValues { it.value.setScale(2, RoundingMode.HALF_UP) }
}

fun offlineReturnItemsTotal(returnItems: List<SaleItem>): BigDecimal =
    returnItems.fold(BigDecimal.ZERO) { acc, item -> acc + (item.quantity * item.unitPrice) }
        .setScale(2, RoundingMode.HALF_UP)

/** Each payment method's share of the return total, proportional to its amount in the sale. */
fun offlineReturnSharesByMethod(
    sale: OfflineSalePayloadV1,
    returnItems: List<SaleItem>
): Map<String, BigDecimal> {
    val methods = offlinePaymentAmountsByMethod(sale)
    val methodsSum = methods.values.fold(BigDecimal.ZERO) { acc, v -> acc + v }
    val returnTotal = offlineReturnItemsTotal(returnItems)
    // No shares when nothing was paid or nothing is returned; this also keeps the division below
    // off a zero sum.
    if (methodsSum <= BigDecimal.ZERO || returnTotal <= BigDecimal.ZERO) return emptyMap()
    // Each method gets amount × returnTotal / methodsSum, rounded per method, so the shares can
    // differ from returnTotal by a few cents. Example: pix 60.00 and cash 40.00 with a 25.00
    // return give 15.00 and 10.00.
    return methods.mapValues { (_, amount) ->
        amount.multiply(returnTotal).divide(methodsSum, 2, RoundingMode.HALF_UP)
            .max(BigDecimal.ZERO)
            .setScale(2, RoundingMode.HALF_UP)
    }
}

/**
 * Expected drawer cash is initial + supplies + cash sales − withdraws − refunds − cancellations.
 * Example: 100 + 50 + 200 − 30 − 20 − 0 = 300.00.
 */
fun offlineCashDrawerExpected(
    initial: BigDecimal,
    supplies: BigDecimal,
    cashSales: BigDecimal,
    withdraws: BigDecimal,
    refunds: BigDecimal = BigDecimal.ZERO,
    cancellations: BigDecimal = BigDecimal.ZERO
): BigDecimal =
    (initial + supplies + cashSales - withdraws - refunds - cancellations).setScale(2, RoundingMode.HALF_UP)

/**
 * Cash part of the sale: sale total minus all non-cash payments, never below zero.
 */
fun offlineSaleCashContribution(payload: OfflineSalePayloadV1): BigDecimal {
    // Same formula as offlinePayloadSaleTotal: item subtotals plus addition minus discount,
    // floored at zero.
    val saleTotal = (payload.items.fold(BigDecimal.ZERO) { acc, it -> acc + offlineParseMoney(it.subtotal) } +
        offlineParseMoney(payload.addition) -
        offlineParseMoney(payload.discount))
        .max(BigDecimal.ZERO)
        .setScale(2, RoundingMode.HALF_UP)

    // Any method that offlineIsCashMethod does not accept counts as non-cash, including unknown
    // codes.
    val nonCashTotal = payload.payments.fold(BigDecimal.ZERO) { acc, p ->
        if (offlineIsCashMethod(p.method)) acc else acc + offlineParseMoney(p.amount)
    }.setScale(2, RoundingMode.HALF_UP)

    // Cash is whatever the non-cash payments leave of the total. Example: total 100.00 and card
    // 70.00 give 30.00; overpaying by card gives 0.00, not a negative value.
    return (saleTotal - nonCashTotal).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
}

/** Cash share proportional to returned goods value. */
fun offlineReturnCashShare(
    sale: OfflineSalePayloadV1,
    returnItems: List<SaleItem>
): BigDecimal {
    // Zero when the sale had no cash part, so a return never refunds cash that was not paid in
    // cash.
    val cash = offlineSaleCashContribution(sale)
    if (cash <= BigDecimal.ZERO) return BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
    val saleItems = sale.items.fold(BigDecimal.ZERO) { acc, it -> acc + offlineParseMoney(it.subtotal) }
    // Guards the division below against a zero or negative items subtotal.
    if (saleItems <= BigDecimal.ZERO) return BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
    val returnValue = returnItems.fold(BigDecimal.ZERO) { acc, item -> acc + (item.quantity * item.unitPrice) }
    // Cash scaled by returned value over the items subtotal, capped at the cash paid. Example:
    // cash 40.00, items 100.00, return 25.00 gives 10.00; a return worth 150.00 would give 60.00
    // and is capped to 40.00.
    return cash.multiply(returnValue).divide(saleItems, 2, RoundingMode.HALF_UP)
        .min(cash)
        .max(BigDecimal.ZERO)
        .setScale(2, RoundingMode.HALF_UP)
}

fun encodeOfflineCashierShiftClosedPayload(payload: OfflineCashierShiftClosedPayloadV1): String =
    offlinePayloadJson.encodeToString(payload)

fun encodeOfflineReducaoZPayload(payload: OfflineReducaoZPayloadV1): String =
    offlinePayloadJson.encodeToString(payload)

const val META_SHIFT_REFUNDS_ALL = "shift.refunds"
const val META_SHIFT_CANCELLATIONS_ALL = "shift.cancellations"
