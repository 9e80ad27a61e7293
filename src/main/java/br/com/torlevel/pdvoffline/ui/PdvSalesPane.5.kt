package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.storage.CatalogProductRow
import java.math.BigDecimal
import javafx.animation.PauseTransition
import javafx.collections.FXCollections
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.scene.control.TextInputDialog
import javafx.scene.control.Tooltip
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.util.Duration

class PdvSalesPane : BorderPane() {
    private val searchField = TextField()
    private val categoryFilterCombo = ComboBox<String>()
    private val operationModeCombo = ComboBox<String>()
    private val onlyPositiveStockCheck = CheckBox("Apenas produtos com estoque > 0")
    internal val cartLines = FXCollections.observableArrayList<CartLine>()
    private val cartTable = TableView<CartLine>()

    internal val customerCombo = ComboBox<NamedOption>(FXCollections.observableArrayList())
    private val customerSearchDebounce = PauseTransition(Duration.millis(380.0))
    private var customerComboProgrammaticUpdate = false
    private var customerRemoteSearchRequestId = 0

    private val discountField = TextField("0,00").apply {
        styleClass.add("pdv-field-discount")
        prefWidth = 108.0
        maxWidth = 120.0
    }
    private val pedidoDiscountField = TextField("0,00").apply {
        styleClass.add("pdv-field-discount")
        prefWidth = 108.0
        maxWidth = 120.0
    }
    private var currentSourceQuotationId: String? = null
    private var currentSellerId: String? = null
    private val openQuotationBtn = Button("Buscar").apply {
        styleClass.add("pdv-header-quotation-btn")
        tooltip = Tooltip("Buscar pedido/venda no ERP (orçamento ou carrinho remoto)")
    }

    internal fun updateCustomerCheckoutFootnote() {
        val sel = customerCombo.selectionModel.selectedItem
        val text = if (sel != null && sel.id != "0") {
            "Cliente desta venda: ${sel.label}"
        } else {
            "Cliente desta venda: balcao (NFC-e / consumidor seguem regra do ERP para nao identificado)."
        }
        customerCombo.tooltip = Tooltip(text).apply {
            isWrapText = true
            maxWidth = 400.0
        }
    }

    private fun customerUiSearchErp() {
        val t = customerCombo.editor.text?.trim().orEmpty()
        if (t.length < 3) {
            alert(Alert.AlertType.INFORMATION, "Digite ao menos 3 caracteres no campo Cliente (nome, CPF ou CNPJ) para buscar no servidor.")
            return
        }
        customerCombo.requestFocus()
        dispatchRemoteCustomerSearch(t)
    }

    private fun customerUiClearWalkIn() {
        resetCustomerSearchField()
        updateCustomerCheckoutFootnote()
    }

    private fun resetCustomerSearchField() {
        customerComboProgrammaticUpdate = true
        try {
            // Bumping the request id makes replies to searches still in flight be ignored.
            customerRemoteSearchRequestId++
            customerSearchDebounce.stop()
            customerCombo.selectionModel.clearSelection()
            customerCombo.items.setAll(emptyList())
            customerCombo.editor.text = ""
            customerCombo.hide()
        } finally {
            customerComboProgrammaticUpdate = false
        }
    }

    private val representadaSaleCombo = ComboBox<RepresentadaConfigOption>()
    private val representadaStatusLabel = Label()

    private fun bindRepresentadaStatus() {
        fun sync() {
            val sel = representadaSaleCombo.selectionModel.selectedItem
            if (sel == null || sel.id.isBlank()) {
                representadaStatusLabel.text = "Nenhuma representada selecionada"
                representadaStatusLabel.styleClass.setAll("pdv-status-pill", "pdv-pill-off")
            } else if (sel.blocked) {
                val r = sel.blockedReason?.trim().orEmpty().ifEmpty { "bloqueada" }
                representadaStatusLabel.text = "Representada: ${sel.label} — $r"
                representadaStatusLabel.styleClass.setAll("pdv-status-pill", "pdv-pill-risk")
            } else {
                representadaStatusLabel.text = "Representada: ${sel.label}"
                representadaStatusLabel.styleClass.setAll("pdv-status-pill", "pdv-pill-on")
            }
        }
        sync()
        representadaSaleCombo.selectionModel.selectedItemProperty().addListener { _, _, _ -> sync() }
    }

