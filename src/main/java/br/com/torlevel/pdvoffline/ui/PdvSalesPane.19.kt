package br.com.torlevel.pdvoffline.ui

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.math.BigDecimal
import java.math.RoundingMode
import javafx.collections.ObservableList
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.control.TextInputDialog
import javafx.scene.image.ImageView
import javafx.scene.image.WritableImage
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

class PdvSalesPane : BorderPane() {

    private lateinit var cartLines: ObservableList<CartLine>
    private var pixManualConfirmedTotal: BigDecimal? = null
    private lateinit var cashTrocoPanel: GridPane
    private lateinit var cashReceivedField: TextField
    private lateinit var cashAmountField: TextField
    private lateinit var paymentRows: MutableList<PaymentRowUi>
    private lateinit var standalonePixQrRow: HBox
    private lateinit var cashTrocoValueLabel: Label
    private lateinit var pixManualConfirmLabel: Label
    private lateinit var paymentRemainLabel: Label

    private fun refreshCashTrocoPanel() {
        // The change panel is shown only for a sale with items whose primary payment is cash; it
        // is hidden and unmanaged otherwise so it takes no layout space.
        val show = paymentRows.isNotEmpty() && isPrimaryCashPayment() &&
            selectedOperationMode() == CheckoutOperationMode.SALE && cartLines.isNotEmpty()
        cashTrocoPanel.isVisible = show
        cashTrocoPanel.isManaged = show
        if (!show) {
            return
        }
        // Valor devido: só atualiza automaticamente enquanto o campo estiver vazio ou <= 0.
        val net = computeNet()

        // An amount the operator has typed (positive) is left alone; only a blank, zero or
        // negative field is refilled from the net total and pushed back to the payment row.
        if (cashAmountField.text.isNullOrBlank() || parseMoney(cashAmountField.text).compareTo(BigDecimal.ZERO) <= 0) {
            cashAmountField.text = formatMoney(net)
            syncCashPanelToPaymentRow()
        }
        val due = cashDueFromPanelOrRows()
        val received = parseMoney(cashReceivedField.text)
        val troco = PaymentCashTrocoLogic.computeChange(due, received)
        cashTrocoValueLabel.text = "R$ ${formatMoney(troco)}"
        cashTrocoValueLabel.styleClass.removeAll("pdv-cash-troco-value", "pdv-cash-troco-value--zero")
        if (troco > BigDecimal.ZERO) cashTrocoValueLabel.styleClass.add("pdv-cash-troco-value")
        else cashTrocoValueLabel.styleClass.addAll("pdv-cash-troco-value", "pdv-cash-troco-value--zero")
    }

    private fun resolveCashReceivedForFinalize(cashDue: BigDecimal): BigDecimal? {
        // Nothing due in cash means nothing to collect, so zero is returned without prompting.
        if (cashDue <= BigDecimal.ZERO) return BigDecimal.ZERO
        val fromPanel = parseMoney(cashReceivedField.text)
        if (fromPanel > BigDecimal.ZERO) return fromPanel
        if (cashTrocoPanel.isVisible) {
            val dlg = TextInputDialog(formatMoney(cashDue))
            dlg.title = "Valor recebido"
            dlg.headerText = "Pagamento em dinheiro"
            dlg.contentText = "Informe quanto o cliente entregou (R$):"
            // Cancelling the dialog or leaving it empty yields null, which callers take as an
            // aborted finalize rather than a zero receipt.
            val raw = dlg.showAndWait().orElse(null)?.trim().orEmpty()
            if (raw.isEmpty()) return null
            return parseMoney(raw)
        }
        // With the change panel hidden there is no received-amount input, so exactly the due
        // amount is assumed, giving zero change.
        return cashDue
    }

    private fun refreshStandalonePixQrBar() {
        // The standalone QR bar appears only with exactly one payment row using a PIX-like method;
        // a missing selection is checked as an empty key.
        val show = paymentRows.size == 1 && isPixLikeMethodKey(
            paymentRows.first().methodCombo.selectionModel.selectedItem?.key?.lowercase() ?: ""
        )
        standalonePixQrRow.isVisible = show
        standalonePixQrRow.isManaged = show
    }

    /** Uma forma de pagamento: mantém o valor alinhado ao total (PIX entre outros). */
    private fun syncPaymentAmountsIfSingleRow() {
        // With several rows the operator splits amounts by hand, so only a single row is forced to
        // the net total.
        if (paymentRows.size != 1) return
        val net = computeNet()
        val t = formatMoney(net)
        paymentRows[0].amountField.text = t
        if (isPrimaryCashPayment()) cashAmountField.text = t
    }

