/*
 * Quotation lookup outcome: the full quotation row, or a failure reason.
 */
package br.com.torlevel.pdvoffline.sync

sealed class QuotationDetailResult {
    data class Success(val quotation: QuotationDetailRow) : QuotationDetailResult()
    data class Failure(val reason: String) : QuotationDetailResult()
}
