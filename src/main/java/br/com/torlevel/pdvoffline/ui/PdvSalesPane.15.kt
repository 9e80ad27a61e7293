package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.fiscal.LocalNfceEmissionOutcome
import br.com.torlevel.pdvoffline.fiscal.LocalNfceEmissionService
import br.com.torlevel.pdvoffline.fiscal.NfceSaleImportWait
import br.com.torlevel.pdvoffline.fiscal.sefaz.NfceTransmissionChannel
import br.com.torlevel.pdvoffline.hardware.NonFiscalReceiptLayout
import br.com.torlevel.pdvoffline.hardware.ReceiptPrintMode
import br.com.torlevel.pdvoffline.hardware.ReceiptPrinter
import br.com.torlevel.pdvoffline.storage.NfceLocalSnapshot
import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1
import br.com.torlevel.pdvoffline.storage.encodeOfflinePayload
import br.com.torlevel.pdvoffline.storage.toOfflinePayloadV1
import br.com.torlevel.pdvoffline.sync.EmitNfceForPosResult
import br.com.torlevel.pdvoffline.sync.ErpSyncClient
import br.com.torlevel.pdvoffline.sync.SyncEngine
import java.math.BigDecimal
import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.ChoiceDialog
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.control.Tooltip
import javafx.scene.layout.BorderPane

class PdvSalesPane : BorderPane() {

    private fun offerPostSalePrintOrNotify(
        saved: Sale,
        snap: PdvConfigSnapshot?,
        seq: String,
        total: BigDecimal,
        isCash: Boolean,
        cashDrawerMode: String?,
    ) {
        // The drawer hint is added only for cash sales in "manual_only" or "auto_after_cash" mode.
        // With no config snapshot, no mode, or "none", it stays empty.
        val gaveta =
            when {
                snap == null || cashDrawerMode == null || cashDrawerMode == "none" -> ""
                isCash && cashDrawerMode == "manual_only" ->
                    "\n\nGaveta: abra manualmente se recebeu dinheiro."
                isCash && cashDrawerMode == "auto_after_cash" ->
                    "\n\nGaveta: verifique o pulso automatico ou abra manualmente."
                else -> ""
            }
        // Without a config snapshot, only a notice is shown, with no print or NFC-e choice.
        if (snap == null) {
            alert(
                Alert.AlertType.INFORMATION,
                "Venda OFFLINE #" + seq + " registrada — total R$ " + formatMoney(total) + ". Sincronize o PDV para enviar ao ERP." + gaveta,
            )
            return
        }
        val pular = ButtonType("Pular", ButtonBar.ButtonData.CANCEL_CLOSE)
        val naoFiscal = ButtonType("Comprovante (não fiscal)", ButtonBar.ButtonData.LEFT)
        val emitirNfce = ButtonType("Emitir NFC-e", ButtonBar.ButtonData.OK_DONE)
        val dialog = Dialog<ButtonType>()
        dialog.title = "PDV Offline — venda concluida"
        dialog.headerText = "Venda OFFLINE #" + seq + " — total R$ " + formatMoney(total)
        dialog.graphic = PdvPrintUi.printerGlyph(28.0)
        val canal =
            if (preferLocalNfceEmission()) {
                "certificado A1 neste PC"
            } else {
                "certificado do ERP (servidor)"
            }
        dialog.contentText =
            "O pre-cupom abre na tela (sem gastar papel). Apos a SEFAZ autorizar, o cupom definitivo e impresso uma vez ("
                + canal
                + ")." + gaveta
        dialog.dialogPane.buttonTypes.setAll(pular, naoFiscal, emitirNfce)
        // Each button type is returned as the result, so closing the dialog window gives the
        // cancel button's result and is handled the same as "Pular".
        dialog.setResultConverter { bt -> bt }
        dialog.setOnShown {
            PdvDialogUi.styleDialogButtons(
                dialog,
                primary = emitirNfce,
                secondary = naoFiscal,
            )
        }
        val resultado = dialog.showAndWait().orElse(null)
        // A null result or "Pular" ends the flow. "Emitir NFC-e" goes to the fiscal flow, and
        // "Comprovante (não fiscal)" falls through to the layout picker below.
        if (resultado == null || resultado == pular) return
        when (resultado) {
            emitirNfce -> {
                startPostSaleFiscalFlow(saved, snap, seq)
                return
            }
        }
        val layoutDialog =
            ChoiceDialog(
                NonFiscalReceiptLayout.DETALHADO,
                NonFiscalReceiptLayout.entries,
            )
        layoutDialog.title = "Layout do cupom não fiscal"
        layoutDialog.headerText = "Escolha o formato do comprovante"
        layoutDialog.contentText = "Layout:"
        // If the layout dialog is cancelled, the receipt is still printed, using DETALHADO.
        val layout =
            layoutDialog.showAndWait().orElse(NonFiscalReceiptLayout.DETALHADO)
        printNonFiscalReceiptAsync(saved, snap, layout)
    }