    /**
     * Sums only rows whose method key is "cash" or "dinheiro" (case-insensitive); rows without a
     * selected method are skipped.
     */
    private fun cashPaidFromPaymentRows(): BigDecimal =
        paymentRows.fold(BigDecimal.ZERO) { acc, r ->
            val choice = r.methodCombo.selectionModel.selectedItem ?: return@fold acc
            val m = choice.key.lowercase()
            if (m == "cash" || m == "dinheiro") acc.add(parseMoney(r.amountField.text)) else acc
        }

    private fun updatePaymentRemainLabel() {
        if (paymentRows.isEmpty()) {
            paymentRemainLabel.text = ""
            paymentRemainLabel.style = "-fx-font-size: 11px; -fx-text-fill: #64748b; -fx-padding: 0;"
            refreshStandalonePixQrBar()
            return
        }
        val net = computeNet()
        val sum = paymentRows.fold(BigDecimal.ZERO) { acc, r -> acc.add(parseMoney(r.amountField.text)) }
        // Positive means overpaid, negative means short. With net 50.00 and rows 30.00 + 25.00,
        // signed is 5.00.
        val signed = sum.subtract(net)
        // One-cent tolerance absorbs rounding between row amounts and the net, so a 0.01 gap still
        // reads as OK.
        val tol = BigDecimal("0.01")
        val netFmt = formatMoney(net)
        val sumFmt = formatMoney(sum)
        // Change typed in the cash panel takes priority over the plain overpayment when labelling
        // the excess.
        val cashPanelTroco = if (cashTrocoPanel.isVisible) {
            val due = cashDueFromPanelOrRows()
            val recv = parseMoney(cashReceivedField.text)
            if (recv > BigDecimal.ZERO) PaymentCashTrocoLogic.computeChange(due, recv) else BigDecimal.ZERO
        } else {
            BigDecimal.ZERO
        }
        paymentRemainLabel.text = when {
            signed.abs() <= tol -> {
                val trocoHint =
                    if (cashPanelTroco > BigDecimal.ZERO) " Troco: R$ ${formatMoney(cashPanelTroco)}." else ""
                "OK: total R$ $netFmt | pago R$ $sumFmt | diferenca R$ 0,00.$trocoHint"
            }
            signed < tol.negate() -> "A MENOR: falta R$ ${formatMoney(signed.negate())} (total R$ $netFmt | pago R$ $sumFmt)."
            else -> {
                val changeAmt = if (cashPanelTroco > BigDecimal.ZERO) cashPanelTroco else signed
                val cash = cashPaidFromPaymentRows()
                // The excess counts as covered only when cash rows add up to at least the change
                // (less the tolerance); overpaying with non-cash methods alone is flagged as
                // uncovered.
                if (cash > BigDecimal.ZERO && cash >= changeAmt.subtract(tol))
                    "A MAIOR: excedente R$ ${formatMoney(changeAmt)} (troco por dinheiro). Total R$ $netFmt | pago R$ $sumFmt."
                else
                    "A MAIOR: excedente R$ ${formatMoney(changeAmt)} sem cobertura em dinheiro. Total R$ $netFmt | pago R$ $sumFmt."
            }
        }
        paymentRemainLabel.style = when {
            signed.abs() <= tol -> "-fx-font-size: 11px; -fx-text-fill: #15803d; -fx-padding: 0 0 1 0;"
            signed < tol.negate() -> "-fx-font-size: 11px; -fx-text-fill: #b45309; -fx-padding: 0 0 1 0;"
            else -> "-fx-font-size: 11px; -fx-text-fill: #b45309; -fx-padding: 0 0 1 0;"
        }
        // These refreshes run last because they read the row amounts and totals just evaluated;
        // the cash panel refresh may rewrite its due field.
        refreshPixCheckoutHint()
        refreshPixManualConfirmLabel()
        refreshStandalonePixQrBar()
        refreshCashTrocoPanel()
    }

    /**
     * Only the exact key "pix" counts here, unlike the broader PIX-like check used for the QR bar.
     */
    private fun pixManualTotalFromRows(): BigDecimal =
        paymentRows.fold(BigDecimal.ZERO) { acc, r ->
            val methodKey = r.methodCombo.selectionModel.selectedItem?.key?.lowercase() ?: ""
            if (methodKey != "pix") return@fold acc
            acc.add(parseMoney(r.amountField.text))
        }

