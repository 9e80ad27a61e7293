/*
 * Outcome of a local NFC-e transmission: Success or Failure with a reason.
 */
package br.com.torlevel.pdvoffline.sync

sealed class LocalNfceTransmitResult {
    /**
     * Success can still carry autorizada as false, and its other fields may be null.
     */
    data class Success(
        val autorizada: Boolean,
        val protocolo: String?,
        val chaveAcesso: String?,
        val message: String?
    ) : LocalNfceTransmitResult()

    data class Failure(val reason: String) : LocalNfceTransmitResult()
}
