package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.sync.ErpSyncClient
import br.com.torlevel.pdvoffline.sync.OpenQuotationsResult
import br.com.torlevel.pdvoffline.sync.QuotationDetailResult
import java.math.BigDecimal
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ChoiceDialog
import javafx.scene.control.ComboBox
import javafx.scene.control.TextField
import javafx.scene.control.TextInputDialog
import javafx.scene.control.Tooltip
import javafx.scene.image.Image
import javafx.scene.layout.BorderPane

class PdvSalesPane : BorderPane() {
    private var isCheckoutConfigLoading: Boolean = false

    // -------- UI controls --------
    private val operationModeCombo = ComboBox<String>()

    internal val cartLines: ObservableList<CartLine> = FXCollections.observableArrayList()

    internal val customerCombo = ComboBox<NamedOption>()
    private val warehouseCombo = ComboBox<NamedOption>()
    private val discountField = TextField("")
    private val pedidoDiscountField = TextField("")

    private var currentSourceQuotationId: String? = null
    private var currentSellerId: String? = null

    private val openQuotationBtn = Button()

    private lateinit var finalizeBtn: Button

    private fun resolveSellerIdForCheckout(snap: PdvConfigSnapshot?): String? {
        // Blank and "0" both mean no seller; the quotation's seller wins over the operator so a
        // loaded quotation keeps its original seller.
        val fromQuotation = currentSellerId?.takeIf { it.isNotBlank() && it != "0" }
        if (fromQuotation != null) return fromQuotation
        return snap?.operatorUserId?.takeIf { it.isNotBlank() && it != "0" }
    }

