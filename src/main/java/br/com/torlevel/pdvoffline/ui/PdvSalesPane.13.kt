package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.CashbackInfo
import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.domain.model.PaymentState
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.domain.model.SaleStatus
import br.com.torlevel.pdvoffline.hardware.CashDrawerPulse
import br.com.torlevel.pdvoffline.storage.offlineMethodSalesMetaKey
import br.com.torlevel.pdvoffline.storage.offlineNormalizePaymentMethodCode
import br.com.torlevel.pdvoffline.sync.CashbackBalanceResult
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import javafx.application.Platform
import javafx.collections.ObservableList
import javafx.scene.control.Alert
import javafx.scene.control.ComboBox
import javafx.scene.control.TextField
import javafx.scene.layout.BorderPane

class PdvSalesPane : BorderPane() {

    private data class MergedPay(
        val amount: BigDecimal,
        val installments: Int?,
        val notes: String?,
        val gateway: String?,
        val manualEntry: Boolean?,
        val transactionId: String?,
        val cardBrand: String?,
        val cardLast4: String?,
        val pixOption: String?,
        val pixTxid: String?,
        val pixManualMode: Boolean?,
        val state: PaymentState?,
    )

    companion object {
        private const val PIX_MANUAL_METHOD_KEY = "pix"
    }

    private lateinit var searchField: TextField
    private lateinit var cartLines: ObservableList<CartLine>
    private lateinit var customerCombo: ComboBox<NamedOption>
    private lateinit var warehouseCombo: ComboBox<NamedOption>
    private lateinit var representadaSaleCombo: ComboBox<RepresentadaConfigOption>
    private lateinit var representanteSaleCombo: ComboBox<RepresentanteOption>
    private val paymentRows = mutableListOf<PaymentRowUi>()
    /** Setado somente apos o operador confirmar manualmente o recebimento PIX. */
    private var pixManualConfirmedTotal: BigDecimal? = null
    private var currentSourceQuotationId: String? = null
    private var currentSellerId: String? = null

