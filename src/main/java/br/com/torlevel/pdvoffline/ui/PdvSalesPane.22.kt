package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.auth.CashierOfflineAuthorization
import br.com.torlevel.pdvoffline.domain.model.TraceabilityInfo
import br.com.torlevel.pdvoffline.storage.CatalogProductRow
import br.com.torlevel.pdvoffline.storage.offlineCashDrawerResultLabel
import java.math.BigDecimal
import java.math.RoundingMode
import javafx.animation.Animation
import javafx.animation.KeyFrame
import javafx.animation.PauseTransition
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.RadioButton
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TextField
import javafx.scene.control.ToggleGroup
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.layout.BorderPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.util.Duration
import javafx.util.StringConverter

class PdvSalesPane : BorderPane() {

    // ── Carrinho ─────────────────────────────────────────────────────────────
    internal val cartLines: ObservableList<CartLine> = FXCollections.observableArrayList()

    // ── Pesquisa ─────────────────────────────────────────────────────────────
    private val searchField = TextField().apply { styleClass.add("pdv-search-field"); promptText = "🔍  Código de barras ou nome do produto…" }

    // ── Cliente ──────────────────────────────────────────────────────────────
    /** Debounce da digitação no campo de cliente antes de atualizar as sugestões. */
    private val customerSearchDebounce: PauseTransition

    /** Ligado enquanto o próprio código altera o combo de cliente, para os listeners não reagirem. */
    private var customerComboProgrammaticUpdate = false

