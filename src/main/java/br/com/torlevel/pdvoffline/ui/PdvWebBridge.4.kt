package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.CheckoutDocumentAdjust
import br.com.torlevel.pdvoffline.domain.model.CashbackInfo
import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.domain.model.PaymentState
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.domain.model.SaleStatus
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.sync.CashbackBalanceResult
import org.slf4j.Logger

class PdvWebBridge(
    private val localStore: LocalStore,
    private val posService: PosOfflineService,
    private val log: Logger
) {

    // Reads the sale JSON, builds items and payments, applies discounts and additions,
    // checks cashback and the cash register, saves the sale and returns a JSON result.
    fun finalizeSale(saleJson: String): String {
        return try {
            // Sellers who cannot operate the cashier are redirected before the payload is even
            // parsed.
            if (!canOperateCashier()) {
                return sellerForwardToCashierJson()
            }
            val root = parseSimpleJson(saleJson)
            val itemsArr = parseArray(root["items"] ?: "[]")
            val items = itemsArr.map { m ->
                SaleItem(
                    productId = m["productId"] ?: "",
                    description = m["description"] ?: "",
                    quantity = parseMoney(m["quantity"] ?: "1"),
                    unitPrice = parseMoney(m["unitPrice"] ?: "0")
                )
            }
            if (items.isEmpty()) {
                return """{"ok":false,"error":"Carrinho vazio."}"""
            }
            val payArr = parseArray(root["payments"] ?: "[]")
            val paymentsRaw = payArr.map { m ->
                val method = normalizePaymentMethod(m["method"] ?: "cash")
                val isCardLine = method == "credit_card" || method == "debit_card"
                PaymentLine(
                    method = method,
                    amount = parseMoney(m["amount"] ?: "0"),
                    installments = m["installments"]?.toIntOrNull(),
                    notes = m["notes"]?.takeIf { it.isNotBlank() },
                    cardBrand = m["cardBrand"]?.takeIf { it.isNotBlank() },
                    captureNsu = if (isCardLine) true else null,
                    pixRequiresEndToEndId = if (method == "pix") true else null,
                    state = PaymentState.CONFIRMADO
                )
            }
            if (paymentsRaw.isEmpty()) {
                return """{"ok":false,"error":"Informe ao menos uma forma de pagamento."}"""
            }
            val itemsSubtotal = items.fold(java.math.BigDecimal.ZERO) { acc, it ->
                acc + it.total
            }.setScale(2, java.math.RoundingMode.HALF_UP)
            // Camel-case, snake-case and short keys are accepted in that order; the first present
            // wins. Negative input is clamped to zero, so it never acts as the opposite
            // adjustment.
            val discountInput =
                parseMoney(root["discountInput"] ?: root["discount_input"] ?: root["discount"] ?: "0")
                    .coerceAtLeast(java.math.BigDecimal.ZERO)
            val additionInput =
                parseMoney(root["additionInput"] ?: root["addition_input"] ?: root["addition"] ?: "0")
                    .coerceAtLeast(java.math.BigDecimal.ZERO)
            val discountType = CheckoutDocumentAdjust.normalizeType(
                root["discountType"] ?: root["discount_type"]
            )
            val additionType = CheckoutDocumentAdjust.normalizeType(
                root["additionType"] ?: root["addition_type"]
            )
            val discount = CheckoutDocumentAdjust.discountToReais(discountInput, discountType, itemsSubtotal)
            val addition = CheckoutDocumentAdjust.additionToReais(additionInput, additionType, itemsSubtotal)
            // Example: subtotal 100.00, discount 10.00, addition 5.00 gives 95.00. A discount
            // larger than the subtotal is clamped to 0.00 instead of going negative.
            val payTotalForSale = itemsSubtotal.subtract(discount).add(addition)
                .coerceAtLeast(java.math.BigDecimal.ZERO)
                .setScale(2, java.math.RoundingMode.HALF_UP)
            // Payments are normalized against the adjusted total rather than the item subtotal, so
            // change for cash is computed after discount and addition. A result empty after
            // normalization is rejected again below.
            val payments = PaymentCashTrocoLogic.normalizePaymentsForSaleTotal(payTotalForSale, paymentsRaw)
            if (payments.isEmpty()) {
                return """{"ok":false,"error":"Informe ao menos uma forma de pagamento."}"""
            }
            // The literal strings "null" and "0" are treated like a missing customer, since the UI
            // may send them for an empty selection.
            val customerId = root["customerId"]?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
            val creditLikeTotal = payments
                .filter {
                    val m = it.method.lowercase()
                    m == "cashback" || m == "store_credit" || m == "voucher"
                }
                .fold(java.math.BigDecimal.ZERO) { a, b -> a.add(b.amount) }
            // Cashback, store credit and voucher all need a customer; the method is lowercased
            // here, so the match does not depend on the case sent by the UI.
            if (creditLikeTotal > java.math.BigDecimal.ZERO && customerId == null) {
                return """{"ok":false,"error":"Pagamentos de crédito/cashback exigem cliente selecionado."}"""
            }
            var cashbackInfo: CashbackInfo? = null
            val cashbackRequested = payments
                .filter { it.method.equals("cashback", ignoreCase = true) }
                .fold(java.math.BigDecimal.ZERO) { a, b -> a.add(b.amount) }
            if (cashbackRequested > java.math.BigDecimal.ZERO) {
                val client = PdvOfflineAppContext.erpSyncClientOrNull()
                    ?: return """{"ok":false,"error":"Sem conexão com ERP para validar saldo de cashback."}"""
                val cid = customerId
                    ?: return """{"ok":false,"error":"Selecione um cliente para usar cashback."}"""
                // When the ERP call does not finish off the FX thread in time, the fallback is
                // treated as a Failure, so the sale is refused rather than allowed on an
                // unverified balance.
                when (val balanceResult = callOffFxThread({ CashbackBalanceResult.Failure("tempo esgotado ao consultar o ERP") }) { client.getCashbackBalance(cid) }) {
                    is CashbackBalanceResult.Failure ->
                        return """{"ok":false,"error":"Falha ao consultar saldo de cashback: ${escJson(balanceResult.reason)}"}"""
                    is CashbackBalanceResult.Success -> {
                        // The comparison uses the sum of all cashback lines, so several small
                        // lines cannot each pass on their own against the same balance.
                        if (balanceResult.balance < cashbackRequested) {
                            return """{"ok":false,"error":"Saldo de cashback insuficiente. Disponível: ${balanceResult.balance.toPlainString()} | solicitado: ${cashbackRequested.toPlainString()}."}"""
                        }
                        // The credit amount is taken from the request as sent; it is not checked
                        // against the change here.
                        val cashbackCreditAmountFromTroco = root["cashbackCreditAmount"]?.let { parseMoney(it) } ?: java.math.BigDecimal.ZERO
                        cashbackInfo = CashbackInfo(
                            balanceBefore = balanceResult.balance,
                            amountRedeemed = cashbackRequested,
                            creditAmount = cashbackCreditAmountFromTroco
                        )
                    }
                }
            }
            // A warehouse is required; without one from the UI or a default, the sale is refused
            // before anything is saved.
            val warehouseId = root["warehouseId"]?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
                ?: resolveDefaultWarehouseId()
                ?: return """{"ok":false,"error":"${escJson("Cadastre um depósito no ERP para esta empresa antes de vender. O catálogo continua visível; o depósito é só o destino da baixa de estoque.")}"}"""
            // The open-register check comes after the cashback lookup, so a closed register still
            // costs an ERP round trip before the refusal.
            if (localStore.getSyncMeta("cash.open") != "1") {
                return """{"ok":false,"error":"Abra o caixa antes de finalizar a venda."}"""
            }
            var representadaId =
                root["representadaId"]?.takeIf { it.isNotBlank() && it != "null" }
            // A single company-fallback option always wins over the id sent by the UI.
            val reps = configSnapshot()?.representadas ?: emptyList()
            if (reps.size == 1 && reps.first().isCompanyFallback()) {
                representadaId = reps.first().id.takeIf { it.isNotBlank() }
            }
            val sellerId =
                root["sellerId"]?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
                    ?: configSnapshot()?.operatorUserId?.takeIf { it.isNotBlank() && it != "0" }
            val representanteId = root["representanteId"]?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
            val sourceQuotationId = root["sourceQuotationId"]?.ifBlank { null }
                ?.takeIf { it != "null" }
            val sale = Sale(
                customerId = customerId,
                warehouseId = warehouseId,
                representadaId = representadaId,
                representanteId = representanteId,
                sourceQuotationId = sourceQuotationId,
                sellerId = sellerId,
                items = items,
                payments = payments,
                discountAmountReais = discount,
                additionAmountReais = addition,
                discountType = discountType,
                additionType = additionType,
                discountInputValue = discountInput,
                additionInputValue = additionInput,
                cashback = cashbackInfo,
                status = SaleStatus.FINALIZED
            )
            // The cash-register totals are accumulated only after the sale is persisted, so a
            // failing createSale leaves them untouched.
            val saved = posService.createSale(sale)
            accumulateSaleCashMetas(
                payTotalForSale,
                payments,
                itemsSubtotal,
                addition,
                discount
            )
            // Sync is requested only on success; the JSON result reports sequence 0 when the saved
            // sale has no offline sequence.
            PdvOfflineAppContext.requestBackgroundSyncAfterSale()
            """{"ok":true,"saleId":"${escJson(saved.id)}","sequence":${saved.offlineSequence ?: 0L}}"""
        } catch (e: Exception) {
            log.error("finalizeSale falhou: {}", e.message, e)
            """{"ok":false,"error":"${escJson(e.message ?: "")}"}"""
        }
    }

}
