package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.hardware.CashDrawerPulse
import com.jfoenix.controls.JFXButton
import java.math.BigDecimal
import java.math.RoundingMode
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.control.ScrollPane
import javafx.scene.control.Separator
import javafx.scene.control.TextField
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.util.Duration
import javafx.util.StringConverter
import kotlinx.serialization.json.Json

class PdvSalesPane : BorderPane() {

    private val cartLines: ObservableList<CartLine> = FXCollections.observableArrayList()

    private val searchField = TextField().apply {
        promptText = "Pesquisar ou escanear código de barras"
        prefWidth = 430.0
        styleClass += "pdv-search"
    }

    private val searchBtn = JFXButton("Pesquisar").apply { styleClass += "pdv-action" }

    private val productScroll =
        ScrollPane().apply {
            isFitToWidth = true
            styleClass += "pdv-products-scroll"
        }

    /**
     * Runs one tick 220 ms after play. The handler refocuses the search field for the barcode
     * scanner only when the pane is idle.
     */
    private var scannerFocusTimeline =
        Timeline(
            KeyFrame(Duration.millis(220.0), { _: ActionEvent -> keepScannerSearchFocusedIfIdle() }),
        )

    /**
     * Starts with only the walk-in entry, id "0", which is selected, so a customer is always
     * selected from the start.
     */
    private val customerCombo =
        ComboBox(FXCollections.observableArrayList(NamedOption("0", "Cliente Balcao"))).apply {
            selectionModel.select(0)
            prefWidth = 186.0
            minWidth = Region.USE_PREF_SIZE
        }
    private val warehouseCombo =
        ComboBox<NamedOption>().apply {
            prefWidth = 184.0
        }

    /** Evita reenviar o depósito quando a seleção é alterada pelo próprio código. */
    private var warehouseComboProgrammaticUpdate = false

    private val consumidorNameLabel = Label("Cliente Balcao").apply {
        styleClass += "pdv-bottom-hint"
        prefWidth = 218.0
        maxWidth = 218.0
        isWrapText = true
        textOverrun = OverrunStyle.ELLIPSIS
    }
    private val statusRepresentadaLabel = Label("Representada: \u2014").apply {
        styleClass += "pdv-bottom-hint"
        prefWidth = 205.0
        maxWidth = 205.0
        isWrapText = true
        textOverrun = OverrunStyle.ELLIPSIS
    }

    private val representadaSaleCombo = ComboBox<RepresentadaConfigOption>()
    private val representanteCombo = ComboBox<RepresentanteOption>()
    private val representantesReloadBtn = JFXButton("Recarregar").apply { styleClass += "pdv-action" }

    private val discountField = TextField().apply {
        promptText = "0,00"
        prefWidth = 64.0
    }

    private val cartDiscountPctField = TextField().apply {
        promptText = "%"
        prefWidth = 56.0
    }

    private val finalizeBtn = JFXButton("Finalizar Venda (F6)").apply {
        styleClass += "pdv-finalize"
        maxWidth = Double.MAX_VALUE
        isWrapText = true
        textFill = Color.WHITE
    }

    private val pixHelpBtn = JFXButton("Ajuda").apply { styleClass += "pdv-action" }
    private val creditDetailsBtn = JFXButton("Details").apply { styleClass += "pdv-action" }
    private val drawerHint = Label("").apply {
        maxWidth = Double.MAX_VALUE
        styleClass += "pdv-bottom-hint"
        isWrapText = true
        textOverrun = OverrunStyle.ELLIPSIS
    }
    private val drawerInfoBtn = JFXButton("?").apply { styleClass += "pdv-action" }

    private val refreshConfigBtn = JFXButton("Recarregar Config").apply { styleClass += "pdv-action" }
    private val cancelSaleBtn = JFXButton("Cancelar venda").apply { styleClass += "pdv-action" }
    private val newSaleBtn = JFXButton("Nova venda").apply { styleClass += "pdv-action" }
    private val customerSearchBtn = JFXButton("Pesquisar cliente").apply { styleClass += "pdv-action" }
    private val customerClearBtn = JFXButton("Cliente Balcao").apply { styleClass += "pdv-action" }
    private val customerNewBtn = JFXButton("Novo cliente").apply { styleClass += "pdv-action" }
    private val addPaymentRowBtn = JFXButton("+ Pagamento").apply { styleClass += "pdv-action" }

    private val openQuotationBtn =
        JFXButton("Abrir Orçamento").apply {
            styleClass += "pdv-action"
            setOnAction { fetchAndLoadOpenQuotation() }
        }

