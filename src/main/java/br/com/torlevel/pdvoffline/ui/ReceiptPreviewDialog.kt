/*
 * Shows a modal dialog that previews receipt text in a read-only monospace area shaped like a
 * paper strip. The width of the strip follows the printer's current paper profile. The strip sits
 * as a white, shadowed "paper" on a grey backdrop inside a scroll pane, with a hint line above it.
 * showPreCupomNfce only fixes the title and button label before delegating to showReceipt.
 * showReceipt blocks its caller until the dialog closes and returns nothing.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.hardware.ReceiptPrinter

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextArea
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.Font
import javafx.util.Callback

/**
 * Pré-cupom NFC-e: preview em monospace, com largura conforme o perfil de papel
 * da impressora, sobre fundo cinza.
 */
object ReceiptPreviewDialog {

    fun showPreCupomNfce(
        header: String,
        receiptText: String,
        footerHint: String = "Este documento não foi impresso. Após autorização na SEFAZ, o cupom definitivo será enviado à impressora."
    ) {
        showReceipt(
            title = "Pré-cupom NFC-e — visualização",
            header = header,
            receiptText = receiptText,
            footerHint = footerHint,
            confirmLabel = "Continuar emissão"
        )
    }

    fun showReceipt(
        title: String,
        header: String,
        receiptText: String,
        footerHint: String,
        confirmLabel: String = "OK"
    ) {
        val ok = ButtonType(confirmLabel, ButtonBar.ButtonData.OK_DONE)
        val dialog = Dialog<Unit>().apply {
            this.title = title
            headerText = header
            graphic = PdvPrintUi.printerGlyph(heightPx = 28.0)
            // Width is columns times an approximate character width, clamped to the range 260 to
            // 380 px. For example, 48 columns gives 393.6 px and is clamped to 380, 32 columns
            // gives 262.4 px, and 30 columns gives 246 px, which is raised to 260.
            val columns = ReceiptPrinter.currentPaperProfile().commercialColumns
            val approxCharPx = 8.2
            val paperWidthPx = (columns * approxCharPx).coerceIn(260.0, 380.0)

            val area = TextArea(receiptText).apply {
                isEditable = false
                // Wrapping is off so each receipt line keeps its column layout; overlong lines
                // scroll horizontally instead.
                isWrapText = false
                font = Font.font("Consolas", 12.0)
                prefRowCount = 28
                prefWidth = paperWidthPx
                // Min, pref and max are set to the same width so the layout can neither stretch
                // nor squeeze the paper.
                minWidth = paperWidthPx
                maxWidth = paperWidthPx
                style = "-fx-control-inner-background: #ffffff; -fx-text-fill: #111827; -fx-highlight-fill: #e5e7eb;"
            }
            val paper = VBox(area).apply {
                alignment = Pos.TOP_CENTER
                style = "-fx-background-color: #ffffff; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.28), 18, 0.2, 0, 4);"
                // The max width is capped so the StackPane cannot widen the white paper beyond the
                // text area.
                maxWidth = paperWidthPx
                prefWidth = paperWidthPx
            }
            val stage = StackPane(paper).apply {
                alignment = Pos.TOP_CENTER
                padding = Insets(20.0)
                style = "-fx-background-color: #4b5563;"
                prefWidth = 560.0
                prefHeight = 560.0
            }
            val scroll = ScrollPane(stage).apply {
                // With fitToWidth, the grey backdrop follows the viewport width, which keeps the
                // paper centred.
                isFitToWidth = true
                prefHeight = 560.0
                style = "-fx-background: #4b5563; -fx-background-color: #4b5563;"
            }

            val hint = Label(footerHint).apply {
                isWrapText = true
                style = "-fx-font-size: 11px; -fx-text-fill: #64748b;"
            }
            dialogPane.content = VBox(8.0, hint, scroll).apply {
                // Any extra height goes to the scroll pane, not to the hint label.
                VBox.setVgrow(scroll, Priority.ALWAYS)
                padding = Insets(4.0, 0.0, 0.0, 0.0)
                prefWidth = 580.0
            }
            dialogPane.buttonTypes.setAll(ok)
            // The converter maps every button to Unit. This gives the dialog a non-null result,
            // which JavaFX requires before a Dialog<Unit> can close.
            resultConverter = Callback { }
        }
        // The result is discarded; the call only blocks until the user dismisses the dialog.
        dialog.showAndWait()
    }
}
