package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.TraceabilityInfo
import br.com.torlevel.pdvoffline.storage.CatalogProductRow
import java.math.BigDecimal
import javafx.geometry.Insets
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.BorderPane
import javafx.scene.layout.GridPane

class PdvSalesPane : BorderPane() {

    private fun addProductToCart(row: CatalogProductRow) {
        // Preço unitário calculado para a quantidade inicial (1).
        val unit = priceForCart(row, BigDecimal.ONE)
        // The duplicate-scan guard runs before any stock or traceability check, so an ignored
        // repeat leaves the cart, total and draft untouched and only returns focus to the search
        // field.
        val pid = row.remoteId.toString()
        if (shouldIgnoreDuplicateScannerAdd(pid)) {
            searchField.requestFocus()
            return
        }
        val existing = cartLines.firstOrNull { it.productId == pid }
        val available = parseMoney(row.quantity)
        // Serviços e kits não têm estoque controlável — available negativo desabilita o check.
        val stockControlled = row.type.trim().lowercase().let {
            it != "service" && it != "services" && it != "kit"
        }
        // A stored available of -1 marks the line as not stock-controlled, so later quantity
        // checks can skip the limit without knowing the product type again.
        val cartAvailable = if (stockControlled) available else BigDecimal("-1")
        val requiresTraceability = row.requiresTraceability()

        var refreshTable = false
        if (existing != null) {
            val nextQty = existing.quantity.add(BigDecimal.ONE)
            // The check is skipped when available is negative, so a negative catalog quantity
            // never blocks a sale. Example: available 3 and existing quantity 3 gives nextQty 4 >
            // 3, which warns and leaves the line unchanged.
            if (stockControlled && available >= BigDecimal.ZERO && nextQty > available) {
                alert(
                    Alert.AlertType.WARNING,
                    "Estoque insuficiente para ${row.name}. Disponível: ${formatMoney(available)}.",
                )
                return
            }
            val idx = cartLines.indexOf(existing)
            if (idx >= 0) {
                // The unit price is recomputed for the new quantity instead of reusing the line's
                // old price, so quantity-dependent pricing follows the line as it grows.
                cartLines[idx] = existing.copy(unitPrice = priceForCart(row, nextQty), quantity = nextQty)
            }
            // The table is refreshed explicitly only here, because replacing an element in place
            // may not redraw the row by itself, while an add already does.
            refreshTable = true
        } else {
            if (stockControlled && available >= BigDecimal.ZERO && BigDecimal.ONE > available) {
                alert(Alert.AlertType.WARNING, "Sem estoque disponível para ${row.name}.")
                return
            }
            if (requiresTraceability) {
                // Cancelling or leaving the traceability dialog incomplete aborts the add
                // completely: no line, no beep, no total update.
                val traceability = collectTraceabilityInfo(row) ?: return
                cartLines.add(
                    CartLine(
                        productId = pid,
                        name = row.name,
                        unitPrice = unit,
                        quantity = BigDecimal.ONE,
                        available = cartAvailable,
                        traceability = traceability,
                        requiresTraceability = true,
                        traceabilityType = row.traceabilityType(),
                    ),
                )
            } else {
                cartLines.add(
                    CartLine(
                        productId = pid,
                        name = row.name,
                        unitPrice = unit,
                        quantity = BigDecimal.ONE,
                        available = cartAvailable,
                        requiresTraceability = false,
                        traceabilityType = null,
                    ),
                )
            }
        }
        updateTotal(refreshTable)
        playScannerConfirmBeep()
        searchField.requestFocus()
    }

    /**
     * Coleta informações de rastreabilidade via diálogo.
     * Retorna null se o usuário cancelar ou se dados obrigatórios não forem fornecidos.
     */
    private fun collectTraceabilityInfo(product: CatalogProductRow): TraceabilityInfo? {
        return collectTraceabilityInfoDialog(
            productName = product.name,
            traceabilityType = product.traceabilityType(),
            minSeriesCount = 1,
            initial = null,
        )
    }

    /**
     * Abre diálogo de rastreabilidade (lote/série/ambos). Usado ao adicionar e ao alterar a quantidade.
     *
     * @param minSeriesCount mínimo de séries não vazias quando o produto ou a linha exige série.
     */
    internal fun collectTraceabilityInfoDialog(
        productName: String,
        traceabilityType: String?,
        minSeriesCount: Int,
        initial: TraceabilityInfo?,
    ): TraceabilityInfo? {
        val dialog = Dialog<TraceabilityInfo>()
        dialog.title = "Rastreabilidade - $productName"
        dialog.headerText = "Produto requer rastreabilidade"

        val loteField = TextField().apply {
            promptText = "ID do lote (opcional)"
            prefWidth = 200.0
            text = initial?.loteId?.trim().orEmpty()
        }
        val seriesField = TextField().apply {
            promptText = "IDs das séries (separados por vírgula)"
            prefWidth = 200.0
            text = initial?.seriesIds?.map { it.trim() }?.filter { it.isNotEmpty() }?.joinToString(", ").orEmpty()
        }

        val grid = GridPane().apply {
            hgap = 10.0
            vgap = 10.0
            padding = Insets(20.0)
        }

        // Any type other than serial or lot, including null, shows both fields, and validation
        // below then accepts either one.
        when (traceabilityType) {
            "serial" -> {
                grid.add(Label("Séries:"), 0, 0); grid.add(seriesField, 1, 0)
                loteField.isVisible = false
            }
            "lot" -> {
                grid.add(Label("Lote:"), 0, 0); grid.add(loteField, 1, 0)
                seriesField.isVisible = false
            }
            "both" -> {
                grid.add(Label("Lote:"), 0, 0); grid.add(loteField, 1, 0)
                grid.add(Label("Séries:"), 0, 1); grid.add(seriesField, 1, 1)
            }
            else -> {
                grid.add(Label("Lote:"), 0, 0); grid.add(loteField, 1, 0)
                grid.add(Label("Séries:"), 0, 1); grid.add(seriesField, 1, 1)
            }
        }

        dialog.dialogPane.content = grid
        val okButton = ButtonType("Confirmar", ButtonBar.ButtonData.OK_DONE)
        dialog.dialogPane.buttonTypes.addAll(okButton, ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE))