    private val operationModeCombo =
        ComboBox<String>().apply {
            prefWidth = 170.0
            setOnAction { updateFinalizeButtonLabel() }
        }

    private val cashbackBtn =
        JFXButton("Saldo Cashback").apply {
            styleClass += "pdv-action"
            setOnAction { showCashbackBalanceDialog() }
        }

    private val standalonePixQrBtn =
        JFXButton("PIX (QR) manual").apply {
            styleClass += "pdv-action"
            setOnAction {
                val snap = PdvConfigSnapshot.fromJsonOrNull(
                    PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
                )
                // A missing snapshot, a missing key and a key of only whitespace are all treated
                // as "not configured".
                val key = snap?.pixManualKey?.trim() ?: ""
                if (key.isBlank()) {
                    alert(Alert.AlertType.WARNING, "Chave PIX manual nao configurada no ERP (PIX > Chaves).")
                    return@setOnAction
                }
                showPixManualQrDialog(key)
            }
        }

    private val drawerPulseBtn =
        JFXButton("Abrir gaveta").apply {
            styleClass += "pdv-action"
            setOnAction {
                // The drawer can be opened only by a user allowed to operate the cashier, and only
                // once an ERP config snapshot is stored.
                if (!currentCanOperateCashier()) {
                    alertEncaminheAoCaixa()
                    return@setOnAction
                }
                val snap = PdvConfigSnapshot.fromJsonOrNull(
                    PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
                )
                if (snap == null) {
                    alert(Alert.AlertType.WARNING, "Configuracao do ERP ainda nao disponivel.")
                    return@setOnAction
                }
                // O pulso ESC/POS é enviado fora da thread de UI.
                Thread {
                    val msg = CashDrawerPulse.tryPulse(snap.cashDrawerEscposBase64)
                    Platform.runLater { alert(Alert.AlertType.INFORMATION, msg) }
                }.start()
            }
        }

    private val syncNowBtn = JFXButton("Atualizar Produtos").apply { styleClass += "pdv-action" }

    private val syncTopReauthBtn =
        JFXButton("Login").apply {
            styleClass += "pdv-action"
            minWidth = Region.USE_PREF_SIZE
            maxWidth = Region.USE_PREF_SIZE
            setOnAction {
                // requestReauth may be unset, for example before the app context wires it. In that
                // case a warning is shown instead.
                val action = PdvOfflineAppContext.requestReauth
                if (action != null) {
                    action.invoke()
                } else {
                    alert(Alert.AlertType.WARNING, "Não foi possível abrir login agora.")
                }
            }
        }

    /**
     * Lenient decoding: unknown fields are skipped, and invalid values for fields with defaults
     * fall back to those defaults, so stored JSON with extra or mismatched fields still loads.
     */
    private val draftJson = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private var currentSourceQuotationId: String? = null
    private var currentSellerId: String? = null

