package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.PaymentState
import br.com.torlevel.pdvoffline.fiscal.LocalNfceEmissionOutcome
import br.com.torlevel.pdvoffline.sync.CashbackBalanceResult
import br.com.torlevel.pdvoffline.sync.EmitNfceForPosResult
import br.com.torlevel.pdvoffline.sync.ErpSyncClient
import br.com.torlevel.pdvoffline.sync.PdvPixOpenResult
import br.com.torlevel.pdvoffline.sync.PdvPixPollResult
import javafx.animation.PauseTransition
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ScrollPane
import javafx.scene.control.Spinner
import javafx.scene.control.TextField
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class PdvSalesPane : BorderPane() {

    private inner class PaymentRowUi {
        lateinit var methodCombo: ComboBox<PaymentChoice>
        lateinit var formLabel: Label
        lateinit var installmentsLabel: Label
        lateinit var installmentsSpinner: Spinner<Int>
        lateinit var creditAuthCode: String
        lateinit var cardBrandWire: String

        lateinit var currencyLabel: Label
        lateinit var amountField: TextField
        lateinit var stateLabel: Label
        lateinit var stateCombo: ComboBox<PaymentState>
        var syncingStateDefault: Boolean = false

        @Volatile
        var gatewayPixSession: GatewayPixSession? = null
        var gatewayPixPollTimeline: Timeline? = null
        lateinit var gatewayPixDebounce: PauseTransition

        lateinit var splitPaymentBtn: Button
        lateinit var pixQrBtn: Button
        lateinit var removeBtn: Button
        lateinit var row: HBox
    }

    /** Exibe o resultado da emissão local de NFC-e; em contingência muda para a aba 3. */
    private fun showLocalNfceEmissionResult(
        seq: String,
        via: String,
        outcome: LocalNfceEmissionOutcome.Success,
        definitivePrint: String?,
    ) {
        val msgExtra =
            buildString {
                // A pending contingency note comes first, so the operator sees it before the print
                // status.
                if (outcome.contingencyPending) {
                    append(
                        "\n\nRetransmita em Saúde do PDV › Contingência NFC-e quando a SEFAZ voltar.",
                    )
                }
                if (!definitivePrint.isNullOrBlank()) {
                    append("\n\nCupom definitivo: ")
                    append(definitivePrint)
                } else if (!outcome.contingencyPending) {
                    append("\n\nCupom definitivo nao impresso (sem chave de acesso).")
                }
            }
        alert(
            Alert.AlertType.INFORMATION,
            "NFC-e OFFLINE #$seq — $via.\nChave: ${outcome.snapshot.chaveAcesso}\n${if (!outcome.snapshot.protocolo.isNullOrBlank()) "Protocolo: ${outcome.snapshot.protocolo}\n" else ""}$msgExtra",
        )
        // Contingency emissions switch the main window to tab 3, where pending NFC-e are
        // retransmitted; the call is skipped when no tab selector is registered.
        if (outcome.contingencyPending) {
            PdvOfflineAppContext.selectMainTab?.invoke(3)
        }
    }

    private fun showServerNfceEmissionResult(
        seq: String,
        emit: EmitNfceForPosResult.Success,
        ch: String,
        definitivePrint: String?,
    ) {
        val msg =
            buildString {
                append(emit.message)
                if (emit.nfceId != null) append("\nNFC-e ID: ").append(emit.nfceId.toInt())
                // Only a 44-character value is treated as a NFC-e access key and shown; any other
                // length, including empty, is left out of the message.
                if (ch.length == 44) append("\nChave: ").append(ch)
                if (!definitivePrint.isNullOrBlank()) {
                    append("\n\nCupom definitivo: ")
                    append(definitivePrint)
                }
            }
        alert(Alert.AlertType.INFORMATION, "NFC-e OFFLINE #$seq\n$msg")
    }

    private fun onCreditInstallmentsSelected(event: ActionEvent) {
        // Set while the credit detail controls are filled from a row, so programmatic changes do
        // not write back into the row they came from.
        if (syncingCreditDetailUi) return
        // Credit details always go to the first row whose method is credit-like; with no such row
        // the event is ignored.
        val ui = paymentRows.firstOrNull { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return
        val lab = creditInstallmentsCombo.selectionModel.selectedItem ?: return
        // The parsed count is clamped to 1..effectiveMaxCreditInstallments(), e.g. a label parsed
        // as 12 with a max of 6 sets the spinner to 6.
        val n = parseInstallmentsComboLabel(lab).coerceIn(1, effectiveMaxCreditInstallments())
        ui.installmentsSpinner.valueFactory.value = n
        onPaymentDraftTouched()
    }

    private fun onCreditAuthCodeChanged(observable: javafx.beans.value.ObservableValue<out String?>, oldValue: String?, newValue: String?) {
        if (syncingCreditDetailUi) return
        val ui = paymentRows.firstOrNull { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return
        // A cleared field stores an empty string, so creditAuthCode is never null.
        ui.creditAuthCode = newValue ?: ""
        onPaymentDraftTouched()
    }

    private fun onCreditBrandSelected(event: ActionEvent) {
        if (syncingCreditDetailUi) return
        val ui = paymentRows.firstOrNull { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return
        // Stores the trimmed wire value of the brand, or an empty string when nothing is selected.
        ui.cardBrandWire = creditBrandCombo.selectionModel.selectedItem?.wire?.trim().orEmpty()
        onPaymentDraftTouched()
    }

    private fun onCreditDetailsModalClosed(scroll: ScrollPane, it: javafx.scene.control.DialogEvent) {
        // The card is detached from the dialog's scroll pane before it goes back into its holder,
        // so a node never has two parents.
        scroll.content = null
        creditDetailHolder.children.setAll(creditDetailCard)
        // Unmanaged and hidden, the card takes no room in the layout until it is opened again.
        creditDetailCard.isManaged = false
        creditDetailCard.isVisible = false
    }
    private fun onPaymentChipClicked(
        chip: PaymentChipUiLogic.ChipSpec,
        event: javafx.event.ActionEvent,
    ) {
        applyChipSelection(chip.chipKey)
    }
    private fun onPaymentMethodKeyClicked(
        k: String,
        event: javafx.event.ActionEvent,
    ) {
        applyMethodKey(k)
    }
    private fun onCustomerComboResized(
        applyMin: () -> Unit,
        _observable: Any?,
        _oldValue: Any?,
        _newValue: Any?,
    ) {
        applyMin()
    }
    private fun createFullTextListCell(
        cellTextStyle: String,
        textProvider: (Any?) -> String,
    ): javafx.scene.control.ListCell<*> =
        object : ListCell<Any?>() {
            override fun updateItem(item: Any?, empty: Boolean) {
                super.updateItem(item, empty)
                // Clears the text for empty or null cells, so recycled cells do not keep text from
                // an earlier item.
                text = if (empty || item == null) null else textProvider(item)
                // The style is set on every update, empty cells included, so all cells look the
                // same.
                style = cellTextStyle
            }
        }
    private fun pollGatewayPixStatus(
        client: ErpSyncClient,
        kind: String,
        session: GatewayPixSession,
        row: PaymentRowUi,
        event: javafx.event.ActionEvent,
    ) {
        // Consulta fora da thread de UI; o resultado é aplicado na thread do JavaFX.
        Thread {
            // Runs on the worker thread, so a slow ERP response never blocks the UI; the result is
            // only touched inside runLater.
            val poll = client.pollPdvPixStatus(kind, session.txid, session.asaasPaymentId)
            Platform.runLater {
                // A failed poll changes nothing, so the row keeps its current state and a later
                // poll can still settle it.
                when (poll) {
                    is PdvPixPollResult.Failure -> Unit
                    is PdvPixPollResult.Success -> {
                        // Only "paid", "failed" and "expired" end the polling; any other state
                        // leaves the session and timeline running for the next tick.
                        when (poll.paymentState) {
                            "paid" -> {
                                // Polling is cancelled before the state is set, so a tick already
                                // queued cannot apply a second result to the same row.
                                cancelGatewayPixForRow(row)
                                row.stateCombo.selectionModel.select(PaymentState.CONFIRMADO)
                            }
                            "failed", "expired" -> {
                                cancelGatewayPixForRow(row)
                                row.stateCombo.selectionModel.select(PaymentState.FALHOU)
                            }
                            else -> {}
                        }
                    }
                }
            }
        }.start()
    }
    private fun copyGatewayPixCode(res: PdvPixOpenResult.Success, event: javafx.event.ActionEvent) {
        val cc = ClipboardContent()
        cc.putString(res.copiaCola)
        Clipboard.getSystemClipboard().setContent(cc)
    }
    /**
     * Closing the charge dialog by any path stops polling for that row.
     */
    private fun onGatewayPixChargeDialogClosed(row: PaymentRowUi, it: javafx.scene.control.DialogEvent) {
        cancelGatewayPixForRow(row)
    }
    /**
     * Order matters: the cash row is updated first, then the change panel and the remaining amount
     * are computed from it.
     */
    private fun onCashFieldChanged() {
        syncCashPanelToPaymentRow()
        refreshCashTrocoPanel()
        updatePaymentRemainLabel()
    }
    private fun onCashAmountChanged(observable: javafx.beans.value.ObservableValue<out String?>, oldValue: String?, newValue: String?) {
        onCashFieldChanged()
    }
    private fun onCashChangeFieldChanged(observable: javafx.beans.value.ObservableValue<out String?>, oldValue: String?, newValue: String?) {
        onCashFieldChanged()
    }
    private fun copyPixKey(pixKey: String, event: javafx.event.ActionEvent) {
        val cc = ClipboardContent()
        cc.putString(pixKey)
        Clipboard.getSystemClipboard().setContent(cc)
    }

    private fun updateNewCustomerOkState(okBtn: Node, observable: javafx.beans.value.ObservableValue<out String?>, oldValue: String?, newValue: String) {
        // The OK button stays disabled until the trimmed name has at least 2 characters.
        okBtn.isDisable = newValue.trim().length < 2
    }

    private fun showCashbackBalance(
        customer: NamedOption,
        msgLabel: Label,
        balanceLabel: Label,
        pendingLabel: Label,
        totalEarnedLabel: Label,
        totalRedeemedLabel: Label,
        lastUpdatedLabel: Label
    ) {
        // Without an ERP client, only the message and balance labels show the error; the other
        // labels keep their previous text.
        val client = PdvOfflineAppContext.erpSyncClientOrNull()
        if (client == null) {
            Platform.runLater {
                msgLabel.text = "Sem conexão com o ERP. Faça login/sync primeiro."
                balanceLabel.text = "Erro de conexão"
            }
            return
        }

        // This call is made on the calling thread; only the label updates are posted to the JavaFX
        // thread.
        val result = client.getCashbackBalance(customer.id)
        Platform.runLater {
            when (result) {
                is CashbackBalanceResult.Success -> {
                    balanceLabel.text = "Saldo Disponível: R$ ${formatMoney(result.balance)}"
                    pendingLabel.text = "Saldo Pendente: R$ ${formatMoney(result.pending)}"
                    totalEarnedLabel.text = "Total Ganho: R$ ${formatMoney(result.totalEarned)}"
                    totalRedeemedLabel.text = "Total Resgatado: R$ ${formatMoney(result.totalRedeemed)}"
                    // A null last update date is shown as "Nunca".
                    lastUpdatedLabel.text = "Última atualização: ${result.lastUpdated ?: "Nunca"}"
                    msgLabel.text = ""
                }
                is CashbackBalanceResult.Failure -> {
                    balanceLabel.text = "Erro ao consultar saldo"
                    pendingLabel.text = ""
                    totalEarnedLabel.text = ""
                    totalRedeemedLabel.text = ""
                    lastUpdatedLabel.text = ""
                    msgLabel.text = "Erro: ${result.reason}"
                }
            }
        }
    }

    companion object

    private var paymentRows: MutableList<PaymentRowUi> = mutableListOf()
    private var syncingCreditDetailUi = false
    private val creditBrandCombo: ComboBox<PdvCardBrandOption>
    private val creditInstallmentsCombo: ComboBox<String>
    private val creditDetailCard: VBox
    private val creditDetailHolder: StackPane
}