    private fun wireSceneAccelerators() {
        sceneProperty().addListener { _, _, scene ->
            scene ?: return@addListener
            // The accelerator map is cleared and refilled each time the pane joins a scene, so
            // moving it to a new scene never leaves duplicate or stale shortcuts behind; a null
            // scene, on detach, just skips.
            val acc = scene.accelerators ?: return@addListener
            acc.clear()
            fun reg(code: KeyCode, action: () -> Unit) {
                // Each action is deferred with runLater so it runs after the key event finishes,
                // letting dialogs and focus changes open outside the accelerator dispatch.
                acc[KeyCodeCombination(code)] = Runnable { Platform.runLater { action() } }
            }
            reg(KeyCode.F1) { focusInformarConsumidor() }
            reg(KeyCode.F2) { focusBuscarProduto() }
            reg(KeyCode.F3) { consultarPreco() }
            reg(KeyCode.F4) { cancelarItemCarrinho() }
            reg(KeyCode.F5) { focusDescontoVenda() }
            reg(KeyCode.F6) { cancelarVendaComConfirmacao() }
            reg(KeyCode.F7) { finalizeOperation() }
            reg(KeyCode.F8) { abrirHistoricoVendas() }
            reg(KeyCode.F9) { avisoCaixaErp("Suprimento") }
            reg(KeyCode.F10) { avisoCaixaErp("Sangria") }
            reg(KeyCode.F11) { avisoCaixaErp("Abrir caixa") }
            reg(KeyCode.F12) { avisoCaixaErp("Fechar caixa") }
            acc[KeyCodeCombination(KeyCode.L, KeyCombination.CONTROL_DOWN)] = Runnable {
                Platform.runLater { searchField.requestFocus() }
            }
            acc[KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN)] = Runnable {
                Platform.runLater { showNewCustomerDialog() }
            }
            acc[KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN)] = Runnable {
                Platform.runLater { fetchAndLoadOpenQuotation() }
            }
        }
    }

    private fun buildHeaderFkeyBar(): HBox {
        val bar = HBox(6.0).apply {
            alignment = javafx.geometry.Pos.CENTER_LEFT
            padding = Insets(4.0, 8.0, 4.0, 8.0)
            maxWidth = Double.MAX_VALUE
            style = "-fx-background-color:#f9fafb;-fx-border-color:#e5e7eb;-fx-border-width:0 0 1 0;"
        }
        data class FKeyDef(
            val fk: String,
            val label: String,
            val icon: kotlin.String,
            val onClick: () -> Unit,
        )
        val defs = listOf(
            FKeyDef("F1", "Informar consumidor", "user-plus", { focusInformarConsumidor() }),
            FKeyDef("F2", "Buscar produto", "search", { focusBuscarProduto() }),
            FKeyDef("F3", "Consultar preço", "tag", { consultarPreco() }),
            FKeyDef("F4", "Cancelar item do carrinho", "trash", { cancelarItemCarrinho() }),
            FKeyDef("F5", "Desconto na venda", "percent", { focusDescontoVenda() }),
            FKeyDef("F6", "Cancelar venda", "times", { cancelarVendaComConfirmacao() }),
            FKeyDef("F7", "Finalizar venda", "check", { finalizeOperation() }),
            FKeyDef("F8", "Histórico local do caixa", "list", { abrirHistoricoVendas() }),
            FKeyDef("F9", "Suprimento", "plus", { avisoCaixaErp("Suprimento") }),
            FKeyDef("F10", "Sangria", "minus", { avisoCaixaErp("Sangria") }),
            FKeyDef("F11", "Abrir caixa", "instagram", { avisoCaixaErp("Abrir caixa") }),
            FKeyDef("F12", "Fechar caixa", "sign-out-alt", { avisoCaixaErp("Fechar caixa") }),
        )
        for ((fk, label, icon, action) in defs) {
            // F12 fica encostado à direita da barra
            if (fk == "F12") {
                val spacer = Region()
                HBox.setHgrow(spacer, Priority.ALWAYS)
                bar.children.add(spacer)
            }
            bar.children.add(
                Button().apply {
                    styleClass.add("pdv-head-fkey-btn")
                    contentDisplay = ContentDisplay.LEFT
                    graphic = HBox(4.0).apply {
                        alignment = javafx.geometry.Pos.CENTER_LEFT
                        children.addAll(
                            Label(fk).apply { styleClass.add("pdv-fkey-btn-tag") },
                            Label().apply { styleClass.add("fa-icon"); text = icon },
                            Label(label)
                        )
                    }
                    setOnAction { action() }
                },
            )
        }
        return bar
    }

    private fun promptCashierAuthorization(
        authorizers: List<CashierAuthorizerSnapshot>,
        movementType: String,
        amountCanonical: String,
        createdAt: String,
    ): CashierOfflineAuthorization.Outcome? {
        val combo = ComboBox(FXCollections.observableArrayList(authorizers))
        val modeGroup = ToggleGroup()
        val pinRadio = RadioButton("PIN").apply { toggleGroup = modeGroup; isSelected = true }
        val passRadio = RadioButton("Senha").apply { toggleGroup = modeGroup }
        val credField = PasswordField().apply { promptText = "PIN do supervisor" }
        pinRadio.selectedProperty().addListener { _, _, selected ->
            credField.promptText = if (selected) "PIN do supervisor" else "Senha da conta do supervisor"
            credField.clear()
        }
        val dialog = Dialog<CashierOfflineAuthorization.Outcome?>()
        dialog.dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
        dialog.dialogPane.content = VBox(8.0, combo, HBox(8.0, pinRadio, passRadio), credField)
        dialog.setResultConverter { btn ->
            if (btn != ButtonType.OK) return@setResultConverter null
            // No selected authorizer passes null on to authorize; an id that is not a number is
            // sent as 0.
            val authorizer = combo.selectionModel.selectedItem?.let {
                CashierOfflineAuthorization.Authorizer(
                    it.id.toIntOrNull() ?: 0,
                    it.name,
                    it.hasPin,
                    it.pinHash,
                    it.passwordHash,
                )
            }
            CashierOfflineAuthorization.authorize(
                authorizer,
                credField.text,
                if (passRadio.isSelected) "password" else "pin",
                movementType,
                amountCanonical,
                createdAt,
            )
        }
        // Cancel or closing the dialog returns null, the same as the converter does for any button
        // but OK.
        return dialog.showAndWait().orElse(null)
    }

    private fun promptCloseCashCounts(expectedByMethod: Map<String, BigDecimal>): Map<String, BigDecimal>? {
        val fields = LinkedHashMap<String, TextField>()
        val diffs = LinkedHashMap<String, Label>()
        val preview = Label()

        // Diferença contado − esperado por forma de pagamento; o resultado da gaveta considera só o dinheiro.
        fun refreshPreview() {
            // Starts at scale 2 so that with no "cash" row the drawer result is computed from a
            // zero difference instead of leaving the label empty.
            var cashDiff = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
            for ((code, field) in fields) {
                // A method missing from the expected map counts as zero expected, so any counted
                // amount shows as a pure surplus.
                val expected = expectedByMethod[code] ?: BigDecimal.ZERO
                val counted = parseMoney(field.text).setScale(2, RoundingMode.HALF_UP)
                // Example: counted 98.5 against expected 100.00 gives -1.50, shown in that row's
                // label.
                val diff = counted.subtract(expected).setScale(2, RoundingMode.HALF_UP)
                diffs[code]?.text = formatMoney(diff)
                // Only the "cash" row drives the drawer result; differences in the other methods
                // are shown per row but never reach the result label.
                if (code == "cash") cashDiff = diff
            }
            preview.text = offlineCashDrawerResultLabel(cashDiff)
        }

        val grid = GridPane()
        expectedByMethod.keys.forEachIndexed { row, code ->
            val field = TextField()
            field.textProperty().addListener { _, _, _ -> refreshPreview() }
            val diff = Label()
            fields[code] = field
            diffs[code] = diff
            grid.addRow(row, Label(code), field, diff)
        }
        // The preview spans all three columns on the row after the last method, since rows were
        // numbered from zero.
        grid.add(preview, 0, expectedByMethod.size, 3, 1)
        // Run once before showing so the difference labels and result start filled, before any
        // typing fires the listeners.
        refreshPreview()

        val dialog = Dialog<Map<String, BigDecimal>?>()
        dialog.dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
        dialog.dialogPane.content = grid
        dialog.setResultConverter { btn ->
            if (btn != ButtonType.OK) return@setResultConverter null
            val out = LinkedHashMap<String, BigDecimal>()
            for ((code, field) in fields) {
                // Values are recomputed from the fields here instead of reused from the preview,
                // so the returned map always matches the text at the moment OK is pressed.
                out[code] = parseMoney(field.text).setScale(2, RoundingMode.HALF_UP)
            }
            out
        }
        return dialog.showAndWait().orElse(null)
    }

    private fun startStatusClock(tick: Runnable) {
        tick.run()
        // The clock ticks once at once and then every second; the timeline is never kept or
        // stopped, so it runs for the life of the application.
        val timeline = Timeline(KeyFrame(Duration.seconds(1.0), EventHandler { tick.run() }))
        timeline.cycleCount = Animation.INDEFINITE
        timeline.play()
    }

    private fun setupCartTableColumns() {
        val colIndex = TableColumn<CartLine, Int>("#")
        colIndex.setCellValueFactory { cv ->
            val i = cartLines.indexOf(cv.value)
            ReadOnlyObjectWrapper(if (i >= 0) i + 1 else 0)
        }
        colIndex.setCellFactory {
            object : TableCell<CartLine, Int>() {
                override fun updateItem(item: Int?, empty: Boolean) {
                    super.updateItem(item, empty)
                    text = if (empty || item == null) null else item.toString()
                }
            }
        }

        val colCode = TableColumn<CartLine, String>("Código")
        colCode.setCellValueFactory { ReadOnlyObjectWrapper(it.value.productId) }

        val colName = TableColumn<CartLine, String>("Descrição")
        colName.setCellValueFactory { ReadOnlyObjectWrapper(it.value.name) }
        colName.setCellFactory {
            object : TableCell<CartLine, String>() {
                override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)
                    text = if (empty) null else item
                }
            }
        }

        val colQty = TableColumn<CartLine, BigDecimal>("Qtd")
        colQty.setCellValueFactory { ReadOnlyObjectWrapper(it.value.quantity) }
        colQty.setCellFactory {
            object : TableCell<CartLine, BigDecimal>() {
                override fun updateItem(item: BigDecimal?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // stripTrailingZeros makes 2.000 show as 2 and 1.500 as 1.5; toPlainString
                    // keeps large round values such as 100 from becoming 1E+2.
                    text = if (empty || item == null) null else item.stripTrailingZeros().toPlainString()
                }
            }
        }

        val colUnit = TableColumn<CartLine, String>("Un")
        colUnit.setCellValueFactory { ReadOnlyObjectWrapper("UN") }

        val colPrice = TableColumn<CartLine, String>("Vl. unit.")
        colPrice.setCellValueFactory { ReadOnlyObjectWrapper(formatMoney(it.value.unitPrice)) }
        colPrice.setCellFactory {
            object : TableCell<CartLine, String>() {
                override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)
                    text = if (empty) null else item
                }
            }
        }

        val colTotal = TableColumn<CartLine, String>("Total")
        colTotal.setCellValueFactory { ReadOnlyObjectWrapper(formatMoney(it.value.lineTotal())) }
        colTotal.setCellFactory {
            object : TableCell<CartLine, String>() {
                override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)
                    text = if (empty) null else item
                }
            }
        }

        val colRemove = TableColumn<CartLine, Unit>("")
        colRemove.setCellFactory {
            object : TableCell<CartLine, Unit>() {
                override fun updateItem(item: Unit?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Remove and gross columns have no value factory, so they read the line from
                    // the table row instead of from the item.
                    val line = tableRow?.item
                    graphic = if (empty || line == null) null else Button("Remover").apply {
                        // The captured line is removed by equality, which removes the first equal
                        // line in the cart.
                        setOnAction { cartLines.remove(line) }
                    }
                }
            }
        }

        val colGross = TableColumn<CartLine, Unit>("Bruto")
        colGross.setCellFactory {
            object : TableCell<CartLine, Unit>() {
                override fun updateItem(item: Unit?, empty: Boolean) {
                    super.updateItem(item, empty)
                    val line = tableRow?.item
                    // Gross is price times quantity with no scaling, e.g. 3.50 × 2 = 7.00, while
                    // the total column uses lineTotal().
                    text = if (empty || line == null) null else formatMoney(line.unitPrice.multiply(line.quantity))
                }
            }
        }

        cartTable.columns.setAll(colIndex, colCode, colName, colQty, colUnit, colPrice, colTotal, colRemove, colGross)
    }

    private fun configureCustomerTypeahead() {
        val labelOf: (NamedOption) -> String = { it.label }
        customerCombo.converter = object : StringConverter<NamedOption>() {
            override fun toString(option: NamedOption?): String = option?.let(labelOf).orEmpty()
            // Typed text is never turned into an option; committing the editor keeps the current
            // value and the suggestions come from the debounced search instead.
            override fun fromString(text: String?): NamedOption? = customerCombo.value
        }
        customerSearchDebounce.setOnFinished { refreshCustomerSuggestionsFromEditor(true) }
        customerCombo.editor.textProperty().addListener { _, _, _ ->
            if (!customerComboProgrammaticUpdate) {
                customerSearchDebounce.playFromStart()
            }
        }
        customerCombo.setOnAction {
            if (!customerComboProgrammaticUpdate) {
                restoreCustomerEditorFromSelection()
                updateCustomerCheckoutFootnote()
            }
        }
        customerCombo.editor.focusedProperty().addListener { _, _, focused ->
            if (!focused) {
                // Stopping the debounce on blur keeps a pending search from firing after the field
                // has already been committed.
                customerSearchDebounce.stop()
                commitCustomerFieldOnBlur()
                updateCustomerCheckoutFootnote()
            }
        }
    }

    private fun buildProductCard(product: CatalogProductRow, image: Image, addAction: () -> Unit): Node {
        val img = ImageView(image)
        // Se o carregamento da imagem falhar, mostra a imagem padrão
        image.exceptionProperty().addListener { _, _, ex ->
            if (ex != null) {
                // The exception property may change off the FX thread while the image loads in the
                // background, so the swap to the fallback is queued on the FX thread.
                Platform.runLater { img.image = getFallbackProductImage() }
            }
        }
        return VBox(6.0).apply {
            styleClass.add("pdv-product-card")
            children.addAll(img, Label(product.name))
            children.add(
                Button("Adicionar").apply {
                    setOnAction {
                        // Consuming the click keeps it from reaching handlers on the card or its
                        // parents.
                        it.consume()
                        addAction()
                    }
                },
            )
        }
    }

    private fun collectTraceabilityInfoDialog(): TraceabilityInfo? {
        val loteField = TextField().apply { promptText = "Lote" }
        val seriesField = TextField().apply { promptText = "Séries (separadas por vírgula)" }
        val okButton = ButtonType.OK
        val dialog = Dialog<TraceabilityInfo?>()
        dialog.dialogPane.buttonTypes.addAll(okButton, ButtonType.CANCEL)
        dialog.dialogPane.content = VBox(8.0, loteField, seriesField)
        val okNode = dialog.dialogPane.lookupButton(okButton)
        // OK stays disabled while both fields are blank, so a confirmed result always has a lot,
        // at least one series, or both.
        val validationListener = { okNode.isDisable = loteField.text.isBlank() && seriesField.text.isBlank() }
        loteField.textProperty().addListener { _, _, _ -> validationListener() }
        seriesField.textProperty().addListener { _, _, _ -> validationListener() }
        // Called once so OK is disabled from the start, before any text changes.
        validationListener()
        dialog.setResultConverter { buttonType ->
            if (buttonType == okButton) {
                // A blank lot becomes null instead of an empty string.
                val loteId = loteField.text.trim().takeIf { it.isNotEmpty() }
                // Example: " A1, ,B2 " yields ["A1", "B2"]; empty pieces between commas are
                // dropped.
                val seriesIds = seriesField.text.trim()
                    .split(",")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .takeIf { it.isNotEmpty() }
                    ?: emptyList()
                TraceabilityInfo(loteId, seriesIds)
            } else {
                null
            }
        }
        return dialog.showAndWait().orElse(null)
    }

    private fun offerPostSalePrintOrNotify(): ButtonType? {
        val nonFiscal = ButtonType("Comprovante não fiscal", ButtonBar.ButtonData.OTHER)
        val emitirNfce = ButtonType("Emitir NFC-e", ButtonBar.ButtonData.OK_DONE)
        val dialog = Dialog<ButtonType>()
        dialog.dialogPane.buttonTypes.addAll(nonFiscal, emitirNfce, ButtonType.CLOSE)
        dialog.setResultConverter { bt -> bt }
        // Button nodes exist only once the dialog is shown, so icons, the default button and
        // initial focus are set in onShown.
        dialog.setOnShown {
            fun stylePrintButton(bt: ButtonType) {
                val n = dialog.dialogPane.lookupButton(bt)
                if (n is Button) {
                    n.graphic = PdvPrintUi.printerGlyph(16.0)
                    n.contentDisplay = ContentDisplay.LEFT
                }
            }
            stylePrintButton(nonFiscal)
            stylePrintButton(emitirNfce)
            val okBtn = dialog.dialogPane.lookupButton(emitirNfce)
            if (okBtn is Button) {
                // NFC-e is the default, so Enter emits it; closing the window returns CLOSE or
                // null.
                okBtn.isDefaultButton = true
                okBtn.requestFocus()
            }
        }
        return dialog.showAndWait().orElse(null)
    }
}
