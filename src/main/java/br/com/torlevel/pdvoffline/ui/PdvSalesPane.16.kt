package br.com.torlevel.pdvoffline.ui

import java.util.Locale
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.control.ScrollPane
import javafx.scene.control.SpinnerValueFactory
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class PdvSalesPane : BorderPane() {
    /** Guards the credit detail listeners while the panel is being filled programmatically. */
    private var syncingCreditDetailUi = false
    private val creditInstallmentsCombo = ComboBox<String>()
    private val creditNsuField = TextField()
    private val creditBrandCombo = ComboBox<PdvCardBrandOption>()
    private val creditDetailCard = VBox()
    private val creditDetailHolder = StackPane()
    private val pixCheckoutHint = Label()
    private val pixManualConfirmLabel = Label()
    private val paymentRows = mutableListOf<PaymentRowUi>()
    private val creditDetailsDialogBtn = Button()

    companion object

    private fun buildLabeledField(labelText: String, fieldNode: Node, tooltipText: String? = null): VBox {
        val caption = Label(labelText.uppercase(Locale.ROOT)).apply {
            styleClass.add("pdv-checkout-field-label")
            if (!tooltipText.isNullOrBlank()) {
                tooltip = Tooltip(tooltipText)
            }
            isWrapText = false
            textOverrun = OverrunStyle.ELLIPSIS
            alignment = Pos.CENTER_LEFT
        }
        if (fieldNode is Region) {
            fieldNode.maxWidth = Double.MAX_VALUE
        }
        return VBox(2.0).apply {
            styleClass.add("pdv-checkout-labeled-field")
            maxWidth = Double.MAX_VALUE
            children.addAll(caption, fieldNode)
        }
    }

    /**
     * Reads the synced config on every call, so a new snapshot takes effect at the next refresh.
     * Missing or unparsable config gives 12; any value is clamped to 1..48, e.g. 60 becomes 48 and
     * 0 becomes 1.
     */
    private fun effectiveMaxCreditInstallments(): Int {
        val fromCfg = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )?.pdvOfflineMaxCreditInstallments
        return (fromCfg ?: 12).coerceIn(1, 48)
    }

    private fun rebuildCreditInstallmentsComboChoices() {
        val max = effectiveMaxCreditInstallments()
        creditInstallmentsCombo.items.setAll(
            (1..max).map { n -> if (n == 1) "1x à vista" else "${n}x" },
        )
    }

    private fun refreshCreditInstallmentCapsAllRows() {
        val max = effectiveMaxCreditInstallments()
        for (row in paymentRows) {
            val cur = row.installmentsSpinner.value ?: 1
            // A fresh factory is installed because the bounds change; the current value is clamped
            // into the new range, e.g. 18 with a cap of 12 becomes 12. A null value is treated as
            // 1.
            row.installmentsSpinner.valueFactory = SpinnerValueFactory.IntegerSpinnerValueFactory(1, max, cur.coerceIn(1, max))
        }
        rebuildCreditInstallmentsComboChoices()
    }

    private fun wireCreditDetailCardListeners() {
        creditInstallmentsCombo.setOnAction {
            if (syncingCreditDetailUi) return@setOnAction
            // All three detail listeners act on the first row whose method is credit-like; with no
            // such row the edit is dropped.
            val ui = paymentRows.firstOrNull { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return@setOnAction
            val maxAllowed = effectiveMaxCreditInstallments()
            val inst = parseInstallmentsComboLabel(creditInstallmentsCombo.selectionModel.selectedItem ?: "1x à vista").coerceIn(1, maxAllowed)
            ui.installmentsSpinner.valueFactory.value = inst
            persistActiveDraft()
        }
        creditNsuField.textProperty().addListener { _, _, v ->
            if (syncingCreditDetailUi) return@addListener
            val ui = paymentRows.firstOrNull { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return@addListener
            ui.creditAuthCode = v
            persistActiveDraft()
        }
        creditBrandCombo.setOnAction {
            if (syncingCreditDetailUi) return@setOnAction
            val ui = paymentRows.firstOrNull { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return@setOnAction
            // A cleared brand selection leaves the row's stored brand unchanged.
            val pick = creditBrandCombo.selectionModel.selectedItem ?: return@setOnAction
            ui.applyCardBrandFromDetails(pick.wire)
            persistActiveDraft()
        }
    }

    /**
     * Keeps only the digits, so "12x" gives 12 and "1x à vista" gives 1. A label with no digits
     * gives 1; the result is clamped to the absolute 1..48 range, not to the configured maximum.
     */
    private fun parseInstallmentsComboLabel(label: String): Int {
        val digits = label.filter { it.isDigit() }.toIntOrNull()
        return digits?.coerceIn(1, 48) ?: 1
    }

    private fun refreshCreditDetailsPanel() {
        val creditRow = paymentRows.find { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) }
        // With no credit row the details button is hidden and removed from layout, so it takes no
        // space.
        if (creditRow == null) {
            creditDetailsDialogBtn.isManaged = false
            creditDetailsDialogBtn.isVisible = false
            paymentRows.forEach { it.syncInstallmentsVisibility() }
            return
        }
        creditDetailsDialogBtn.isManaged = true
        creditDetailsDialogBtn.isVisible = true
        // Set before filling the combos and NSU field so their listeners return early; otherwise
        // each programmatic select would write back into the row and persist the draft
        // mid-refresh.
        syncingCreditDetailUi = true
        try {
            rebuildCreditInstallmentsComboChoices()
            val maxAllowed = effectiveMaxCreditInstallments()
            // The spinner value is clamped to the current maximum, so lowering the configured cap
            // also lowers an installment count already entered.
            val inst = (creditRow.installmentsSpinner.value ?: 1).coerceIn(1, maxAllowed)
            creditRow.installmentsSpinner.valueFactory.value = inst
            val label = if (inst == 1) "1x à vista" else "${inst}x"
            // The label is selected only if present, so a value outside the rebuilt choices leaves
            // the combo selection unchanged instead of adding an item.
            if (creditInstallmentsCombo.items.contains(label)) {
                creditInstallmentsCombo.selectionModel.select(label)
            }
            creditNsuField.text = creditRow.creditAuthCode
            val wire = creditRow.cardBrandWire.trim().lowercase()
            // A stored brand that matches no option falls back to the first option in the list.
            val pick = creditBrandCombo.items.firstOrNull { it.wire.equals(wire, ignoreCase = true) }
            if (pick != null) {
                creditBrandCombo.selectionModel.select(pick)
            } else {
                creditBrandCombo.selectionModel.selectFirst()
            }
        } finally {
            syncingCreditDetailUi = false
        }
        paymentRows.forEach { it.syncInstallmentsVisibility() }
    }

    private fun showPixHelpDialog() {
        val body = buildString {
            if (pixCheckoutHint.text.isNotBlank()) {
                append(pixCheckoutHint.text.trim()).append("\n\n")
            }
            if (pixManualConfirmLabel.text.isNotBlank()) {
                append(pixManualConfirmLabel.text.trim())
            }
        }
        // Shows a fixed message when both PIX texts are blank, instead of an empty alert.
        if (body.isBlank()) {
            alert(Alert.AlertType.INFORMATION, "Sem instrucoes PIX no momento.")
            return
        }
        alert(Alert.AlertType.INFORMATION, body)
    }

    private fun showCreditDetailsModal() {
        // The card is taken out of the holder so the dialog's scroll pane can own it while the
        // dialog is open.
        creditDetailHolder.children.clear()
        creditDetailCard.isManaged = true
        creditDetailCard.isVisible = true

        val scroll = ScrollPane(creditDetailCard).apply {
            isFitToWidth = true
            prefViewportWidth = 500.0
            prefViewportHeight = 360.0
        }
        val dlg = Dialog<Void>().apply {
            title = "Cartao de credito"
            headerText = "Parcelamento, NSU e bandeira"
            dialogPane.content = scroll
            dialogPane.buttonTypes.setAll(ButtonType.CLOSE)
            setOnHidden {
                // The card is detached from the scroll pane before being put back in the holder,
                // because a JavaFX node can have only one parent at a time.
                scroll.content = null
                creditDetailHolder.children.clear()
                creditDetailHolder.children.add(creditDetailCard)
            }
        }
        dlg.showAndWait()
    }

    private fun onCreditInstallmentSpinnerChanged(row: PaymentRowUi, value: Int) {
        if (syncingCreditDetailUi) return
        val creditRow = paymentRows.find { PaymentChipUiLogic.isCreditLikeMethodKey(it.methodCombo.selectionModel.selectedItem?.key) } ?: return
        // Only the first credit-like row drives the shared detail panel; spinner changes on any
        // other row are ignored.
        if (creditRow !== row) return
        syncingCreditDetailUi = true
        try {
            val maxAllowed = effectiveMaxCreditInstallments()
            val v = value.coerceIn(1, maxAllowed)
            val label = if (v == 1) "1x à vista" else "${v}x"
            if (creditInstallmentsCombo.items.contains(label)) {
                creditInstallmentsCombo.selectionModel.select(label)
            }
        } finally {
            syncingCreditDetailUi = false
        }
    }

    private fun onPaymentDraftTouched() {
        // Failures while saving the draft are swallowed so a save error never interrupts editing.
        runCatching { persistActiveDraft() }
    }
}