    /**
     * Local emission is chosen only when the certificate path, the CSC and the UF are all set. If
     * any one is missing, emission falls back to the ERP server's certificate.
     */
    private fun preferLocalNfceEmission(): Boolean {
        val cert = PdvOfflineAppContext.getFiscalCertificateService().loadSettings()
        return cert.isCertificatePathConfigured && cert.isCscConfigured && cert.uf.isNotBlank()
    }

    // Looks in the pending outbox first, then among the recent sale events.
    private fun findSaleOutboxEventId(offlineSaleSid: String): String? {
        // Events are matched by finding the sale id, in quotes, anywhere in the payload JSON. Only
        // the first 50 pending events and then the 30 most recent "sale.created" events are
        // checked, so an older sale returns null.
        PdvOfflineAppContext.getLocalStore().fetchPendingOutbox(50).firstOrNull { row ->
            row.eventType == "sale.created" && row.payloadJson.contains("\"" + offlineSaleSid + "\"")
        }?.eventId?.let {
            return it
        }
        return PdvOfflineAppContext.getLocalStore().listRecentOutboxEvents(30, eventType = "sale.created")
            .firstOrNull { row -> row.payloadJson.contains("\"" + offlineSaleSid + "\"") }
            ?.eventId
    }

    /**
     * Printing runs on its own daemon thread so a slow printer never blocks the UI. The result or
     * error message comes back through Platform.runLater.
     */
    private fun printNonFiscalReceiptAsync(
        saved: Sale,
        snap: PdvConfigSnapshot?,
        layout: NonFiscalReceiptLayout,
    ) {
        Thread {
            try {
                val res = ReceiptPrinter.printSaleReceipt(
                    saved.toOfflinePayloadV1(),
                    snap,
                    mode = ReceiptPrintMode.NAO_FISCAL,
                    layout = layout,
                )
                Platform.runLater { alert(Alert.AlertType.INFORMATION, res) }
            } catch (e: Exception) {
                Platform.runLater {
                    alert(Alert.AlertType.ERROR, "Erro ao imprimir: " + (e.message ?: e.javaClass.simpleName))
                }
            }
        }.apply {
            name = "pdv-print-non-fiscal"
            // As daemon threads, these workers do not keep the JVM alive, so a print or emission
            // still running is dropped when the app exits.
            isDaemon = true
        }.start()
    }

