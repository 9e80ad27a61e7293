/*
 * Sealed result of reprocessing contingency invoices: a message with the autorizadas, rejeitadas
 * and falhas counts, or a failure reason.
 */
package br.com.torlevel.pdvoffline.sync

sealed class ContingenciaReprocessResult {
    data class Success(
        val message:    String,
        val autorizadas: Int,
        val rejeitadas:  Int,
        val falhas:      Int
    ) : ContingenciaReprocessResult()
    data class Failure(val reason: String) : ContingenciaReprocessResult()
}