    private fun wireSceneAccelerators() {
        sceneProperty().addListener { _, _, scene ->
            if (scene == null) return@addListener
            scene.acceleratorsMap[KeyCodeCombination(KeyCode.F1)] = Runnable { focusInformarConsumidor() }
            scene.acceleratorsMap[KeyCodeCombination(KeyCode.F2)] = Runnable { focusBuscarProduto() }
            scene.acceleratorsMap[KeyCodeCombination(KeyCode.F3)] = Runnable { consultarPreco() }
            scene.acceleratorsMap[KeyCodeCombination(KeyCode.F4)] = Runnable { cancelarItemCarrinho() }
            scene.acceleratorsMap[KeyCodeCombination(KeyCode.F5)] = Runnable { focusDescontoVenda() }
            scene.acceleratorsMap[KeyCodeCombination(KeyCode.F6)] = Runnable { cancelarVendaComConfirmacao() }
            scene.acceleratorsMap[KeyCodeCombination(KeyCode.F7)] = Runnable { finalizeOperation() }
            scene.acceleratorsMap[KeyCodeCombination(KeyCode.F8)] = Runnable { abrirHistoricoVendas() }
            scene.acceleratorsMap[KeyCodeCombination(KeyCode.F9)] = Runnable { avisoCaixaErp("Suprimento") }
            scene.acceleratorsMap[KeyCodeCombination(KeyCode.F10)] = Runnable { avisoCaixaErp("Sangria") }
            scene.acceleratorsMap[KeyCodeCombination(KeyCode.F11)] = Runnable { avisoCaixaErp("Abrir caixa") }
            scene.acceleratorsMap[KeyCodeCombination(KeyCode.F12)] = Runnable { avisoCaixaErp("Fechar caixa") }
        }
    }

    private fun buildHeaderFkeyBar(): Node {
        val quotationItem = VBox(2.0).apply {
            alignment = Pos.TOP_CENTER
            styleClass.addAll("pdv-header-fkey-item", "pdv-header-quotation-item")
            padding = Insets(0.0, 8.0, 0.0, 4.0)
            isFillWidth = false
            children.addAll(
                openQuotationBtn,
                Label("Buscar no ERP").apply { styleClass.add("pdv-header-quotation-caption") },
            )
        }
        val quotationSep = Region().apply {
            prefWidth = 1.0
            minWidth = 1.0
            maxHeight = 32.0
            prefHeight = 32.0
            style = "-fx-background-color: rgba(255,255,255,0.25);"
        }
        val row = HBox(6.0).apply {
            alignment = Pos.CENTER_LEFT
            padding = Insets(2.0, 6.0, 2.0, 6.0)
            styleClass.add("pdv-header-fkey-row")
        }
        val specs = listOf(
            Triple("F1", "Consumidor", { focusInformarConsumidor() }),
            Triple("F2", "Buscar", { focusBuscarProduto() }),
            Triple("F3", "Preco", { consultarPreco() }),
            Triple("F4", "Canc. item", { cancelarItemCarrinho() }),
            Triple("F5", "Desconto", { focusDescontoVenda() }),
            Triple("F6", "Limpar carrinho", { cancelarVendaComConfirmacao() }),
            Triple("F7", "Finalizar", { finalizeOperation() }),
            Triple("F8", "Historico", { abrirHistoricoVendas() }),
            Triple("F9", "Suprimento", { avisoCaixaErp("Suprimento") }),
            Triple("F10", "Sangria", { avisoCaixaErp("Sangria") }),
            Triple("F11", "Abrir caixa", { avisoCaixaErp("Abrir caixa") }),
            Triple("F12", "Fechar caixa", { avisoCaixaErp("Fechar caixa") }),
        )
        for ((key, legend, action) in specs) {
            val btn = Button(key).apply {
                styleClass.add("pdv-header-fkey-btn")
                minWidth = 38.0
                prefWidth = 42.0
                maxHeight = 24.0
                prefHeight = 24.0
                if (key == "F6") {
                    tooltip = Tooltip("Limpa apenas o carrinho em aberto. Vendas finalizadas com NFC-e: F8 Histórico → Cancelar venda selecionada.")
                }
                setOnAction { action() }
            }
            row.children.add(
                VBox(1.0).apply {
                    alignment = Pos.TOP_CENTER
                    styleClass.add("pdv-header-fkey-item")
                    children.addAll(
                        btn,
                        Label(legend).apply { styleClass.add("pdv-header-fkey-label") },
                    )
                },
            )
        }
        val fkeyScroll = ScrollPane(row).apply {
            isFitToHeight = true
            maxHeight = 46.0
            prefHeight = 46.0
            minHeight = 46.0
            vbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            hbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
            styleClass.add("pdv-header-fkey-scroll")
            style = "-fx-background-color: transparent;"
            HBox.setHgrow(this, Priority.ALWAYS)
        }
        return HBox(6.0).apply {
            alignment = Pos.CENTER_LEFT
            padding = Insets(2.0, 6.0, 2.0, 6.0)
            children.addAll(quotationItem, quotationSep, fkeyScroll)
        }
    }

    private fun focusInformarConsumidor() {
        customerCombo.requestFocus()
    }

