package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.PaymentState
import br.com.torlevel.pdvoffline.sync.PdvChargeStatusResult
import br.com.torlevel.pdvoffline.sync.PdvPixOpenResult
import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Base64
import javafx.animation.Animation
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.collections.ObservableList
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.VBox
import javafx.util.Duration

class PdvSalesPane : BorderPane() {

    companion object

    private val searchField: TextField
    private val onlyPositiveStockCheck: CheckBox
    private val catalogFilteredCountLabel: Label
    private val cartLines: ObservableList<CartLine>
    private val representadaSaleCombo: ComboBox<RepresentadaConfigOption>
    private var availablePayments: List<PaymentChoice>
    private val paymentRowsContainer: VBox
    private val cashAmountField: TextField
    private val cashReceivedField: TextField
    private val cashTrocoPanel: GridPane
    private val paymentRows = mutableListOf<PaymentRowUi>()

    private fun requestGatewayPixIfNeeded(row: PaymentRowUi) {
        val snap =
            PdvConfigSnapshot.fromJsonOrNull(PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"))
        val methodKey = row.methodCombo.selectionModel.selectedItem?.key?.trim() ?: return
        if (!shouldOfferAutomaticGatewayPix(snap, methodKey)) {
            cancelGatewayPixForRow(row)
            row.gatewayPixSession = null
            return
        }
        val amt = parseMoney(row.amountField.text).setScale(2, RoundingMode.HALF_UP)
        if (amt <= BigDecimal.ZERO) return
        val prev = row.gatewayPixSession
        // A session already open for the same method and an amount within one cent is reused, so
        // re-triggering on an unchanged row never opens a second charge.
        if (prev != null && prev.methodCode == methodKey && prev.amount.subtract(amt).abs() <= BigDecimal("0.01")) {
            return
        }
        cancelGatewayPixForRow(row)
        row.gatewayPixSession = null
        val client = PdvOfflineAppContext.erpSyncClientOrNull() ?: return
        // The ERP call blocks, so it runs on a daemon thread and every UI change is marshalled
        // back through Platform.runLater.
        val thread = Thread {
            val res = client.openPdvPixIntent(methodKey, amt, "PDV offline PIX")
            Platform.runLater {
                when (res) {
                    is PdvPixOpenResult.Failure -> {
                        row.stateCombo.selectionModel.select(PaymentState.PENDENTE)
                        alert(Alert.AlertType.WARNING, "Nao foi possivel gerar PIX no ERP: ${res.reason}")
                    }
                    is PdvPixOpenResult.Success -> {
                        // In manual mode no session is stored and no dialog or polling starts; the
                        // row keeps its current state.
                        if (res.manualMode) return@runLater
                        val session = GatewayPixSession(
                            res.kind,
                            methodKey,
                            amt,
                            res.txid,
                            res.asaasPaymentId,
                            res.copiaCola,
                            res.qrPayload,
                        )
                        row.gatewayPixSession = session
                        row.stateCombo.selectionModel.select(PaymentState.PENDENTE)
                        showGatewayPixChargeDialog(row, res)
                        startGatewayPixPolling(row)
                    }
                }
            }
        }
        thread.name = "pdv-gateway-pix-open"
        thread.isDaemon = true
        thread.start()
    }

    private fun startGatewayPixPolling(row: PaymentRowUi) {
        // Stops any timeline already attached to the row so two pollers never run against the same
        // row.
        cancelGatewayPixForRow(row)
        val session = row.gatewayPixSession ?: return
        val client = PdvOfflineAppContext.erpSyncClientOrNull() ?: return
        val kind = gatewayPixPollingKind(session)
        val timeline = Timeline(
            KeyFrame(Duration.seconds(3.0), EventHandler {
                // The "mp" kind looks the charge up by txid; a session without txid yields a
                // Failure, which keeps polling without ever resolving.
                val status = if (kind == "mp") {
                    session.txid?.let { client.getMercadoPagoPixChargeStatus(it) }
                        ?: PdvChargeStatusResult.Failure("txid ausente")
                } else {
                    client.getPdvPixChargeStatus(session.asaasChargeId)
                }
                when (status) {
                    is PdvChargeStatusResult.Paid -> {
                        // Cancels before switching the state so the same payment is never
                        // confirmed twice by a later tick.
                        cancelGatewayPixForRow(row)
                        row.gatewayPixSession = null
                        row.stateCombo.selectionModel.select(PaymentState.PAGO)
                        alert(Alert.AlertType.INFORMATION, "Pagamento PIX confirmado.")
                    }
                    is PdvChargeStatusResult.Expired -> {
                        cancelGatewayPixForRow(row)
                        row.gatewayPixSession = null
                        // On expiry the row state is left as it was (PENDENTE from the open step)
                        // and only the session is dropped.
                        alert(Alert.AlertType.ERROR, "Cobranca PIX expirou.")
                    }
                    is PdvChargeStatusResult.Failure -> {}
                    is PdvChargeStatusResult.Pending -> {}
                }
            })
        )
        timeline.cycleCount = Animation.INDEFINITE
        row.gatewayPixPollTimeline = timeline
        timeline.play()
    }

    private fun showGatewayPixChargeDialog(row: PaymentRowUi, res: PdvPixOpenResult.Success) {
        val imgNode: Node = when {
            // A server-supplied PNG takes priority; a QR is generated locally from the payload
            // only when none was sent.
            res.qrCodeBase64Png.isNotBlank() -> {
                val img = decodeBase64PngToImage(res.qrCodeBase64Png)
                if (img != null) {
                    ImageView(img).apply {
                        fitWidth = 260.0
                        fitHeight = 260.0
                        isPreserveRatio = true
                        // Smoothing is off so the scaled QR modules keep sharp edges.
                        isSmooth = false
                    }
                } else {
                    Label("Use o codigo copia-e-cola abaixo.")
                }
            }
            else -> {
                val qr = generateQrCodeImage(res.qrPayload, 280)
                if (qr != null) {
                    ImageView(qr).apply {
                        fitWidth = 260.0
                        fitHeight = 260.0
                        isPreserveRatio = true
                        isSmooth = false
                    }
                } else {
                    Label("QR indisponivel; use copia-e-cola.")
                }
            }
        }
        val statusLabel = Label("Aguardando pagamento no app do banco...").apply {
            style = "-fx-font-size: 12px; -fx-text-fill: #64748b;"
        }
        val copyBtn = Button("Copiar codigo PIX").apply {
            setOnAction {
                val cb = Clipboard.getSystemClipboard()
                cb.setContent(ClipboardContent().apply { putString(res.copiaCola) })
            }
        }
        val dlg = Dialog<Any>().apply {
            title = "PIX — pagar com QR ou copia e cola"
            headerText = "Escaneie no app do banco ou copie o codigo."
            dialogPane.buttonTypes.addAll(ButtonType.CLOSE)
            dialogPane.content = VBox(10.0, imgNode, statusLabel, copyBtn).apply {
                padding = Insets(10.0)
                alignment = Pos.CENTER
            }
            // Closing the dialog abandons the charge: polling stops and the session is cleared, so
            // changing the row later opens a new charge.
            setOnCloseRequest {
                cancelGatewayPixForRow(row)
                row.gatewayPixSession = null
            }
        }
        // Non-modal show lets the operator keep using the pane while the polling runs.
        dlg.show()
    }

    private fun decodeBase64PngToImage(b64: String): Image? {
        val raw = b64.trim()
        if (raw.isEmpty()) return null
        // Malformed base64 or undecodable image bytes fall back to null, and the caller shows the
        // copy-and-paste hint.
        return try {
            val bytes = Base64.getDecoder().decode(raw)
            Image(ByteArrayInputStream(bytes))
        } catch (_: Exception) {
            null
        }
    }

    private fun updateCatalogFilteredCountLabel(category: String?, repF: String?, repNomeOficial: String?, repNf: String?) {
        val n = PdvOfflineAppContext.localStore.countCatalogMatching(
            searchField.text,
            category,
            repF,
            repNomeOficial,
            repNf,
            onlyPositiveStockCheck.isSelected,
        )
        val repOpt = representadaSaleCombo.selectionModel.selectedItem
        // Id "0" marks "no representada", so the representada name is shown only for a real
        // selection on both the filter and the combo.
        val okRep = repF != null && repF != "0" && repOpt != null && repOpt.id != "0"
        val repName = if (okRep) repOpt.displayLabel().trim() else ""
        catalogFilteredCountLabel.text = if (okRep && repName.isNotEmpty()) {
            "$n produtos · $repName"
        } else {
            "$n produtos no catalogo local"
        }
    }

    private fun computeNet(): BigDecimal {
        val sub = cartLines.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.lineTotal()) }
        val disc = effectiveCartDiscount(sub)
        // A discount above the subtotal is clamped so the net never goes negative; e.g. subtotal
        // 10.00 with discount 12.00 gives 0.00.
        return sub.subtract(disc).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
    }

    private fun ensurePaymentRowsInitialized() {
        if (paymentRows.isEmpty()) {
            addPaymentRowInternal()
        }
    }

    private fun addPaymentRowInternal() {
        val row = PaymentRowUi()
        row.methodCombo.items.setAll(availablePayments)
        paymentRows.add(row)
        paymentRowsContainer.children.add(row.row)
        row.methodCombo.selectionModel.selectFirst()
        row.syncInstallmentsVisibility()
        // Only the first row is prefilled with the full net; later rows start empty so the
        // operator types the split amount.
        row.amountField.text = if (paymentRows.size == 1) formatMoney(computeNet()) else ""
        updateRemoveButtonVisibility()
        updateSplitPaymentButtonState()
        updatePaymentRemainLabel()
        refreshCreditInstallmentCapsAllRows()
        syncChipsFromFirstPaymentRow()
        refreshCreditDetailsPanel()
        applyPaymentRowsStripVisibility()
    }

    private fun addPaymentRow() {
        // The cap of 3 matches updateSplitPaymentButtonState, which hides the split button at that
        // size.
        if (paymentRows.size >= 3) {
            alert(Alert.AlertType.INFORMATION, "No maximo 3 formas de pagamento (mesmo limite do PDV web).")
            return
        }
        addPaymentRowInternal()
    }

    private fun removePaymentRow(ui: PaymentRowUi) {
        // At least one payment row always remains.
        if (paymentRows.size <= 1) return
        // The row's PIX charge is cancelled before it is detached so no poller keeps updating a
        // row that is gone.
        cancelGatewayPixForRow(ui)
        ui.gatewayPixSession = null
        paymentRowsContainer.children.remove(ui.row)
        paymentRows.remove(ui)
        updateRemoveButtonVisibility()
        updateSplitPaymentButtonState()
        syncPaymentAmountsIfSingleRow()
        updatePaymentRemainLabel()
        syncChipsFromFirstPaymentRow()
        refreshCreditDetailsPanel()
        applyPaymentRowsStripVisibility()
    }

    private fun updateRemoveButtonVisibility() {
        val multi = paymentRows.size > 1
        paymentRows.forEach { r ->
            r.removeBtn.isVisible = multi
            r.removeBtn.isManaged = multi
        }
    }

    private fun updateSplitPaymentButtonState() {
        paymentRows.forEachIndexed { i, r ->
            val showSplit = i == paymentRows.lastIndex && paymentRows.size < 3
            r.splitPaymentBtn.isVisible = showSplit
            r.splitPaymentBtn.isManaged = showSplit
        }
    }

    private fun refreshPaymentCombosOnly() {
        paymentRows.forEach { r ->
            r.methodCombo.items.setAll(availablePayments)
            // setAll can leave the combo with no selection; the first method is reselected so
            // every row keeps a method.
            if (r.methodCombo.selectionModel.selectedIndex < 0) {
                r.methodCombo.selectionModel.selectFirst()
            }
            r.syncInstallmentsVisibility()
            r.syncSelectedMethodLabel()
            r.syncPixQrVisibility()
        }
        syncChipsFromFirstPaymentRow()
        refreshCreditDetailsPanel()
        applyPaymentRowsStripVisibility()
    }

    /**
     * Singular em dinheiro: sem faixa de linhas de pagamento.
     * Outro método avulso ou várias linhas: faixa visível.
     */
    private fun applyPaymentRowsStripVisibility() {
        val cashOnly = paymentRows.size == 1 && isPrimaryCashPayment()
        // A single cash row is edited through the cash panel, so the row strip is hidden only in
        // that case.
        val showStrip = paymentRows.size > 1 || (paymentRows.size == 1 && !cashOnly)
        paymentRowsContainer.isVisible = showStrip
        paymentRowsContainer.isManaged = showStrip
        refreshStandalonePixQrBar()
        refreshCashTrocoPanel()
    }

    private fun isPrimaryCashPayment(): Boolean {
        val key = paymentRows.firstOrNull()?.methodCombo?.selectionModel?.selectedItem?.key
        return PaymentCashTrocoLogic.isCashMethodKey(key)
    }

    private fun wireCashTrocoFields() {
        cashAmountField.textProperty().addListener { _, _, _ ->
            if (!cashTrocoPanel.isVisible) return@addListener
            syncCashPanelToPaymentRow()
            refreshCashTrocoPanel()
            updatePaymentRemainLabel()
        }
        cashReceivedField.textProperty().addListener { _, _, _ ->
            if (!cashTrocoPanel.isVisible) return@addListener
            refreshCashTrocoPanel()
            updatePaymentRemainLabel()
        }
    }

    private fun syncCashPanelToPaymentRow() {
        // Mirroring applies only to a single cash row; with splits each row owns its own amount.
        if (paymentRows.size != 1 || !isPrimaryCashPayment()) return
        paymentRows[0].amountField.text = cashAmountField.text
    }

    private fun syncPaymentRowToCashPanel() {
        if (paymentRows.size != 1 || !isPrimaryCashPayment()) return
        val amt = paymentRows[0].amountField.text?.trim().orEmpty()
        // A blank row amount does not clear what is already in the cash panel.
        if (amt.isNotEmpty()) {
            cashAmountField.text = amt
        }
    }

    private fun cashDueFromPanelOrRows(): BigDecimal =
        when {
            paymentRows.isEmpty() -> BigDecimal.ZERO
            cashTrocoPanel.isVisible -> {
                val v = parseMoney(cashAmountField.text)
                // An empty or zero cash amount in the panel falls back to the whole net due.
                if (v > BigDecimal.ZERO) v else computeNet()
            }
            else -> cashPaidFromPaymentRows()
        }

}