    init {
        // The search runs on every focus change, both gaining and losing focus, not only on focus
        // gain.
        searchField.focusedProperty().addListener { _, _, _ -> runSearch() }
        searchBtn.setOnAction { runSearch() }
        representanteCombo.setOnAction { runSearch() }
        // Each real text change reschedules the typing search. Pressing Enter instead goes through
        // runSearchOrAddUnique.
        searchField.textProperty().addListener { _, oldValue, newValue ->
            if (oldValue == newValue) return@addListener
            scheduleSearchWhileTyping()
        }
        syncNowBtn.setOnAction { runSearch() }
        // Resets the sale to an empty cart with no source quotation, no seller and no checkout
        // discounts, then recomputes the total. The "Nova venda" handler below performs the same
        // reset.
        cancelSaleBtn.setOnAction {
            cartLines.clear()
            currentSourceQuotationId = null
            currentSellerId = null
            clearCheckoutDiscountFields()
            updateTotal()
        }
        searchField.setOnAction { runSearchOrAddUnique() }
        finalizeBtn.setOnAction { finalizeOperation() }
        newSaleBtn.setOnAction {
            cartLines.clear()
            currentSourceQuotationId = null
            currentSellerId = null
            clearCheckoutDiscountFields()
            updateTotal()
        }
        customerSearchBtn.setOnAction { customerUiSearchErp() }
        customerClearBtn.setOnAction { customerUiClearWalkIn() }
        customerNewBtn.setOnAction { showNewCustomerDialog() }
        addPaymentRowBtn.setOnAction { addPaymentRow() }
        pixHelpBtn.setOnAction { showPixHelpDialog() }
        creditDetailsBtn.setOnAction { showCreditDetailsModal() }
        drawerInfoBtn.setOnAction {
            val t = drawerHint.text.trim()
            if (t.isNotEmpty()) {
                alert(Alert.AlertType.INFORMATION, t)
            }
        }
        representadaSaleCombo.converter = comboConverter { it.displayLabel() }
        representanteCombo.converter = comboConverter { it.label }
        representadaSaleCombo.selectionModel.selectedItemProperty().addListener { _, _, _ ->
            refreshRepresentantesCombo()
            // The search is deferred until after the representante combo has been rebuilt, so it
            // runs against the refreshed filter.
            Platform.runLater { runSearch() }
        }
        // Only a user change to a different, non-blank id persists the warehouse and resyncs the
        // catalog. Code that sets the selection must raise warehouseComboProgrammaticUpdate around
        // the change, or it triggers a resync.
        warehouseCombo.selectionModel.selectedItemProperty().addListener { _, old, option ->
            if (warehouseComboProgrammaticUpdate) return@addListener
            val nextId = option?.id?.trim() ?: ""
            val prevId = old?.id?.trim() ?: ""
            if (nextId.isNotEmpty() && nextId != prevId) {
                persistSelectedWarehouseAndResyncCatalog(nextId)
            }
        }
        representantesReloadBtn.setOnAction {
            refreshRepresentantesCombo()
            Platform.runLater { runSearch() }
        }
        // The grid is laid out only once the viewport has a positive width. Before the first
        // layout pass, the width is 0 and is ignored.
        productScroll.viewportBoundsProperty().addListener { _, _, nv ->
            val bw = nv.width
            if (bw > 0.0) {
                layoutProductGridCards(bw)
            }
        }
        // Editing a discount recomputes the total only while the cart has lines. With an empty
        // cart, the typed value waits until an item is added.
        discountField.textProperty().addListener { _, _, _ ->
            if (cartLines.isNotEmpty()) {
                updateTotal()
            }
        }
        cartDiscountPctField.textProperty().addListener { _, _, _ ->
            if (cartLines.isNotEmpty()) {
                updateTotal()
            }
        }
        refreshConfigBtn.setOnAction { refreshConfigFromStore() }
        bindConsumidorLabel()
        bindRepresentadaStatus()
    }

    /**
     * The converter is one-way: display text only. Typing into an editable combo cannot produce an
     * item, because fromString always returns null.
     */
    private fun <T> comboConverter(label: (T) -> String): StringConverter<T> =
        object : StringConverter<T>() {
            override fun toString(item: T?): String = if (item == null) "" else label(item)

            override fun fromString(string: String?): T? = null
        }

    private fun showNewCustomerDialog() {
        val dialog = Dialog<ButtonType>()
        dialog.title = "Novo Cliente"
        dialog.headerText = "Cadastrar cliente no ERP"
        val nameField = TextField().apply { promptText = "Nome completo *" }
        val cpfField = TextField().apply { promptText = "CPF / CNPJ (opcional)" }
        val phoneField = TextField().apply { promptText = "Telefone (opcional)" }
        val msgLabel = Label().apply {
            isWrapText = true
            style = "-fx-text-fill: #a40000;"
        }
        val form = VBox(8.0).apply {
            padding = Insets(12.0)
            children.addAll(
                Label("Nome *:"),
                nameField,
                Label("CPF / CNPJ:"),
                cpfField,
                Label("Telefone:"),
                phoneField,
                msgLabel,
            )
        }
        dialog.dialogPane.content = form
        dialog.dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
        val okBtn = dialog.dialogPane.lookupButton(ButtonType.OK)
        okBtn.isDisable = true
        // OK stays disabled until the name has non-blank text. The filter below blocks it further
        // for names shorter than three characters after trimming.
        nameField.textProperty().addListener { _, _, v -> okBtn.isDisable = v.isNullOrBlank() }
        // An event filter runs before the dialog's default close handling. Consuming the event
        // therefore keeps the dialog open and shows the message instead of closing.
        okBtn.addEventFilter(
            ActionEvent.ACTION,
            object : EventHandler<ActionEvent> {
                override fun handle(event: ActionEvent) {
                    val nome = nameField.text.trim()
                    if (nome.length < 3) {
                        event.consume()
                        msgLabel.text = "Nome deve ter pelo menos 3 caracteres."
                    }
                }
            },
        )
        dialog.showAndWait()
    }