    private fun saveQuotationFromCart() {
        if (cartLines.isEmpty()) {
            alert(Alert.AlertType.WARNING, "Adicione ao menos um item ao carrinho para gerar orçamento.")
            return
        }
        val cust = customerCombo.selectionModel.selectedItem
        val wh = warehouseCombo.selectionModel.selectedItem
        // A blank or "0" warehouse id is treated as no warehouse; the quotation is not saved
        // without one.
        if (wh == null || wh.id.isBlank() || wh.id == "0") {
            alert(
                Alert.AlertType.WARNING,
                "Cadastre um depósito no ERP para sincronizar o orçamento. A lista de produtos não depende de depósito."
            )
            return
        }
        val items = cartLines.map {
            SaleItem(
                it.productId,
                it.name,
                it.quantity,
                it.unitPrice,
            )
        }
        val note = TextInputDialog("Orçamento criado no caixa offline").apply {
            title = "Salvar orçamento"
            headerText = "Orçamento sem documento fiscal"
            contentText = "Observação (opcional):"
        }.showAndWait().orElse("").trim().ifBlank { null }
        val snap = PdvConfigSnapshot.fromJsonOrNull(PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"))
        PdvOfflineAppContext.posService.createQuotation(
            Quotation(
                customerId = cust?.id?.takeIf { it != "0" },
                warehouseId = wh.id,
                sellerId = snap?.operatorUserId?.takeIf { it.isNotBlank() && it != "0" },
                items = items,
                notes = note,
            )
        )
        // Sync is requested before the cart is cleared; the quotation is already stored locally,
        // so a failed sync does not lose it.
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        cartLines.clear()
        clearCheckoutDiscountFields()
        // Clearing the source quotation and seller keeps the next sale from inheriting them.
        currentSourceQuotationId = null
        currentSellerId = null
        resetPaymentRowsAfterSale()
        updateTotal()
        alert(Alert.AlertType.INFORMATION, "Orçamento salvo no offline e enviado para sincronização.")
    }

    private fun fetchAndLoadOpenQuotation() {
        val client = PdvOfflineAppContext.erpSyncClientOrNull()
        if (client == null) {
            alert(Alert.AlertType.WARNING, "Sem conexão com ERP. Faça login/sincronização primeiro.")
            return
        }
        openQuotationBtn.isDisable = true
        val originalBtnText = openQuotationBtn.text
        openQuotationBtn.text = "Buscando..."
        // The ERP call runs off the JavaFX thread; every control update is posted back through
        // Platform.runLater.
        Thread {
            val result = client.fetchOpenQuotations(limit = 80)
            Platform.runLater {
                // The button is restored before branching so it is re-enabled on failure, empty
                // result and cancel alike.
                openQuotationBtn.isDisable = false
                openQuotationBtn.text = originalBtnText
                when (result) {
                    is OpenQuotationsResult.Failure -> {
                        alert(Alert.AlertType.ERROR, "Erro ao buscar orçamentos: ${result.reason}")
                    }
                    is OpenQuotationsResult.Success -> {
                        if (result.rows.isEmpty()) {
                            alert(Alert.AlertType.INFORMATION, "Nenhum orçamento aberto encontrado.")
                            return@runLater
                        }
                        val picker = ChoiceDialog(result.rows.first(), result.rows).apply {
                            title = "Orçamentos abertos"
                            headerText = "Selecione um orçamento para concluir no PDV offline"
                            contentText = "Orçamento:"
                        }
                        // Closing the picker without choosing ends here with nothing loaded.
                        val selected = picker.showAndWait().orElse(null) ?: return@runLater
                        loadQuotationDetailIntoCart(client, selected.id)
                    }
                }
            }
        }.start()
    }

    private fun loadQuotationDetailIntoCart(client: ErpSyncClient, quotationId: Int) {
        openQuotationBtn.isDisable = true
        val originalBtnText = openQuotationBtn.text
        openQuotationBtn.text = "Carregando..."
        Thread {
            val result = client.fetchQuotationDetail(quotationId)
            Platform.runLater {
                openQuotationBtn.isDisable = false
                openQuotationBtn.text = originalBtnText
                when (result) {
                    is QuotationDetailResult.Failure -> {
                        alert(Alert.AlertType.ERROR, "Não foi possível carregar orçamento: ${result.reason}")
                    }
                    is QuotationDetailResult.Success -> {
                        val q = result.quotation
                        if (q.items.isEmpty()) {
                            alert(Alert.AlertType.WARNING, "Orçamento sem itens.")
                            return@runLater
                        }
                        // The cart is replaced, not merged, and only after the empty-items check,
                        // so an empty quotation leaves the current cart untouched.
                        cartLines.clear()
                        q.items.forEach { it ->
                            cartLines.add(
                                CartLine(
                                    it.productId.toString(),
                                    it.description.ifBlank { "Produto ${it.productId}" },
                                    parseMoney(it.unitPrice),
                                    parseMoney(it.quantity).max(BigDecimal.ONE),
                                    BigDecimal("-1"),
                                )
                            )
                        }
                        currentSourceQuotationId = q.id.toString()
                        // A seller id of zero or below counts as absent, so checkout falls back to
                        // the operator from the config snapshot.
                        currentSellerId = q.sellerId?.takeIf { it > 0 }?.toString()
                        selectCustomerOptionById(q.customerId.toString())
                        // If the quotation's warehouse is not among the local options, the current
                        // warehouse selection stays as it was.
                        val whIdx = warehouseCombo.items.indexOfFirst { it.id == q.warehouseId.toString() }
                        if (whIdx >= 0) warehouseCombo.selectionModel.select(whIdx)
                        discountField.text = formatMoney(parseMoney(q.discount))
                        // Only the quotation's own discount is carried over; the order-level
                        // discount is reset so it is not applied twice.
                        pedidoDiscountField.text = "0,00"
                        // Operators who cannot run the cashier get the quotation mode, so the same
                        // cart is saved as a quotation instead of paid.
                        if (currentCanOperateCashier()) {
                            operationModeCombo.selectionModel.select("Venda real")
                            updateFinalizeButtonLabel()
                            updateTotal(refreshTable = true)
                            alert(
                                Alert.AlertType.INFORMATION,
                                "Orçamento #${q.number} carregado no carrinho. Finalize em PAGAR (F7) para concluir.",
                            )
                        } else {
                            operationModeCombo.selectionModel.select("Orçamento (sem fiscal)")
                            updateFinalizeButtonLabel()
                            updateTotal(refreshTable = true)
                            alert(
                                Alert.AlertType.INFORMATION,
                                "Orçamento #${q.number} carregado. Encaminhe o cliente ao caixa para finalizar",
                            )
                        }
                    }
                }
            }
        }.start()
    }

    private fun selectedOperationMode(): CheckoutOperationMode =
        if ((operationModeCombo.selectionModel.selectedItem ?: "").startsWith("Orçamento")) {
            CheckoutOperationMode.QUOTATION
        } else {
            CheckoutOperationMode.SALE
        }

    private fun updateFinalizeButtonLabel() {
        refreshFinalizeButtonState()
    }

    private fun refreshFinalizeButtonState() {
        // Called from handlers that may run before the button is built; until then there is
        // nothing to refresh.
        if (!::finalizeBtn.isInitialized) return
        val finalize = finalizeBtn
        val loadingCheckout = isCheckoutConfigLoading
        val sync = SyncUiState.snapshot()
        val tokenExpired = isTokenExpiredError(sync.lastError)
        val isQuotation = selectedOperationMode() == CheckoutOperationMode.QUOTATION
        // Traceability only blocks real sales; quotations ignore missing lot or serial data.
        val tracePending = !isQuotation && cartLines.any { it.requiresTraceability && !it.isTraceabilityComplete() }
        // Pending traceability changes label and colour but does not disable the button; only
        // config loading or an expired token does.
        finalize.isDisable = loadingCheckout || tokenExpired
        val baseBlue = "-fx-font-size: 15px; -fx-font-weight: bold; -fx-padding: 12 24 12 24; -fx-background-color: #2563eb; -fx-text-fill: #ffffff;"
        val warnOrange = "-fx-font-size: 15px; -fx-font-weight: bold; -fx-padding: 12 24 12 24; -fx-background-color: #d97706; -fx-text-fill: #ffffff;"
        val muted = "-fx-font-size: 15px; -fx-font-weight: bold; -fx-padding: 12 24 12 24; -fx-background-color: #94a3b8; -fx-text-fill: #ffffff;"
        finalize.text = when {
            isQuotation -> "SALVAR ORÇAMENTO (F7)"
            tracePending -> "PAGAR (F7) — rastreabilidade pendente"
            else -> "PAGAR (F7)"
        }
        finalize.style = when {
            loadingCheckout || tokenExpired -> muted
            tracePending -> warnOrange
            else -> baseBlue
        }
        // Traceability takes precedence over token and loading messages in the tooltip, though the
        // style shows muted first.
        finalize.tooltip = when {
            tracePending && !isQuotation ->
                Tooltip("Um ou mais itens exigem lote/série. Use a coluna \"Rast.\" no carrinho ou ajuste a quantidade.")
            tokenExpired ->
                Tooltip("Sessão ERP expirada. Faça login novamente para finalizar vendas.")
            loadingCheckout ->
                Tooltip("Aguardando dados do checkout...")
            else -> null
        }
    }

    private fun loadCatalogImage(remoteId: Int, resolvedUrl: String): Image? {
        val normalized = resolvedUrl.trim()
        // A blank URL yields no image without touching the cache.
        if (normalized.isEmpty()) return null
        return PdvCatalogImageCache.getOrLoad(remoteId, normalized)
    }
}
