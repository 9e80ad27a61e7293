/*
 * Holds one contingency NFC-e record and renders it as a one-line summary.
 */
package br.com.torlevel.pdvoffline.sync

data class ContingenciaRow(
    val id:               Int,
    val numero:           String,
    val serie:            String,
    val status:           String,
    val tipoContingencia: String?,
    val mensagemSefaz:    String,
    val dataEmissao:      String,
    val destNome:         String,
    val posNumber:        Int?,
    val valorTotal:       String?
) {
    /**
     * With id 7, numero 120, serie 1 and posNumber 3, this gives "#7 NFC-e 120/1 PDV #3 — " then
     * the status. The PDV part is dropped when posNumber is null.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("#$id NFC-e $numero/$serie")
        if (posNumber != null) sb.append(" PDV #$posNumber")
        sb.append(" — $status")
        // Skipped when tipoContingencia is null or blank.
        tipoContingencia?.takeIf { it.isNotBlank() }?.let { sb.append(" ($it)") }
        // The message is cut to 120 characters. valorTotal, dataEmissao and destNome are never
        // printed.
        if (mensagemSefaz.isNotBlank()) sb.append(" | ${mensagemSefaz.take(120)}")
        return sb.toString()
    }
}