    private fun showCashbackBalanceDialog() {
        val customer = customerCombo.selectionModel.selectedItem
        // The id "0" is the built-in "Cliente Balcao" entry, which has no cashback account.
        if (customer == null || customer.id == "0") {
            alert(Alert.AlertType.WARNING, "Selecione um cliente v\u00e1lido para consultar o saldo de cashback.")
            return
        }
        val dialog = Dialog<ButtonType>()
        dialog.title = "Saldo de Cashback"
        dialog.headerText = "Cliente: " + customer.label
        val balanceLabel = Label("Consultando saldo...").apply {
            style = "-fx-font-size: 14px; -fx-font-weight: bold;"
        }
        val pendingLabel = Label("").apply { style = "-fx-font-size: 12px; -fx-text-fill: #666;" }
        val totalEarnedLabel = Label("").apply { style = "-fx-font-size: 12px; -fx-text-fill: #666;" }
        val totalRedeemedLabel = Label("").apply { style = "-fx-font-size: 12px; -fx-text-fill: #666;" }
        val lastUpdatedLabel = Label("").apply { style = "-fx-font-size: 10px; -fx-text-fill: #999;" }
        val msgLabel = Label().apply {
            isWrapText = true
            style = "-fx-text-fill: #a40000;"
        }
        val content = VBox(10.0).apply {
            padding = Insets(12.0)
            children.addAll(
                balanceLabel,
                pendingLabel,
                Separator(Orientation.HORIZONTAL),
                totalEarnedLabel,
                totalRedeemedLabel,
                lastUpdatedLabel,
                msgLabel,
            )
        }
        dialog.dialogPane.content = content
        dialog.dialogPane.buttonTypes.addAll(ButtonType.OK)
        // The config snapshot is read off the UI thread, and the labels are touched only inside
        // runLater. If no snapshot exists, the "Consultando saldo..." text is cleared and an error
        // is shown.
        Thread {
            val snap = PdvConfigSnapshot.fromJsonOrNull(
                PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
            )
            Platform.runLater {
                if (snap == null) {
                    balanceLabel.text = ""
                    msgLabel.text = "Configuracao do ERP ainda nao disponivel."
                }
            }
        }.start()
        dialog.showAndWait()
    }

    /** Aceita "R$ 1.234,56" ou "1234.56": o separador mais à direita é tratado como decimal. */
    private fun parseMoney(raw: String): BigDecimal {
        val s = raw.trim().replace("R$", "", ignoreCase = true).trim()
        if (s.isEmpty()) return BigDecimal.ZERO
        // Normalizes to a dot-decimal string. Whichever separator appears last is the decimal
        // point; the other one is removed as a thousands separator. For example, "R$ 1.234,56" has
        // its comma after the dot, so it becomes "1234.56". "1,234.56" has its dot last, so it
        // also becomes "1234.56".
        val lastComma = s.lastIndexOf(',')
        val lastDot = s.lastIndexOf('.')
        // With no separator at all, both indexes are -1, so the else branch runs and the string
        // passes through unchanged. The input "12,5" becomes "12.5", which is read as twelve and a
        // half.
        val normalized =
            if (lastComma > lastDot) s.replace(".", "").replace(",", ".") else s.replace(",", "")
        // Text that still fails to parse, such as "abc" or "1.2.3", yields zero instead of
        // throwing. Callers therefore cannot tell bad input apart from a real zero.
        return normalized.toBigDecimalOrNull() ?: BigDecimal.ZERO
    }

    /**
     * Always shows two decimals, rounding half up, with a comma as the separator and no thousands
     * grouping. For example, 1234.5 becomes "1234,50" and 0.005 becomes "0,01".
     */
    private fun formatMoney(v: BigDecimal): String =
        v.setScale(2, RoundingMode.HALF_UP).toPlainString().replace(".", ",")

    private fun bindConsumidorLabel() {
        fun sync() {
            val o = customerCombo.selectionModel.selectedItem
            // A null selection or a blank label falls back to "Cliente Balcao".
            consumidorNameLabel.text = o?.label?.trim()?.takeIf { it.isNotEmpty() } ?: "Cliente Balcao"
            updateCustomerCheckoutFootnote()
        }
        customerCombo.selectionModel.selectedItemProperty().addListener { _, _, _ -> sync() }
        sync()
    }

    private fun bindRepresentadaStatus() {
        fun sync() {
            val r = representadaSaleCombo.selectionModel.selectedItem
            statusRepresentadaLabel.text =
                if (r != null && r.id != "0") "Representada: " + r.displayLabel() else "Representada: \u2014"
        }
        representadaSaleCombo.selectionModel.selectedItemProperty().addListener { _, _, _ -> sync() }
        sync()
    }

    companion object
}
