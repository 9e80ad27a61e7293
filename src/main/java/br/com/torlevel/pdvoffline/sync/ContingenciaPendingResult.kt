/*
 * Sealed result of fetching pending contingency invoices: either a list of rows, which may be
 * empty, or a failure reason.
 */
package br.com.torlevel.pdvoffline.sync

// ── Resultados de contingência ────────────────────────────────────────────────

sealed class ContingenciaPendingResult {
    data class Success(val rows: List<ContingenciaRow>) : ContingenciaPendingResult()
    data class Failure(val reason: String) : ContingenciaPendingResult()
}
