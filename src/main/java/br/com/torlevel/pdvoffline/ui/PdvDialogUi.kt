package br.com.torlevel.pdvoffline.ui

import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Dialog

/** Aparência comum dos botões dos diálogos do PDV. */
object PdvDialogUi {

    /**
     * Chamado em onShown: os nós dos botões só existem com o diálogo aberto. Os dois botões
     * levam o ícone de impressora; o primário fica como padrão e com o foco.
     */
    fun styleDialogButtons(dialog: Dialog<*>, primary: ButtonType, secondary: ButtonType) {
        fun stylePrintButton(bt: ButtonType) {
            val n = dialog.dialogPane.lookupButton(bt)
            // lookupButton may give null or another node type. In that case the button is left as
            // it is.
            if (n is Button) {
                n.graphic = PdvPrintUi.printerGlyph(16.0)
                n.contentDisplay = ContentDisplay.LEFT
            }
        }
        stylePrintButton(secondary)
        stylePrintButton(primary)
        val okBtn = dialog.dialogPane.lookupButton(primary)
        if (okBtn is Button) {
            // The primary button is the default, so Enter picks it (NFC-e after the sale).
            okBtn.isDefaultButton = true
            // Focus goes to the primary button after both buttons get their icon.
            okBtn.requestFocus()
        }
    }
}
