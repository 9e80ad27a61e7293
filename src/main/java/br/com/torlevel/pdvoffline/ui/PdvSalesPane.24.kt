package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.PaymentState
import java.math.BigDecimal
import javafx.animation.PauseTransition
import javafx.animation.Timeline
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.Spinner
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.util.Duration

class PdvSalesPane : BorderPane() {

    /** Linha de pagamento (JavaFX) para layout tabular. */
    private inner class PaymentRowUi {
        val methodCombo = ComboBox<PaymentChoice>().apply {
            styleClass.add("pdv-checkout-combo")
        }
        private val formLabel = Label("Forma:").apply {
            minWidth = 44.0
            maxWidth = 52.0
        }
        private val installmentsLabel = Label("Parc.:").apply {
            isVisible = false
            // Binding managed to visible makes the hidden label take no space in the row instead
            // of leaving a gap.
            managedProperty().bind(visibleProperty())
            minWidth = 34.0
        }
        /**
         * Installments range from 1 to 48, starting at 1.
         */
        val installmentsSpinner = Spinner<Int>(1, 48, 1).apply {
            isVisible = false
            prefWidth = 64.0
            minWidth = 56.0
            // Same binding as the label, so the spinner collapses out of the layout when hidden.
            managedProperty().bind(visibleProperty())
        }
        var creditAuthCode: String = ""
        var cardBrandWire: String = ""
        private val currencyLabel = Label("R$").apply { minWidth = 18.0 }
        val amountField = TextField().apply {
            promptText = "Valor"
            prefWidth = 88.0
            minWidth = 72.0
            maxWidth = 112.0
        }
        private val stateLabel = Label("Status:").apply {
            minWidth = 42.0
            maxWidth = 52.0
        }
        val stateCombo = ComboBox<PaymentState>().apply {
            styleClass.add("pdv-checkout-combo")
            items.setAll(PaymentState.entries)
            selectionModel.select(PaymentState.CONFIRMADO)
            prefWidth = 112.0
            minWidth = 96.0
            maxWidth = 132.0
        }
        // Set while the state combo is changed programmatically, so the listener keeps the manual PIX confirmation.
        private var syncingStateDefault = false
        /**
         * Marked volatile because the session may be read or replaced outside the JavaFX thread,
         * e.g. by gateway polling.
         */
        @Volatile
        var gatewayPixSession: GatewayPixSession? = null
        var gatewayPixPollTimeline: Timeline? = null
        private val gatewayPixDebounce = PauseTransition(Duration.millis(700.0))
        val splitPaymentBtn = Button("Split").apply {
            style = "-fx-font-size: 11px; -fx-padding: 6 8 6 8;"
            tooltip = Tooltip("Adiciona outra forma de pagamento (ate 3).")
            minWidth = 72.0
            prefWidth = 78.0
        }
        val pixQrBtn = Button("QR PIX").apply {
            style = "-fx-font-size: 11px; -fx-padding: 6 8 6 8;"
            tooltip = Tooltip("Mostra QR da chave PIX manual (cliente escolhe valor no app).")
            isVisible = false
            isManaged = false
        }
        val removeBtn = Button("Remover").apply {
            minWidth = 72.0
            prefWidth = 76.0
        }
        val row = HBox(6.0).apply {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            children.addAll(
                formLabel,
                methodCombo,
                installmentsLabel,
                installmentsSpinner,
                currencyLabel,
                amountField,
                stateLabel,
                stateCombo,
                pixQrBtn,
                splitPaymentBtn,
                removeBtn,
            )
            // The method combo alone takes extra horizontal space; its width is computed rather
            // than fixed, with a 116 px floor.
            HBox.setHgrow(methodCombo, Priority.ALWAYS)
            methodCombo.minWidth = 116.0
            methodCombo.prefWidth = Region.USE_COMPUTED_SIZE
            methodCombo.maxWidth = Double.MAX_VALUE
        }

        init {
            configureComboToShowFullText(methodCombo, { it.label })
            configureComboToShowFullText(stateCombo, { paymentStateDisplayLabel(it) })
            gatewayPixDebounce.setOnFinished { requestGatewayPixIfNeeded(this@PaymentRowUi) }
            amountField.textProperty().addListener { _, _, _ ->
                if (paymentRows.size == 1 && PaymentCashTrocoLogic.isCashMethodKey(methodCombo.selectionModel.selectedItem?.key)) {
                    cashAmountField.text = amountField.text
                }
                updatePaymentRemainLabel()
                // Each keystroke restarts the 700 ms debounce, so the gateway PIX request fires
                // only once typing pauses for 700 ms.
                gatewayPixDebounce.playFromStart()
                onPaymentDraftTouched()
            }
            methodCombo.selectionModel.selectedItemProperty().addListener { _, _, _ ->
                syncInstallmentsVisibility()
                syncPaymentStateDefaults()
                syncSelectedMethodLabel()
                updatePaymentRemainLabel()
                refreshCashTrocoPanel()
                syncPixQrVisibility()
                gatewayPixDebounce.playFromStart()
                // Compared by identity: only the first row drives the payment chips, so changes in
                // split rows do not overwrite them.
                if (paymentRows.firstOrNull() === this) {
                    syncChipsFromFirstPaymentRow()
                }
                refreshCreditDetailsPanel()
                onPaymentDraftTouched()
            }
            stateCombo.selectionModel.selectedItemProperty().addListener { _, _, _ ->
                if (!syncingStateDefault) {
                    pixManualConfirmedTotal = null
                    refreshPixManualConfirmLabel()
                }
                updatePaymentRemainLabel()
                onPaymentDraftTouched()
            }
            installmentsSpinner.valueProperty().addListener { _, _, nv ->
                updatePaymentRemainLabel()
                // A null spinner value is treated as a single installment.
                onCreditInstallmentSpinnerChanged(this, (nv ?: 1))
                onPaymentDraftTouched()
            }
            splitPaymentBtn.setOnAction { addPaymentRow() }
            pixQrBtn.setOnAction {
                val snap = PdvConfigSnapshot.fromJsonOrNull(
                    PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot")
                )
                // A blank or missing manual PIX key in the stored config snapshot shows a warning
                // instead of a QR dialog.
                val key = snap?.pixManualKey?.trim().orEmpty()
                if (key.isBlank()) {
                    alert(Alert.AlertType.WARNING, "Chave PIX manual nao configurada no ERP (PIX > Chaves).")
                } else {
                    showPixManualQrDialog(key)
                }
            }
            removeBtn.setOnAction { removePaymentRow(this) }
            // Runs the same syncs as the listeners once, because the listeners do not fire for the
            // initial selection.
            syncInstallmentsVisibility()
            syncPaymentStateDefaults()
            syncSelectedMethodLabel()
            syncPixQrVisibility()
        }

        fun syncSelectedMethodLabel() {
            val label = methodCombo.selectionModel.selectedItem?.label.orEmpty()
            methodCombo.tooltip = if (label.isBlank()) null else Tooltip(label)
        }

        fun syncInstallmentsVisibility() {
            val key = methodCombo.selectionModel.selectedItem?.key
            val credit = PaymentChipUiLogic.isCreditLikeMethodKey(key)
            val firstCredit = paymentRows.firstOrNull {
                PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key)
            }
            val hideRowInstallmentUi =
                credit && firstCredit != null && this === firstCredit
            installmentsLabel.isVisible = credit && !hideRowInstallmentUi
            installmentsSpinner.isVisible = credit && !hideRowInstallmentUi
        }

