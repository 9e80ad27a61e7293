package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.PaymentState
import java.math.BigDecimal
import javafx.collections.FXCollections
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox
import kotlinx.serialization.json.Json

// This file shows part 19 of 23 of the PdvSalesPane class. This part handles the payment rows:
// marking the PIX rows, the PIX checkout hint, clearing the rows after a sale, saving and
// restoring the active sale draft, and showing alerts.
// Members used here, declared in other parts:
//   private fun selectCustomerOptionById(id: String)
//   internal fun updateTotal(refreshTable: Boolean)
//   private fun effectiveMaxCreditInstallments(): Int
//   private fun refreshCreditInstallmentCapsAllRows()
//   private fun refreshCreditDetailsPanel()
//   private fun syncChipsFromFirstPaymentRow()
//   private fun isPixLikeMethodKey(key: String): Boolean
//   private fun cancelGatewayPixForRow(row: PaymentRowUi)
//   private fun addPaymentRowInternal()
//   private fun parseMoney(raw: String): BigDecimal
//   private class PaymentRowUi
//   private val row: HBox
//   val methodCombo: ComboBox<PaymentChoice>
//   val installmentsSpinner: Spinner<Int>
//   var creditAuthCode: String
//   var cardBrandWire: String
//   val amountField: TextField
//   val stateCombo: ComboBox<PaymentState>
class PdvSalesPane : BorderPane() {
    private val operationModeCombo = ComboBox<String>()
    internal val cartLines = FXCollections.observableArrayList<CartLine>()
    internal val customerCombo = ComboBox<NamedOption>()
    private val warehouseCombo = ComboBox<NamedOption>()
    private val discountField = TextField().apply {
        promptText = "R$ 0,00"
        prefWidth = 120.0
    }
    private val pedidoDiscountField = TextField().apply {
        promptText = "R$ 0,00"
        prefWidth = 120.0
    }

    private val paymentRowsContainer = VBox(6.0).apply {
        padding = Insets(2.0, 0.0, 2.0, 0.0)
    }
    private val cashAmountField = TextField().apply {
        promptText = "R$ 0,00"
        prefWidth = 130.0
    }
    private val cashReceivedField = TextField().apply {
        promptText = "R$ 0,00"
        prefWidth = 120.0
    }
    private val cashTrocoValueLabel = Label("R$ 0,00").apply {
        minWidth = 96.0
        alignment = Pos.CENTER_LEFT
        style = "-fx-font-weight: bold;"
    }
    private val pixCheckoutHint = Label().apply {
        isWrapText = true
        isVisible = false
        style = "-fx-font-size: 11px; -fx-text-fill: #92400e;"
        prefWidth = javafx.scene.layout.Region.USE_COMPUTED_SIZE
    }
    private val pixManualConfirmLabel = Label("Pag. PIX manual confirmado").apply {
        isWrapText = true
        isVisible = false
        style = "-fx-font-size: 11px; -fx-text-fill: #1d4ed8;"
    }
    private val paymentRows = mutableListOf<PaymentRowUi>()
    private var pixManualConfirmedTotal: BigDecimal? = null
    /**
     * Unknown keys are ignored and nulls are omitted, so drafts with extra or missing optional
     * fields still decode.
     */
    private val draftJson = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private fun markPixRowsState(newState: PaymentState) {
        for (row in paymentRows) {
            // Method keys are lowercased before the PIX check, so the match ignores case.
            val k = row.methodCombo.selectionModel.selectedItem?.key?.lowercase().orEmpty()
            if (isPixLikeMethodKey(k)) {
                row.stateCombo.selectionModel.select(newState)
            }
        }
    }