    /**
     * Valida carrinho e linhas de pagamento, agrupa os pagamentos por metodo, grava a venda
     * e atualiza os totais do caixa e a tela.
     */
    private fun finalizeSale() {
        // These checks run before anything is built or written, and each one aborts with an alert.
        // No cash totals change unless every check passes.
        if (!currentCanOperateCashier()) {
            alertEncaminheAoCaixa()
            return
        }
        if (cartLines.isEmpty()) {
            alert(Alert.AlertType.WARNING, "Adicione ao menos um item ao carrinho.")
            return
        }
        val cust = customerCombo.selectionModel.selectedItem
        val wh = warehouseCombo.selectionModel.selectedItem
        // A blank id or the id "0" means no warehouse was chosen.
        val whId = wh?.id?.takeIf { it.isNotBlank() && it != "0" }
        if (whId == null) {
            alert(
                Alert.AlertType.WARNING,
                "Cadastre um depósito no ERP para esta empresa antes de vender. O catálogo continua visível; o depósito é o destino da baixa de estoque.",
            )
            return
        }
        if (!isCashOpen()) {
            alert(Alert.AlertType.WARNING, "Abra o caixa antes de finalizar a venda.")
            return
        }
        val items = cartLines.map {
            SaleItem(
                productId = it.productId,
                productName = it.name,
                quantity = it.quantity,
                unitPrice = it.unitPrice,
                traceability = it.traceability,
            )
        }
        // A negative availableStock skips this check, so only lines with a non-negative stock
        // figure are limited to what is on hand.
        cartLines.firstOrNull { it.availableStock >= BigDecimal.ZERO && it.quantity > it.availableStock }?.let { bad ->
            alert(
                Alert.AlertType.WARNING,
                "Estoque insuficiente para ${bad.name}. Disponível: ${formatMoney(bad.availableStock)} | solicitado: ${formatMoney(bad.quantity)}."
            )
            return
        }
        cartLines.firstOrNull { it.requiresTraceability && !it.isTraceabilityComplete() }?.let { bad ->
            alert(
                Alert.AlertType.WARNING,
                "Produto ${bad.name} requer rastreabilidade (lote/série). Complete as informações antes de finalizar."
            )
            return
        }
        val sub = items.fold(BigDecimal.ZERO) { acc, it -> acc.add(it.total) }
        val disc = effectiveCartDiscount(sub)
        // The total is never negative, even when the discount exceeds the subtotal, and it is
        // rounded half-up to cents.
        val total = sub.subtract(disc).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        val snapCfg = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )
        val rawLines = mutableListOf<PaymentLine>()
        for (row in paymentRows) {
            val m = row.methodCombo.selectionModel.selectedItem ?: run {
                alert(Alert.AlertType.WARNING, "Selecione a forma de pagamento em cada linha.")
                return
            }
            val amt = row.amountField.text.parseMoney()
            if (amt <= BigDecimal.ZERO) {
                alert(Alert.AlertType.WARNING, "Informe valor maior que zero em cada linha de pagamento.")
                return
            }
            // Installments are recorded only for credit-like methods, and a count of 1 is stored
            // as null, meaning a single payment.
            val inst = if (PaymentChipUiLogic.isCreditLikeMethodKey(m.key)) {
                row.installmentsSpinner.value.takeIf { it > 1 }
            } else {
                null
            }
            val methodKey = m.key.trim()
            val methodLc = methodKey.lowercase(Locale.ROOT)
            val isCardLc = PaymentChipUiLogic.isCreditLikeMethodKey(methodKey) ||
                PaymentChipUiLogic.isDebitLikeMethodKey(methodKey)
            val isPixLc = isPixLikeMethodKey(methodLc)
            // A row with no state selected counts as PENDENTE, so it blocks finalization until it
            // is confirmed.
            val rowState = row.stateCombo.selectionModel.selectedItem ?: PaymentState.PENDENTE
            if (rowState == PaymentState.FALHOU) {
                alert(Alert.AlertType.WARNING, "Existe pagamento com status FALHOU. Corrija antes de finalizar.")
                return
            }
            if (rowState == PaymentState.PENDENTE) {
                alert(Alert.AlertType.WARNING, "Existe pagamento PENDENTE. Confirme o recebimento antes de finalizar.")
                return
            }
            // The manual-gateway flag is set only for the plain "pix" key while the PIX module is
            // active. Other PIX-like keys leave it null.
            val pixManualModeFlag = if (isPixLc && snapCfg?.pixModuleActive == true) {
                when (methodLc) {
                    "pix" -> snapCfg.pixManualGateway
                    else -> null
                }
            } else {
                null
            }
            // A manual PIX is tagged "machine". A hub PIX key, or any PIX key while the module is
            // active, is tagged "qr_code".
            val pixOpt = if (!isPixLc) null
            else when {
                pixManualModeFlag == true -> "machine"
                isHubPixMethodKey(methodLc) || snapCfg?.pixModuleActive == true -> "qr_code"
                else -> null
            }
            val gw = row.getGatewayPixSession()
            // The PIX id prefers the session txid and falls back to asaasPaymentId.
            val pixT = gw?.txid?.trim()?.takeIf { it.isNotEmpty() } ?: gw?.asaasPaymentId?.trim()?.takeIf { it.isNotEmpty() }
            val authTrim = row.getCreditAuthCode().trim().takeIf { it.isNotEmpty() }
            val brandWire = row.cardBrandWire.trim().takeIf { it.isNotEmpty() }
            // The transaction id prefers the gateway payment id, then the PIX id, and only for
            // credit-like methods the typed authorization code.
            val transactionId = gw?.asaasPaymentId?.trim()?.takeIf { it.isNotEmpty() } ?: pixT
            ?: if (PaymentChipUiLogic.isCreditLikeMethodKey(methodKey)) authTrim else null
            rawLines.add(
                PaymentLine(
                    method = m.key,
                    amount = amt,
                    installments = inst,
                    manualEntry = if (isCardLc) true else null,
                    transactionId = transactionId,
                    cardBrand = if (PaymentChipUiLogic.isCreditLikeMethodKey(methodKey)) brandWire else null,
                    pixOption = pixOpt,
                    pixTxid = pixT,
                    pixManualMode = pixManualModeFlag,
                    state = rowState,
                ),
            )
        }
        if (rawLines.isEmpty()) {
            alert(Alert.AlertType.WARNING, "Adicione ao menos uma linha de pagamento.")
            return
        }