        fun syncPixQrVisibility() {
            val show = isPixLikeMethodKey(methodCombo.selectionModel.selectedItem?.key?.lowercase().orEmpty())
            pixQrBtn.isVisible = show
            // Visibility and managed are set together so the hidden button frees its slot in the
            // row.
            pixQrBtn.isManaged = show
            refreshStandalonePixQrBar()
        }

        fun syncPaymentStateDefaults() {
            val key = methodCombo.selectionModel.selectedItem?.key?.lowercase().orEmpty()
            // PIX-like methods start as PENDENTE because payment is confirmed later; every other
            // method defaults to CONFIRMADO.
            val next = if (isPixLikeMethodKey(key)) PaymentState.PENDENTE else PaymentState.CONFIRMADO
            if (stateCombo.selectionModel.selectedItem != next) {
                // The flag is raised only around this programmatic select, so the state listener
                // (synchronous) keeps pixManualConfirmedTotal; a user change to the status combo
                // clears it.
                syncingStateDefault = true
                stateCombo.selectionModel.select(next)
                syncingStateDefault = false
            }
        }
    }

    private val cashAmountField = TextField()

    private val paymentRows = mutableListOf<PaymentRowUi>()

    private var pixManualConfirmedTotal: BigDecimal? = null

    companion object
}
