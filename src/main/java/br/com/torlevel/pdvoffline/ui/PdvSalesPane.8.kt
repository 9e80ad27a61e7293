package br.com.torlevel.pdvoffline.ui

import java.math.BigDecimal
import java.math.RoundingMode
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.event.EventHandler
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextInputControl
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Region
import javafx.util.StringConverter

class PdvSalesPane(
) : BorderPane() {

    internal val cartLines: ObservableList<CartLine> = FXCollections.observableArrayList()
    private val cartTable = TableView(cartLines)

    private val footerItemsLabel = Label("Itens: 0").apply {
        style = "-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #333333;"
    }

    private val footerDiscountLabel = Label("Desconto R$ 0,00").apply {
        style = "-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #333333;"
    }

    private val footerAdditionLabel = Label("Acrescimo R$ 0,00").apply {
        style = "-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #333333;"
    }

    private val footerTraceabilityPendingLabel = Label("Rastreabilidade OK").apply {
        style = "-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #166534;"
    }

    private val footerGrandTotalLabel = Label("TOTAL R$ 0,00").apply {
        minWidth = Region.USE_PREF_SIZE
        prefWidth = Region.USE_COMPUTED_SIZE
        maxWidth = Double.MAX_VALUE
        isWrapText = false
        // CLIP with USE_PREF_SIZE as the minimum width keeps the total from being shortened with
        // an ellipsis.
        textOverrun = OverrunStyle.CLIP
        style = "-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #111111; " +
            "-fx-background-color: #ffffff; -fx-background-radius: 6; -fx-padding: 8 14;"
    }

    internal val customerCombo = ComboBox<NamedOption>()
    private val customerSearchDebounce = PauseTransition()

    // Evita que alteracoes feitas pelo proprio codigo disparem os listeners do editor.
    private var customerComboProgrammaticUpdate = false
    internal var allCustomerOptions: List<NamedOption> = emptyList()

    private fun updateFooterSummary() {
        val sub = cartLines.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.lineTotal()) }
        val disc = effectiveCartDiscount(sub)
        // The net total is clamped at zero so a discount larger than the subtotal never shows a
        // negative total; for example, a subtotal of 10.00 with a discount of 12.00 shows 0,00. It
        // is rounded half-up to 2 places.
        val net = sub.subtract(disc).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        // Counts only lines that require traceability and are not yet complete; the label text is
        // singular for exactly one line.
        val traceabilityPending = cartLines.count { it.requiresTraceability && !it.isTraceabilityComplete }
        footerItemsLabel.text = "Itens: ${cartLines.size}"
        footerDiscountLabel.text = "Desconto R$ ${formatMoney(disc)}"
        footerAdditionLabel.text = "Acrescimo R$ 0,00"
        if (traceabilityPending > 0) {
            footerTraceabilityPendingLabel.text = "${traceabilityPending} item${if (traceabilityPending == 1) "" else "s"} com rastreabilidade pendente"
            footerTraceabilityPendingLabel.style = "-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #b45309;"
        } else {
            footerTraceabilityPendingLabel.text = "Rastreabilidade OK"
            footerTraceabilityPendingLabel.style = "-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #166534;"
        }
        // The label is always visible and managed, so it also shows the OK state.
        footerTraceabilityPendingLabel.isVisible = true
        footerTraceabilityPendingLabel.isManaged = true
        footerGrandTotalLabel.text = "TOTAL R$ ${formatMoney(net)}"
        // The finalize button state is refreshed after every total recalculation so it follows the
        // cart contents.
        refreshFinalizeButtonState()
    }

    private var cartColIdx: TableColumn<CartLine, *>? = null
    private var cartColCode: TableColumn<CartLine, *>? = null
    private var cartColUn: TableColumn<CartLine, *>? = null

    private fun setupCartTableColumns() {
        val colIdx = TableColumn<CartLine, Any?>("#").apply {
            prefWidth = 42.0
            setCellValueFactory { indexCellValue(this@PdvSalesPane, it) }
            setCellFactory { indexCellFactory(it) }
        }
        val colCode = TableColumn<CartLine, Any?>("Cód.").apply {
            prefWidth = 64.0
            setCellValueFactory { codeCellValue(it) }
        }
        val colDesc = TableColumn<CartLine, Any?>("Descrição").apply {
            prefWidth = 190.0
            setCellValueFactory { descCellValue(it) }
            setCellFactory { descCellFactory(it) }
        }
        val colQty = TableColumn<CartLine, Any?>("QTD").apply {
            prefWidth = 90.0
            setCellValueFactory { qtyCellValue(it) }
            setCellFactory { qtyCellFactory(this@PdvSalesPane, it) }
        }
        val colUn = TableColumn<CartLine, Any?>("UN").apply {
            prefWidth = 48.0
            setCellValueFactory { unitCellValue(it) }
        }
        val colUnit = TableColumn<CartLine, Any?>("R$").apply {
            prefWidth = 84.0
            setCellValueFactory { unitPriceCellValue(this@PdvSalesPane, it) }
            setCellFactory { unitPriceCellFactory(it) }
        }
        val colTot = TableColumn<CartLine, Any?>("Total").apply {
            prefWidth = 82.0
            setCellValueFactory { totalCellValue(this@PdvSalesPane, it) }
            setCellFactory { totalCellFactory(it) }
        }
        val colTrace = TableColumn<CartLine, Any?>("Rast.").apply {
            prefWidth = 76.0
            setCellFactory { traceCellFactory(this@PdvSalesPane, it) }
        }
        val colRem = TableColumn<CartLine, Any?>("").apply {
            prefWidth = 56.0
            setCellFactory { removeCellFactory(this@PdvSalesPane, it) }
        }
        cartTable.columns.setAll(colIdx, colCode, colDesc, colQty, colUn, colUnit, colTot, colTrace, colRem)
        // Only the columns that applyCartColumnVisibility toggles are kept as fields.
        cartColIdx = colIdx
        cartColCode = colCode
        cartColUn = colUn
    }

    /**
     * Esconde colunas auxiliares em janelas muito estreitas do carrinho: em
     * 560px escondemos "#" e "UN"; em 480px tambem ocultamos "Cod.".
     */
    private fun applyCartColumnVisibility(checkoutWidth: Double) {
        // Widths of 1px or less are ignored, which keeps the current visibility while the layout
        // has not been sized yet.
        if (checkoutWidth <= 1.0) return
        val veryNarrow = checkoutWidth <= 480.0
        val narrow = checkoutWidth <= 560.0
        // For example, at 520px "#" and "UN" are hidden and "Cód." stays; at 480px or less all
        // three are hidden.
        cartColIdx?.isVisible = !narrow
        cartColUn?.isVisible = !narrow
        cartColCode?.isVisible = !veryNarrow
    }

    private fun configureCustomerTypeahead() {
        customerCombo.isEditable = true
        customerCombo.editor.promptText = "Nome ou CPF/CNPJ..."
        customerCombo.converter = object : StringConverter<NamedOption>() {
            override fun toString(option: NamedOption?) = option?.label ?: ""

            override fun fromString(string: String?): NamedOption? {
                val typed = string?.trim().orEmpty()
                // Blank or whitespace-only text converts to no customer.
                if (typed.isEmpty()) return null
                // An exact, case-insensitive label match wins; otherwise the current selection is
                // kept, so free text that matches no customer does not clear a committed choice.
                return allCustomerOptions.firstOrNull { it.label.equals(typed, ignoreCase = true) }
                    ?: customerCombo.selectionModel.selectedItem
            }
        }

        configureComboToShowFullText(customerCombo, ::customerOptionLabel, nullDisplay = "")

        (customerCombo.editor as? TextInputControl)?.apply {
            style = "-fx-font-size: 13px; " +
                "-fx-text-fill: #111111; " +
                "-fx-font-weight: normal; " +
                "-fx-opacity: 1; " +
                "-fx-background-color: #ffffff;"
        }
        customerCombo.visibleRowCount = 12
        customerSearchDebounce.onFinished = EventHandler { customerSearchDebounceFinished(this, it) }

        customerCombo.editor.textProperty().addListener { value, oldText, newText ->
            customerEditorTextChanged(this, value, oldText, newText)
        }

        customerCombo.setOnAction {
            customerComboAction(this, it)
        }

        customerCombo.focusedProperty().addListener { value, oldFocused, focused ->
            customerComboFocusChanged(this, value, oldFocused, focused)
        }

        // Starts with the field reset after all listeners are attached.
        resetCustomerSearchField()
    }

    private fun refreshCustomerOptions(opts: List<NamedOption>, previousId: String?) {
        allCustomerOptions = opts
        val id = previousId?.trim()
        // A previous id that is blank or "0" never restores a selection, so the field either keeps
        // what is being typed or is reset.
        val match = if (!id.isNullOrEmpty() && id != "0") {
            allCustomerOptions.firstOrNull { it.id == id }
        } else {
            null
        }
        val currentEditorText = customerCombo.editor.text.orEmpty().trim()
        val currentLabel = (customerCombo.selectionModel.selectedItem?.label).orEmpty().trim()
        // The user counts as typing only when the editor holds non-blank text that differs,
        // ignoring case, from the selected option's label; in that case the typed text is kept
        // instead of being replaced by the label.
        val userIsTyping = currentEditorText.isNotEmpty() &&
            !currentEditorText.equals(currentLabel, ignoreCase = true)

        // Every editor and selection change below is flagged as programmatic so the editor
        // listeners ignore it; the finally block clears the flag even if an update throws.
        customerComboProgrammaticUpdate = true
        try {
            when {
                match != null -> {
                    customerCombo.items.setAll(allCustomerOptions)
                    customerCombo.selectionModel.select(match)
                    if (userIsTyping) {
                        customerCombo.editor.text = currentEditorText
                        customerCombo.editor.positionCaret(currentEditorText.length)
                    } else {
                        restoreCustomerEditorFromSelection()
                    }
                }

                userIsTyping -> {
                    customerCombo.editor.text = currentEditorText
                    customerCombo.editor.positionCaret(currentEditorText.length)
                    // Remote search is not scheduled here because this path only rebuilds
                    // suggestions for text that is already in the editor.
                    refreshCustomerSuggestionsFromEditor(scheduleRemote = false)
                }

                else -> resetCustomerSearchField()
            }
            updateCustomerCheckoutFootnote()
        } finally {
            customerComboProgrammaticUpdate = false
        }
    }

    private fun selectCustomerOptionById(id: String) {
        val match = allCustomerOptions.firstOrNull { it.id == id.trim() } ?: return
        customerComboProgrammaticUpdate = true
        try {
            // Items are reloaded only when the target option is absent, for example after a local
            // filter shrank the list, so select can find it.
            if (customerCombo.items.none { it.id == match.id }) {
                customerCombo.items.setAll(allCustomerOptions)
            }
            customerCombo.selectionModel.select(match)
            restoreCustomerEditorFromSelection()
            updateCustomerCheckoutFootnote()
        } finally {
            customerComboProgrammaticUpdate = false
        }
    }

    private fun refreshCustomerSuggestionsFromEditor(scheduleRemote: Boolean = true) {
        val typedRaw = customerCombo.editor.text.orEmpty()
        val typed = typedRaw.trim()
        val committed = customerCombo.selectionModel.selectedItem
        val committedLabel = committed?.label.orEmpty().trim()
        val showSuggestions = CustomerSearchUiLogic.shouldShowSuggestions(typedRaw)
        val filtering = CustomerSearchUiLogic.shouldApplyLocalFilter(typedRaw, committedLabel)
        val preserving = CustomerSearchUiLogic.preserveEditorTextWhileTyping(typedRaw, committedLabel)

        // When suggestions should not show, the list is emptied and the popup closed; the editor
        // keeps the typed text while filtering or preserving, and a blank editor also drops the
        // selection.
        if (!showSuggestions) {
            customerComboProgrammaticUpdate = true
            try {
                customerCombo.items.setAll(emptyList())
                customerCombo.hide()
                when {
                    filtering || preserving -> {
                        customerCombo.editor.text = typedRaw
                        customerCombo.editor.positionCaret(typedRaw.length)
                    }
                    typed.isEmpty() -> {
                        customerCombo.selectionModel.clearSelection()
                        customerCombo.editor.text = ""
                    }
                }
            } finally {
                customerComboProgrammaticUpdate = false
            }
            updateCustomerCheckoutFootnote()
            return
        }

        var filtered = allCustomerOptions
            .asSequence()
            .filter { CustomerSearchUiLogic.customerOptionMatches(it, typed) }
            .take(80)
            .toList()
        // While filtering, the committed customer is kept at the head of the list so it stays
        // pickable even when the typed text no longer matches it; the id "0" entry is never
        // re-added.
        if (filtering && committed != null && committed.id != "0" && filtered.none { it.id == committed.id }) {
            filtered = listOf(committed) + filtered
        }

        customerComboProgrammaticUpdate = true
        try {
            customerCombo.items.setAll(filtered)
            customerCombo.editor.text = typedRaw
            customerCombo.editor.positionCaret(typedRaw.length)
            // While filtering or preserving, the selection is cleared so the combo does not write
            // the old label back over the typed text.
            if (filtering || preserving) {
                customerCombo.selectionModel.clearSelection()
            }
        } finally {
            customerComboProgrammaticUpdate = false
        }

        val snapshot = typedRaw
        // The deferred re-check runs after this call returns, restoring the typed text if the
        // combo's own selection handling overwrote the editor meanwhile; it skips when another
        // programmatic update is in progress.
        Platform.runLater {
            if (!customerComboProgrammaticUpdate && customerCombo.editor.text != snapshot) {
                customerComboProgrammaticUpdate = true
                try {
                    customerCombo.editor.text = snapshot
                    customerCombo.editor.positionCaret(snapshot.length)
                } finally {
                    customerComboProgrammaticUpdate = false
                }
            }
        }

        // The popup opens only when there is at least one match and the combo has focus, so
        // background refreshes never pop it up.
        if (filtered.isNotEmpty() && customerCombo.isFocused) {
            customerCombo.show()
        }
        // Busca remota so quando o chamador pede (scheduleRemote) e o filtro local esta ativo.
        if (scheduleRemote && filtering) {
            dispatchRemoteCustomerSearch(typed)
        }
        updateCustomerCheckoutFootnote()
    }
}