        // Only plain "pix" lines count here, and only when the snapshot has the PIX module active
        // with the manual gateway. The operator confirms their combined amount once.
        val manualPixLines = rawLines.filter {
            it.method.equals(PIX_MANUAL_METHOD_KEY, ignoreCase = true) &&
                snapCfg?.pixModuleActive == true &&
                snapCfg.pixManualGateway
        }
        val manualPixFinalizeTotal = manualPixLines.fold(BigDecimal.ZERO) { acc, line -> acc.add(line.amount) }
        if (manualPixFinalizeTotal > BigDecimal.ZERO) {
            val hasManualPixKey = snapCfg?.pixManualKey?.trim()?.isNotBlank() == true
            if (!hasManualPixKey) {
                alert(
                    Alert.AlertType.WARNING,
                    "Pagamento PIX selecionado, mas nao ha chave PIX configurada para este tenant no ERP (PIX > Chaves). Cadastre uma chave ou troque a forma de pagamento para concluir.",
                )
                // When the key is missing or the operator declines, the confirmed total is cleared
                // and the PIX rows go back to PENDENTE, so a later attempt must confirm again.
                pixManualConfirmedTotal = null
                markPixRowsState(PaymentState.PENDENTE)
                refreshPixManualConfirmLabel()
                return
            }
            if (!confirmPixManualCreditBeforeFinalize(manualPixFinalizeTotal)) {
                pixManualConfirmedTotal = null
                markPixRowsState(PaymentState.PENDENTE)
                refreshPixManualConfirmLabel()
                return
            }
            // The confirmed total is kept with 2 decimals, matching the money scale used
            // elsewhere.
            pixManualConfirmedTotal = manualPixFinalizeTotal.setScale(2, RoundingMode.HALF_UP)
            markPixRowsState(PaymentState.CONFIRMADO)
            refreshPixManualConfirmLabel()
        }