    private fun startPostSaleFiscalFlow(
        saved: Sale,
        snap: PdvConfigSnapshot?,
        seq: String,
    ) {
        // The fiscal flow is tied to the outbox event, not the sale id. Without an event id
        // neither emission path can run, so the flow stops before showing the preview.
        val outboxId = findSaleOutboxEventId(saved.id)
        if (outboxId.isNullOrBlank()) {
            alert(Alert.AlertType.ERROR, "Nao foi possivel localizar o evento da venda na fila offline.")
            return
        }
        val payload = saved.toOfflinePayloadV1()
        val preview = ReceiptPrinter.formatSaleReceiptPreview(
            payload,
            snap,
            mode = ReceiptPrintMode.FISCAL_NFCE_M65,
        )
        // The pre-cupom is only shown on screen, before any transmission. The paper print happens
        // after the emission succeeds.
        ReceiptPreviewDialog.showPreCupomNfce(
            title = "Venda OFFLINE #" + seq + " — conferencia antes da SEFAZ",
            previewText = preview,
        )
        // Everything from here runs off the JavaFX thread, so the emission can block on ERP or
        // SEFAZ calls without freezing the UI; every alert is sent back through Platform.runLater.
        Thread {
            try {
                // If no ERP client is available, error() throws, and the catch below shows the
                // message to the operator.
                val client = PdvOfflineAppContext.erpSyncClientOrNull()
                    ?: error("Sem conexao com o ERP. Faca login.")
                val engine = PdvOfflineAppContext.requireSyncEngine()
                // The channel is checked again here, on the worker thread, so the settings may
                // differ from when the dialog text was built.
                if (preferLocalNfceEmission()) {
                    runLocalNfceEmission(client, engine, saved, snap, seq, outboxId, payload)
                } else {
                    runServerNfceEmission(client, engine, saved, snap, seq, outboxId, payload)
                }
            } catch (e: Exception) {
                Platform.runLater {
                    alert(Alert.AlertType.ERROR, "Falha na emissao NFC-e: " + (e.message ?: e.javaClass.simpleName))
                }
            }
        }.apply {
            name = "pdv-post-sale-fiscal"
            isDaemon = true
        }.start()
    }

    private fun printDefinitiveNfceCupom(
        payload: OfflineSalePayloadV1,
        snap: PdvConfigSnapshot?,
        snapshot: NfceLocalSnapshot,
    ): String? {
        // Without an access key there is nothing fiscal to print, so the definitive cupom is
        // skipped and null tells the caller no print happened.
        if (!snapshot.hasChave()) return null
        return ReceiptPrinter.printSaleReceipt(
            payload,
            snap,
            nfce = snapshot,
            includeCpfInDanfce = false,
            mode = ReceiptPrintMode.FISCAL_NFCE_M65,
        )
    }

    private fun runLocalNfceEmission(
        client: ErpSyncClient,
        engine: SyncEngine,
        saved: Sale,
        snap: PdvConfigSnapshot?,
        seq: String,
        outboxId: String,
        payload: OfflineSalePayloadV1,
    ) {
        val outcome = LocalNfceEmissionService(
            PdvOfflineAppContext.getFiscalCertificateService(),
        ).emitLocalWithTerminalCertificate(
            client = client,
            engine = engine,
            terminalId = PdvOfflineAppContext.getTerminalId(),
            offlineSaleSid = saved.id,
            outboxEventId = outboxId,
            basePayload = payload,
        )
        when (outcome) {
            is LocalNfceEmissionOutcome.Success -> {
                // The outbox payload is replaced with the patched payload before printing, so the
                // fiscal data is saved to the event even if the print step throws.
                PdvOfflineAppContext.getLocalStore().updateOutboxPayload(
                    eventId = outboxId,
                    payloadJson = encodeOfflinePayload(outcome.payloadPatch),
                )
                // The patched payload is printed, not the original one, so the cupom carries the
                // data returned by the emission.
                val printed = printDefinitiveNfceCupom(outcome.payloadPatch, snap, outcome.snapshot)
                val via =
                    when (outcome.transmissionChannel) {
                        NfceTransmissionChannel.PC ->
                            "SEFAZ neste computador"
                        NfceTransmissionChannel.SERVER_FALLBACK ->
                            "servidor (fallback)"
                        NfceTransmissionChannel.CONTINGENCY_PENDING ->
                            "contingencia offline (pendente SEFAZ)"
                    }
                Platform.runLater {
                    // Only the digits of the key are shown, and the "Chave" line is left out when
                    // none remain.
                    val chaveEfetiva = outcome.snapshot.ch.filter { it.isDigit() }
                    alert(
                        Alert.AlertType.INFORMATION,
                        buildString {
                            append("NFC-e ")
                            // A pending outcome, such as a contingency emission, is reported as
                            // awaiting transmission instead of authorised.
                            append(if (outcome.pending) "pendente de transmissao" else "autorizada")
                            append(" para a venda OFFLINE #")
                            append(seq)
                            append(".")
                            append("\nVia: ")
                            append(via)
                            if (chaveEfetiva.isNotEmpty()) {
                                append("\nChave: ")
                                append(chaveEfetiva)
                            }
                            if (printed != null) {
                                append("\n\nCupom definitivo impresso.")
                            }
                            append("\n\n")
                            append(outcome.message)
                        },
                    )
                }
            }
            is LocalNfceEmissionOutcome.Failure -> Platform.runLater {
                alert(Alert.AlertType.WARNING, "NFC-e: " + outcome.reason)
            }
        }
    }