    private fun refreshPixCheckoutHint() {
        val store = PdvOfflineAppContext.localStore
        // Without a stored config snapshot, or when it fails to parse, the generic hint is shown.
        val snap = PdvConfigSnapshot.fromJsonOrNull(store.getSyncMeta("pdv_config_snapshot"))
        val hasPix = paymentRows.any { row ->
            val k = row.methodCombo.selectionModel.selectedItem?.key?.lowercase().orEmpty()
            isPixLikeMethodKey(k)
        }
        if (!hasPix) {
            pixCheckoutHint.isVisible = false
            return
        }
        pixCheckoutHint.isVisible = true
        pixCheckoutHint.text = when {
            snap == null ->
                "PIX: apos sincronizar, o ERP importa esta venda. Se usar modulo PIX em modo manual, confirme o recebimento no ERP (sem verificacao automatica de gateway neste terminal)."
            snap.pixManualGateway ->
                if (snap.pixManualKey.isNotBlank()) {
                    "PIX manual (modulo PIX): use o botao \"QR PIX\" para o cliente ler a chave sem digitar. O operador deve confirmar no banco/extrato antes de concluir a venda."
                } else {
                    "PIX manual (modulo PIX): chave PIX principal nao encontrada no ERP (PIX > Chaves). Cadastre/ative uma chave para liberar o QR e confirme manualmente o recebimento."
                }
            // The !pixManualGateway check repeats what the previous branch already ruled out; the
            // else branch covers a snapshot with the PIX module inactive and no manual gateway.
            snap.pixModuleActive && !snap.pixManualGateway ->
                "PIX com gateway (PSP ou hub): ao informar o valor, o terminal gera a cobranca no ERP, mostra o QR e atualiza o status automaticamente quando o pagamento cair. Exige conexao com o servidor; se estiver offline, sincronize antes ou use outra forma."
            else ->
                "PIX: apos importar a venda no servidor, confira no modulo PIX ou em Pagamentos conforme a politica da empresa."
        }
    }

    private fun resetPaymentRowsAfterSale() {
        // Gateway PIX charges are cancelled for each row before the rows are dropped, while the
        // row objects are still reachable.
        paymentRows.forEach { cancelGatewayPixForRow(it) }
        paymentRowsContainer.children.clear()
        paymentRows.clear()
        pixManualConfirmedTotal = null
        pixManualConfirmLabel.isVisible = false
        pixManualConfirmLabel.text = ""
        cashAmountField.text = ""
        cashReceivedField.text = ""
        cashTrocoValueLabel.text = "R$ 0,00"
        // The stored draft is cleared so a finished sale is not restored on the next start; a
        // fresh empty row is then added so the pane never has zero payment rows.
        PdvOfflineAppContext.localStore.clearActiveSaleDraft()
        addPaymentRowInternal()
    }

    private fun persistActiveDraft() {
        val customerId = customerCombo.selectionModel.selectedItem?.id
        val warehouseId = warehouseCombo.selectionModel.selectedItem?.id
        // Blank discount fields are stored as "0,00", so a restore fills the field with that text
        // instead of leaving it empty.
        val discount = discountField.text.trim().ifEmpty { "0,00" }
        val discountPedido = pedidoDiscountField.text.trim().ifEmpty { "0,00" }
        val operationMode = operationModeCombo.selectionModel.selectedItem.orEmpty()
        val draft = ActiveSaleDraft(
            customerId = customerId,
            warehouseId = warehouseId,
            discount = discount,
            discountPedido = discountPedido,
            operationMode = operationMode,
            items = cartLines.map { line ->
                ActiveSaleDraftItem(
                    productId = line.productId,
                    name = line.name,
                    unitPrice = line.unitPrice.toPlainString(),
                    quantity = line.quantity.toPlainString(),
                    availableStock = line.availableStock.toPlainString(),
                )
            },
            payments = paymentRows.mapNotNull { row ->
                val key = row.methodCombo.selectionModel.selectedItem?.key ?: return@mapNotNull null
                ActiveSaleDraftPayment(
                    methodKey = key,
                    amount = row.amountField.text.trim(),
                    installments = row.installmentsSpinner.value ?: 1,
                    state = row.stateCombo.selectionModel.selectedItem?.name ?: PaymentState.CONFIRMADO.name,
                    creditAuthCode = row.creditAuthCode,
                    cardBrand = row.cardBrandWire,
                )
            },
        )
        PdvOfflineAppContext.localStore.saveActiveSaleDraft(draftJson.encodeToString(ActiveSaleDraft.serializer(), draft))
    }