        val okButtonNode = dialog.dialogPane.lookupButton(okButton)
        // OK starts disabled and is enabled only by the text listeners, so a pre-filled initial
        // value keeps it disabled until the user edits a field.
        okButtonNode.isDisable = true

        val updateOkButton = {
            val hasLot = loteField.text.trim().isNotEmpty()
            val seriesCount = seriesField.text.trim().split(",").map { it.trim() }.filter { it.isNotEmpty() }.size
            val hasSeries = seriesCount >= minSeriesCount
            val isValid = when (traceabilityType) {
                "serial" -> hasSeries
                "lot" -> hasLot
                "both" -> hasLot && hasSeries
                else -> hasLot || hasSeries
            }
            okButtonNode.isDisable = !isValid
        }

        loteField.textProperty().addListener { _, _, _ -> updateOkButton() }
        seriesField.textProperty().addListener { _, _, _ -> updateOkButton() }

        dialog.setResultConverter { buttonType ->
            if (buttonType == okButton) {
                TraceabilityInfo(
                    loteId = loteField.text.trim().takeIf { it.isNotEmpty() },
                    seriesIds = seriesField.text.trim().split(",").map { it.trim() }.filter { it.isNotEmpty() },
                )
            } else {
                null
            }
        }

        // Closing the window or pressing Cancel both yield null.
        return dialog.showAndWait().orElse(null)
    }

    /** Verifica/coleta rastreabilidade alinhada à nova quantidade; false = cancelado ou rastreabilidade incompleta, e a quantidade não deve ser persistida. */
    internal fun ensureTraceabilityForQuantity(line: CartLine, newQuantity: BigDecimal): Boolean {
        if (!line.requiresTraceability) return true
        // Fractional quantities are truncated, and anything below 1 is treated as 1. Example: 2.7
        // requires 2 series, 0.5 requires 1.
        val qtyInt = newQuantity.toInt().coerceAtLeast(1)
        val hasLot = !(line.traceability?.loteId.isNullOrBlank())
        val seriesCount = line.traceability?.seriesIds?.map { it.trim() }?.count { it.isNotEmpty() } ?: 0
        // Unlike the dialog, the type is lower-cased here, so "SERIAL" is checked as serial here
        // but falls into the either-field branch in the dialog.
        val alreadyValid = when (line.traceabilityType?.lowercase()) {
            "serial" -> seriesCount >= qtyInt
            "lot" -> hasLot
            "both" -> hasLot && seriesCount >= qtyInt
            else -> hasLot || seriesCount >= qtyInt
        }
        if (alreadyValid) return true
        val info = collectTraceabilityInfoDialog(
            productName = line.name,
            traceabilityType = line.traceabilityType,
            minSeriesCount = qtyInt,
            initial = line.traceability,
        ) ?: return false
        // The line is mutated even when the result is still incomplete, so partial entries are
        // kept for the next attempt while false is still returned.
        line.traceability = info
        return line.isTraceabilityComplete()
    }

    internal fun updateTotal(refreshTable: Boolean = false) {
        if (refreshTable) cartTable.refresh()
        updateFooterSummary()
        syncPaymentAmountsIfSingleRow()
        updatePaymentRemainLabel()
        refreshCashTrocoPanel()
        // The draft is persisted last, after every derived display value has been recomputed from
        // the current cart.
        persistActiveDraft()
    }

    private var currentSourceQuotationId: String? = null

    /** Zera os campos de desconto do checkout sem alterar as linhas do carrinho. */
    private fun clearCheckoutDiscountFields() {
        discountField.text = "0,00"
        pedidoDiscountField.text = "0,00"
    }

    private fun effectiveCartDiscount(subtotal: BigDecimal): BigDecimal {
        // The combined discount is capped at the non-negative subtotal. Example: subtotal 50,00
        // with discounts 30,00 and 40,00 gives 50,00, and a negative subtotal gives 0.
        val sub = subtotal.max(BigDecimal.ZERO)
        val discountValue = parseMoney(discountField.text).max(BigDecimal.ZERO)
        val orderDiscountValue = parseMoney(pedidoDiscountField.text).max(BigDecimal.ZERO)
        return discountValue.add(orderDiscountValue).min(sub)
    }

    private fun finalizeOperation() {
        // Saving a quotation needs neither cashier permission nor complete traceability, so it
        // returns before those checks.
        if (selectedOperationMode() == CheckoutOperationMode.QUOTATION) {
            saveQuotationFromCart()
            return
        }
        if (!currentCanOperateCashier()) {
            alertEncaminheAoCaixa()
            return
        }
        // A cart loaded from a quotation is switched to real sale before the traceability check,
        // so the mode change stays even if finalizing stops at the warning.
        if (currentSourceQuotationId != null) {
            operationModeCombo.selectionModel.select("Venda real")
            updateFinalizeButtonLabel()
        }
        val anyPending = cartLines.any { it.requiresTraceability && !it.isTraceabilityComplete() }
        if (anyPending) {
            alert(
                Alert.AlertType.WARNING,
                "Complete a rastreabilidade (lote/série) de todos os itens pendentes antes de finalizar. Use a coluna \"Rast.\" no carrinho.",
            )
            return
        }
        finalizeSale()
    }
}
