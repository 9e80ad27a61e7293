/*
 * Result of loading open quotations: either the rows or a failure reason.
 */
package br.com.torlevel.pdvoffline.sync

sealed class OpenQuotationsResult {
    data class Success(val rows: List<OpenQuotationRow>) : OpenQuotationsResult()

    data class Failure(val reason: String) : OpenQuotationsResult()
}