    private fun restoreDraftIfAny() {
        val raw = PdvOfflineAppContext.localStore.loadActiveSaleDraft() ?: return
        // A draft that fails to decode is ignored, not reported, so a corrupt or incompatible
        // stored draft leaves the current screen untouched.
        val draft = runCatching {
            draftJson.decodeFromString(ActiveSaleDraft.serializer(), raw)
        }.getOrNull() ?: return
        // A draft with no cart lines is not restored at all, so customer, discounts and payments
        // saved without items are never applied.
        if (draft.items.isEmpty()) return

        cartLines.setAll(
            draft.items.map { item ->
                CartLine(
                    productId = item.productId,
                    name = item.name,
                    unitPrice = parseMoney(item.unitPrice),
                    quantity = parseMoney(item.quantity).max(BigDecimal.ONE),
                    availableStock = parseMoney(item.availableStock),
                )
            },
        )
        draft.customerId?.let { id -> selectCustomerOptionById(id) }
        draft.warehouseId?.let { id ->
            warehouseCombo.items.firstOrNull { it.id == id }?.let { warehouseCombo.selectionModel.select(it) }
        }
        if (draft.operationMode.isNotBlank()) {
            operationModeCombo.selectionModel.select(draft.operationMode)
        }
        discountField.text = draft.discount
        pedidoDiscountField.text = draft.discountPedido

        paymentRowsContainer.children.clear()
        paymentRows.clear()
        // At most three saved payments are rebuilt; any further entries in the draft are dropped.
        // Each row is added first and then filled, because addPaymentRowInternal() appends to
        // paymentRows and last() is the row just created.
        draft.payments.take(3).forEach { p ->
            addPaymentRowInternal()
            val row = paymentRows.last()
            // A saved method key absent from the current method list leaves the combo unselected,
            // while the amount and other fields are still restored.
            row.methodCombo.items.firstOrNull { it.key == p.methodKey }?.let { row.methodCombo.selectionModel.select(it) }
            row.amountField.text = p.amount
            // Clamps restored installments to 1..effectiveMaxCreditInstallments(), so a draft
            // saved under a higher cap cannot put an out-of-range value into the spinner; a saved
            // 12 with a current cap of 6 becomes 6.
            row.installmentsSpinner.valueFactory.value = p.installments.coerceIn(1, effectiveMaxCreditInstallments())
            row.creditAuthCode = p.creditAuthCode
            row.cardBrandWire = p.cardBrand
            row.stateCombo.selectionModel.select(
                runCatching { PaymentState.valueOf(p.state) }.getOrElse { PaymentState.CONFIRMADO },
            )
        }
        // The pane always keeps at least one payment row, including when the draft had no
        // payments.
        if (paymentRows.isEmpty()) {
            addPaymentRowInternal()
        }
        // These refreshes run after all rows are rebuilt so caps, chips, credit details and the
        // total reflect the restored rows.
        refreshCreditInstallmentCapsAllRows()
        syncChipsFromFirstPaymentRow()
        refreshCreditDetailsPanel()
        updateTotal(refreshTable = true)
    }

    internal fun alert(type: Alert.AlertType, msg: String) {
        // A blank message is replaced with a default text so the dialog never shows empty.
        val safeMsg = msg.trim().ifBlank { "Operacao concluida sem detalhes adicionais." }
        Alert(type, safeMsg).apply {
            title = "PDV Offline"
            headerText = null
            // Blocks until the operator closes the dialog.
            showAndWait()
        }
    }

    companion object
}