    private fun focusBuscarProduto() {
        searchField.requestFocus()
    }

    private fun consultarPrecoLine(r: CatalogProductRow): String {
        val sku = r.sku?.trim()?.takeIf { it.isNotEmpty() }?.let { " · SKU $it" } ?: ""
        val retail = money(r.retailCents / 100.0)
        val whole = money(r.wholesaleCents / 100.0)
        val stock = numNoDec(r.stockQty)
        return "${r.name}$sku · O.V.: $retail · Pedido Web: $whole · Estoque: $stock"
    }

    private fun consultarPreco() {
        val dialog = TextInputDialog().apply {
            title = "Consultar preco"
            headerText = "Precos do catalogo local"
            contentText = "Codigo, SKU ou nome:"
        }
        val q = dialog.showAndWait().orElse(null)?.trim().orEmpty()
        if (q.isEmpty()) return
        val cat = categoryFilterCombo.selectionModel.selectedItem
        val (repF, repNomeOficial, repNf) = effectiveRepresentadaFilter()
        val rows = PdvOfflineAppContext.localStore.searchCatalog(
            q,
            12,
            cat,
            repF,
            repNomeOficial,
            repNf,
            onlyPositiveStockCheck.isSelected,
        )
        if (rows.isEmpty()) {
            alert(Alert.AlertType.INFORMATION, "Nenhum produto encontrado para \"$q\".")
            return
        }
        val body = rows.joinToString("\n\n") { r -> consultarPrecoLine(r) }
        alert(Alert.AlertType.INFORMATION, body)
    }

    private fun cancelarItemCarrinho() {
        val sel = cartTable.selectionModel.selectedItem
        when {
            sel != null -> cartLines.remove(sel)
            cartLines.isNotEmpty() -> cartLines.removeAt(cartLines.lastIndex)
            else -> {
                alert(Alert.AlertType.INFORMATION, "Carrinho vazio.")
                return
            }
        }
        updateTotal()
    }

    private fun focusDescontoVenda() {
        discountField.requestFocus()
        discountField.selectAll()
    }

    private fun cancelarVendaComConfirmacao() {
        val emptyCart = cartLines.isEmpty()
        val noDisc = parseMoney(discountField.text) <= BigDecimal.ZERO &&
            parseMoney(pedidoDiscountField.text) <= BigDecimal.ZERO
        if (emptyCart && noDisc) {
            alert(Alert.AlertType.INFORMATION, "Nao ha venda em andamento.")
            return
        }
        val ok = Alert(Alert.AlertType.CONFIRMATION).apply {
            title = "PDV Offline"
            headerText = null
            contentText = "Cancelar a venda atual? Carrinho e formas de pagamento serao limpos."
        }.showAndWait()
        if (ok.isPresent && ok.get() == ButtonType.OK) {
            cartLines.clear()
            clearCheckoutDiscountFields()
            currentSourceQuotationId = null
            currentSellerId = null
            resetPaymentRowsAfterSale()
            updateTotal()
            searchField.requestFocus()
        }
    }

    private fun abrirHistoricoVendas() {
        PdvOfflineAppContext.selectMainTab?.invoke(1)
    }

    private fun avisoCaixaErp(acao: String) {
        when (acao.lowercase()) {
            "abrir caixa" -> abrirCaixaOffline()
            "suprimento" -> registrarMovimentoCaixaOffline(isSupply = true)
            "sangria" -> registrarMovimentoCaixaOffline(isSupply = false)
            "fechar caixa" -> fecharCaixaOffline()
            else -> alert(Alert.AlertType.INFORMATION, "$acao ainda não implementado.")
        }
    }

    private fun cashMetaDecimal(key: String): BigDecimal =
        parseMoney(PdvOfflineAppContext.localStore.getSyncMeta(key).orEmpty())

    private fun isCashOpen(): Boolean =
        PdvOfflineAppContext.localStore.getSyncMeta("cash.open") == "1"

    // Without a stored config snapshot the operator is allowed to use the cashier.
    private fun currentCanOperateCashier(): Boolean =
        PdvConfigSnapshot.fromJsonOrNull(PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"))?.canOperateCashier ?: true

    private fun alertEncaminheAoCaixa() {
        alert(Alert.AlertType.INFORMATION, "Encaminhe o cliente ao caixa para finalizar")
    }

    private fun applySellerOnlyProfile(snap: PdvConfigSnapshot) {
        if (snap.canOperateCashier) {
            operationModeCombo.isDisable = false
            return
        }
        operationModeCombo.selectionModel.select("Orçamento (sem fiscal)")
        operationModeCombo.isDisable = true
        updateFinalizeButtonLabel()
    }

    private fun setCashMeta(key: String, value: String) {
        PdvOfflineAppContext.localStore.setSyncMeta(key, value)
    }

}