    private fun runServerNfceEmission(
        client: ErpSyncClient,
        engine: SyncEngine,
        saved: Sale,
        snap: PdvConfigSnapshot?,
        seq: String,
        outboxId: String,
        payload: OfflineSalePayloadV1,
    ) {
        val wait = NfceSaleImportWait.waitForImportedPosId(
            client = client,
            syncEngine = engine,
            localEventId = outboxId,
        )
        // A failed import is reported first, so an import error is never mistaken for an import
        // that has simply not arrived yet.
        if (wait.importFailed) {
            Platform.runLater {
                alert(Alert.AlertType.WARNING, wait.importError ?: "Importacao falhou no ERP.")
            }
            return
        }
        val posSaleId = wait.importedPosId
        if (posSaleId <= 0) {
            Platform.runLater {
                alert(
                    Alert.AlertType.WARNING,
                    "A venda ainda nao entrou no ERP. A sincronizacao continua em segundo plano; emita de novo pelo Historico quando importar.",
                )
            }
            return
        }
        // This is reached only once the ERP has given back a positive POS sale id. A zero or
        // negative id means the import is still pending and has already returned above.
        when (val emit = client.emitNfceForPos(posSaleId, localEventId = outboxId)) {
            is EmitNfceForPosResult.Success -> {
                val ch = emit.chaveAcesso?.filter { it.isDigit() }.orEmpty()
                val snapshot =
                    if (ch.length == 44) {
                        NfceLocalSnapshot(
                            outboxId,
                            posSaleId = posSaleId,
                            nfceId = emit.nfceId ?: 0,
                            ch = ch,
                            numero = emit.numero.orEmpty(),
                            serie = emit.serie.orEmpty(),
                            protocolo = emit.protocolo.orEmpty(),
                            qrcodeUrl = emit.qrcodeUrl.orEmpty(),
                            danfcePdfUrl = emit.danfcePdfUrl.orEmpty(),
                        ).also { PdvOfflineAppContext.getLocalStore().upsertNfceSnapshot(it) }
                    } else {
                        null
                    }
                val definitivePrint =
                    snapshot?.let { printDefinitiveNfceCupom(payload, snap, it) }
                Platform.runLater {
                    alert(
                        Alert.AlertType.INFORMATION,
                        buildString {
                            append("NFC-e ")
                            append(if (emit.pending) "pendente de transmissao" else "autorizada")
                            append(" para a venda OFFLINE #")
                            append(seq)
                            append(".")
                            append("\nVia: servidor (certificado do estabelecimento)")
                            if (ch.isNotEmpty()) {
                                append("\nChave: ")
                                append(ch)
                            }
                            if (definitivePrint != null) {
                                append("\n\nCupom definitivo impresso.")
                            }
                            append("\n\n")
                            append(emit.message)
                        },
                    )
                }
            }
            is EmitNfceForPosResult.Failure -> Platform.runLater {
                alert(Alert.AlertType.WARNING, "Falha ao emitir no servidor: " + emit.reason)
            }
        }
    }

    /**
     * The label stays on one line and is cut with an ellipsis, and a tooltip is added only when
     * non-blank text is given.
     */
    private fun checkoutSectionLabel(text: String, tooltipText: String? = null): Label =
        Label(text).apply {
            style = "-fx-font-size: 12px; -fx-text-fill: #334155;"
            if (!tooltipText.isNullOrBlank()) {
                tooltip = Tooltip(tooltipText)
            }
            isWrapText = false
            textOverrun = OverrunStyle.ELLIPSIS
            alignment = Pos.CENTER_LEFT
        }

}