    private fun refreshPixManualConfirmLabel() {
        // Both sides are scaled to two decimals so the comparison with the stored confirmation is
        // not skewed by extra digits.
        val pixTotal = pixManualTotalFromRows().setScale(2, RoundingMode.HALF_UP)
        if (pixTotal <= BigDecimal.ZERO) {
            pixManualConfirmLabel.isVisible = false
            pixManualConfirmLabel.text = ""
            // Dropping the PIX amount to zero also clears any earlier confirmation, so a new PIX
            // amount has to be confirmed again.
            pixManualConfirmedTotal = null
            return
        }
        val confirmed = pixManualConfirmedTotal?.setScale(2, RoundingMode.HALF_UP)
        // A confirmation stays valid only while the PIX total stays within one cent of the
        // confirmed value; any larger change puts it back to pending.
        val isConfirmed = confirmed != null && confirmed.subtract(pixTotal).abs() <= BigDecimal("0.01")
        pixManualConfirmLabel.isVisible = true
        if (isConfirmed) {
            pixManualConfirmLabel.style = "-fx-font-size: 11px; -fx-text-fill: #15803d;"
            pixManualConfirmLabel.text = "PIX manual confirmado pelo operador para R$ ${formatMoney(pixTotal)}."
        } else {
            pixManualConfirmLabel.style = "-fx-font-size: 11px; -fx-text-fill: #b45309;"
            pixManualConfirmLabel.text = "PIX manual pendente de confirmacao no banco/extrato para R$ ${formatMoney(pixTotal)}."
        }
    }

    private fun showPixManualQrDialog(pixKey: String) {
        // The image is generated at 280 px and shown at 260 px; smoothing is off so module edges
        // stay sharp when scaled.
        val qrImage = generateQrCodeImage(pixKey, 280)
        val qrNode: javafx.scene.Node = if (qrImage != null) {
            ImageView(qrImage).apply {
                fitWidth = 260.0
                fitHeight = 260.0
                isPreserveRatio = true
                isSmooth = false
            }
        } else {
            Label("Nao foi possivel gerar o QR localmente.")
        }
        val keyLabel = Label("Chave PIX: $pixKey").apply {
            isWrapText = true
            style = "-fx-font-size: 12px; -fx-text-fill: #334155;"
        }
        val warning = Label(
            "PIX manual: o operador deve confirmar no banco/extrato se o valor entrou antes de concluir a venda."
        ).apply {
            isWrapText = true
            style = "-fx-font-size: 11px; -fx-text-fill: #b45309;"
        }
        val copyBtn = Button("Copiar chave").apply {
            setOnAction {
                val content = ClipboardContent()
                content.putString(pixKey)
                Clipboard.getSystemClipboard().setContent(content)
            }
        }
        val dialog = Dialog<Any>().apply {
            title = "PIX manual (somente chave)"
            headerText = "Cliente pode ler o QR no celular sem digitar a chave."
            dialogPane.buttonTypes.add(ButtonType.OK)
            dialogPane.content = VBox(10.0, qrNode, keyLabel, warning, copyBtn).apply {
                padding = Insets(10.0)
                alignment = Pos.CENTER
            }
        }
        dialog.showAndWait()
    }

    private fun generateQrCodeImage(content: String, size: Int): javafx.scene.image.Image? {
        // A blank key returns null with no encoding attempted, so the dialog shows the fallback
        // message instead.
        if (content.isBlank()) return null
        return try {
            // The ZXing writer yields a bit matrix of the requested size; any encoding failure is
            // turned into null below.
            val matrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
            val img = WritableImage(size, size)
            val pw = img.pixelWriter
            for (y in 0 until size) {
                for (x in 0 until size) {
                    // Set bits become black modules and clear bits white, one pixel per matrix
                    // cell.
                    pw.setColor(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            img
        } catch (e: Exception) {
            null
        }
    }

    private fun confirmPixManualCreditBeforeFinalize(totalPix: BigDecimal): Boolean {
        // A negative total is shown as 0,00 and never as a negative amount.
        val formatted = formatMoney(totalPix.max(BigDecimal.ZERO))
        val alert = Alert(Alert.AlertType.CONFIRMATION).apply {
            title = "Confirmacao PIX manual"
            headerText = "Confirme o credito manualmente antes de concluir."
            contentText = "Foi identificado PIX manual no valor de R$ $formatted.\n" +
                "Voce ja confirmou no banco/extrato que o valor caiu na conta?\n" +
                "Apenas confirme se o credito estiver efetivamente recebido.\n" +
                "Ao confirmar, o status das linhas PIX sera marcado como CONFIRMADO."
            buttonTypes.setAll(ButtonType.YES, ButtonType.NO)
        }
        // Closing the alert without choosing counts as NO, so finalizing goes ahead only on an
        // explicit YES.
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES
    }
}
