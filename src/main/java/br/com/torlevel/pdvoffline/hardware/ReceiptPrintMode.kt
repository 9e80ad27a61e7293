/*
 * Chooses between a commercial non-fiscal receipt and the NFC-e model 65 fiscal DANFE; toString
 * returns the display label.
 */
package br.com.torlevel.pdvoffline.hardware

enum class ReceiptPrintMode(private val display: String) {
    NAO_FISCAL("Não fiscal (comprovante comercial)"),
    FISCAL_NFCE_M65("Fiscal — DANFE NFC-e modelo 65");

    override fun toString(): String = display
}