        // Lines are grouped by the exact method string, so keys differing only in case stay
        // separate. The linked map keeps the order in which each method first appears.
        val mergedByMethod = linkedMapOf<String, MergedPay>()
        for (pl in rawLines) {
            val prev = mergedByMethod[pl.method]
            val instInc = pl.installments?.takeIf { it > 1 }
            if (prev == null) {
                mergedByMethod[pl.method] = MergedPay(
                    amount = pl.amount,
                    installments = instInc,
                    notes = pl.notes,
                    gateway = pl.gateway,
                    manualEntry = pl.manualEntry,
                    transactionId = pl.transactionId,
                    cardBrand = pl.cardBrand,
                    cardLast4 = pl.cardLast4,
                    pixOption = pl.pixOption,
                    pixTxid = pl.pixTxid,
                    pixManualMode = pl.pixManualMode,
                    state = pl.state,
                )
            } else {
                // When the same method appears more than once, the highest installment count wins.
                // A row with no installments (null) never clears a count set by another row.
                val instMerged = when {
                    instInc == null -> prev.installments
                    prev.installments == null -> instInc
                    else -> maxOf(prev.installments, instInc)
                }
                // Amounts add up. For the optional fields the first non-null value wins, so a
                // later row with the same method cannot overwrite the first row's transaction id,
                // brand or PIX data.
                mergedByMethod[pl.method] = MergedPay(
                    amount = prev.amount.add(pl.amount),
                    installments = instMerged,
                    notes = prev.notes ?: pl.notes,
                    gateway = prev.gateway ?: pl.gateway,
                    manualEntry = prev.manualEntry ?: pl.manualEntry,
                    transactionId = prev.transactionId ?: pl.transactionId,
                    cardBrand = prev.cardBrand ?: pl.cardBrand,
                    cardLast4 = prev.cardLast4 ?: pl.cardLast4,
                    pixOption = prev.pixOption ?: pl.pixOption,
                    pixTxid = prev.pixTxid ?: pl.pixTxid,
                    pixManualMode = prev.pixManualMode ?: pl.pixManualMode,
                    state = when {
                        // The merged state takes the worst state of the group: FALHOU over
                        // PENDENTE over CONFIRMADO.
                        prev.state == PaymentState.FALHOU || pl.state == PaymentState.FALHOU -> PaymentState.FALHOU
                        prev.state == PaymentState.PENDENTE || pl.state == PaymentState.PENDENTE -> PaymentState.PENDENTE
                        else -> PaymentState.CONFIRMADO
                    },
                )
            }
        }
        val payments = mergedByMethod.map { (method, data) ->
            PaymentLine(
                method = method,
                amount = data.amount,
                installments = data.installments,
                notes = data.notes,
                gateway = data.gateway,
                manualEntry = data.manualEntry,
                transactionId = data.transactionId,
                cardBrand = data.cardBrand,
                cardLast4 = data.cardLast4,
                pixOption = data.pixOption,
                pixTxid = data.pixTxid,
                pixManualMode = data.pixManualMode,
                state = data.state,
            )
        }.toMutableList()
        // This limit counts methods after grouping. Five rows using only cash and credit count as
        // two.
        if (payments.size > 3) {
            alert(
                Alert.AlertType.WARNING,
                "Apos agrupar por metodo, ha mais de 3 formas distintas. Use no maximo 3 metodos (mesmo limite do PDV web).",
            )
            return
        }
        // Amounts are normalized against the sale total before the difference, the cash due and
        // the change are computed. Everything below works on the normalized list.
        val normalizedPayments = PaymentCashTrocoLogic.normalizePaymentsForSaleTotal(total, payments)
        payments.clear()
        payments.addAll(normalizedPayments)
        val paySum = payments.fold(BigDecimal.ZERO) { acc, p -> acc.add(p.amount) }
        val diff = paySum.subtract(total)
        // A one-cent tolerance absorbs rounding. For example, total 100.00 and paid 99.99 still
        // passes the underpayment check below.
        val tol = BigDecimal("0.01")
        // "cash" and "dinheiro" are both treated as cash throughout this method.
        val cashDue = payments.fold(BigDecimal.ZERO) { acc, p ->
            val m = p.method.lowercase(Locale.ROOT)
            if (m == "cash" || m == "dinheiro") acc.add(p.amount) else acc
        }.setScale(2, RoundingMode.HALF_UP)
        syncCashPanelToPaymentRow()
        var trocoHint: BigDecimal? = null
        if (cashDue > BigDecimal.ZERO) {
            // A null here means no usable cash amount was received, and the sale is abandoned
            // without further alerts.
            val received = resolveCashReceivedForFinalize(cashDue) ?: return
            if (!PaymentCashTrocoLogic.receivedCoversDue(received, cashDue, tol)) {
                alert(
                    Alert.AlertType.WARNING,
                    "Valor recebido em dinheiro inferior ao valor da venda em dinheiro. " +
                        "Recebido: R$ ${formatMoney(received)}; em dinheiro: R$ ${formatMoney(cashDue)}.",
                )
                return
            }
            trocoHint = PaymentCashTrocoLogic.computeChange(cashDue, received)
        }
        if (diff < tol.negate()) {
            alert(
                Alert.AlertType.WARNING,
                "Valor pago inferior ao total (mesma regra do PDV web). Total: R$ ${formatMoney(total)}; pago: R$ ${formatMoney(paySum)}.",
            )
            return
        }
        // Overpayment is allowed only when the cash lines cover the excess. For example, total 50,
        // card 40 and cash 20 leaves change 10, which the cash covers. Total 50 with card 60 is
        // rejected.
        if (diff > tol) {
            val troco = diff
            val cashPaid = payments.fold(BigDecimal.ZERO) { acc, p ->
                val m = p.method.lowercase(Locale.ROOT)
                if (m == "cash" || m == "dinheiro") acc.add(p.amount) else acc
            }
            val canGiveChange = cashPaid > BigDecimal.ZERO && cashPaid >= troco.subtract(tol)
            if (!canGiveChange) {
                alert(
                    Alert.AlertType.WARNING,
                    "Troco (R$ ${formatMoney(troco)}) so e permitido quando o excedente estiver coberto por pagamento em dinheiro " +
                        "(PDV web: cartao/PIX nao geram troco).",
                )
                return
            }
        }
        // The change shown here is the one computed from the amount received against the cash due,
        // not the diff above.
        if (trocoHint != null && trocoHint!! > BigDecimal.ZERO) {
            alert(Alert.AlertType.INFORMATION, "Troco calculado: R$ ${formatMoney(trocoHint!!)}.")
        }
        val selRep = representadaSaleCombo.selectionModel.selectedItem
        val repAdId = selRep?.id?.takeIf { it != "0" && it.isNotBlank() && !selRep.isCompanyFallback }
        // When the snapshot lists representadas, one must be chosen unless the selected option is
        // the company fallback. The fallback option passes through with a null id.
        if (snapCfg != null && snapCfg.representadas.isNotEmpty() && repAdId == null && !(selRep?.isCompanyFallback ?: false)) {
            alert(
                Alert.AlertType.WARNING,
                "Selecione uma representada. O catalogo e a venda seguem o mesmo filtro do PDV web.",
            )
            return
        }
        val repEnId = representanteSaleCombo.selectionModel.selectedItem?.id?.takeIf { it != "0" && it.isNotBlank() }
        val customerId = cust?.id?.takeIf { it != "0" }
        val creditMethodsTotal = payments
            .filter { it.method.lowercase(Locale.ROOT) == "cashback" || it.method.lowercase(Locale.ROOT) == "store_credit" || it.method.lowercase(Locale.ROOT) == "voucher" }
            .fold(BigDecimal.ZERO) { acc, p -> acc.add(p.amount) }
        // Cashback, store_credit and voucher draw on a customer balance, so they are refused
        // without a customer. The id "0" counts as no customer.
        if (creditMethodsTotal > BigDecimal.ZERO && customerId == null) {
            alert(Alert.AlertType.WARNING, "Pagamentos de crédito/cashback exigem cliente selecionado.")
            return
        }
        var cashbackInfo: CashbackInfo? = null
        val cashbackPaid = payments
            .filter { it.method.equals("cashback", ignoreCase = true) }
            .fold(BigDecimal.ZERO) { acc, p -> acc.add(p.amount) }
        // The cashback balance is checked against the ERP at the moment of sale. With no ERP
        // client the sale cannot use cashback at all. The amount compared is the merged cashback
        // total across all rows.
        if (cashbackPaid > BigDecimal.ZERO) {
            val erp = PdvOfflineAppContext.erpSyncClientOrNull()
            if (erp == null) {
                alert(Alert.AlertType.WARNING, "Sem conexão com ERP para validar saldo de cashback.")
                return
            }
            val safeCustomerId = customerId ?: run {
                alert(Alert.AlertType.WARNING, "Selecione um cliente para usar cashback.")
                return
            }
            when (val bal = erp.getCashbackBalance(safeCustomerId)) {
                is CashbackBalanceResult.Failure -> {
                    alert(Alert.AlertType.WARNING, "Falha ao consultar saldo de cashback: ${bal.reason}")
                    return
                }
                is CashbackBalanceResult.Success -> {
                    if (bal.balance < cashbackPaid) {
                        alert(
                            Alert.AlertType.WARNING,
                            "Saldo de cashback insuficiente. Disponível: R$ ${formatMoney(bal.balance)} | solicitado: R$ ${formatMoney(cashbackPaid)}.",
                        )
                        return
                    }
                    // toGenerate is zero here: this only records cashback spent, not cashback
                    // earned.
                    cashbackInfo = CashbackInfo(available = bal.balance, used = cashbackPaid, toGenerate = BigDecimal.ZERO)
                }
            }
        }
        val svc = PdvOfflineAppContext.posService
        val saved = svc.createSale(
            Sale(
                customerId = customerId,
                warehouseId = whId,
                representadaConfigId = repAdId,
                representanteConfigId = repEnId,
                quotationId = currentSourceQuotationId,
                sellerId = resolveSellerIdForCheckout(snapCfg),
                items = items,
                paymentMethods = payments,
                discount = disc,
                cashback = cashbackInfo,
                status = SaleStatus.FINALIZED,
            ),
        )
        // Parte do total paga em dinheiro (total menos os pagamentos nao-dinheiro) soma em cash.sales.
        val cashContribution = total
            .subtract(
                payments.fold(BigDecimal.ZERO) { acc, p ->
                    val m = p.method.lowercase(Locale.ROOT)
                    if (m == "cash" || m == "dinheiro") acc else acc.add(p.amount)
                },
            )
            .max(BigDecimal.ZERO)
            .setScale(2, RoundingMode.HALF_UP)
        if (cashContribution > BigDecimal.ZERO) {
            val cm = cashMetaDecimal("cash.sales").add(cashContribution).setScale(2, RoundingMode.HALF_UP)
            setCashMeta("cash.sales", cm.toPlainString())
        }
        // Each method also accumulates into its own meta key. Methods with no mapped key are
        // skipped.
        payments.forEach { p ->
            val norm = offlineNormalizePaymentMethodCode(p.method)
            val key = offlineMethodSalesMetaKey(norm) ?: return@forEach
            if (p.amount > BigDecimal.ZERO) {
                val cur = cashMetaDecimal(key)
                setCashMeta(key, cur.add(p.amount).setScale(2, RoundingMode.HALF_UP).toPlainString())
            }
        }
        // Gross sales uses the subtotal before the discount. The discount is accumulated
        // separately below.
        val gross = sub.add(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        if (gross > BigDecimal.ZERO) {
            val cg = cashMetaDecimal("cash.gross_sales").add(gross).setScale(2, RoundingMode.HALF_UP)
            setCashMeta("cash.gross_sales", cg.toPlainString())
        }
        if (disc > BigDecimal.ZERO) {
            val cd = cashMetaDecimal("cash.discounts").add(disc).setScale(2, RoundingMode.HALF_UP)
            setCashMeta("cash.discounts", cd.toPlainString())
        }
        val snap = snapCfg
        // Cash is detected from the rows before grouping, so any cash row triggers the drawer and
        // counts toward the post-sale handling.
        val hasCash = rawLines.any {
            it.method.equals("cash", ignoreCase = true) || it.method.equals("dinheiro", ignoreCase = true)
        }
        if (snap != null && snap.cashDrawerMode == "auto_after_cash" && hasCash) {
            // The drawer pulse runs on its own thread so the FX thread does not wait on the
            // printer.
            Thread { CashDrawerPulse.tryPulse(snap.cashDrawerEscposBase64) }.start()
        }
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        Platform.runLater { runSearch() }
        // When no offline sequence exists, the first 8 characters of the id serve as the ticket
        // number.
        val ticketSeq = saved.offlineSequence?.toString() ?: saved.id.take(8)
        // The cart and payment state are reset only after the sale and the cash meta have been
        // written.
        cartLines.clear()
        resetCustomerSearchField()
        clearCheckoutDiscountFields()
        currentSourceQuotationId = null
        currentSellerId = null
        resetPaymentRowsAfterSale()
        updateTotal()
        // Focus and the print prompt are deferred so they run after the reset has been applied to
        // the UI.
        Platform.runLater {
            searchField.requestFocus()
            offerPostSalePrintOrNotify(saved, snap, ticketSeq, total, hasCash, snap?.cashDrawerMode)
        }
    }

}
