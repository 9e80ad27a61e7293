/*
 * Outcome of a local NFC-e transmission: authorized on this PC, authorized by the server after a
 * PC failure whose reason is kept, or failed with a message.
 */
package br.com.torlevel.pdvoffline.fiscal.sefaz

import br.com.torlevel.pdvoffline.sync.LocalNfceTransmitResult

sealed class NfceLocalTransmissionResult {
    data class FromPc(val auth: SefazNfceAuthorizationResult.Success) : NfceLocalTransmissionResult()
    data class FromServerFallback(
        val transmit: LocalNfceTransmitResult.Success,
        val pcFailureReason: String,
    ) : NfceLocalTransmissionResult()

    data class Failure(val reason: String) : NfceLocalTransmissionResult()
}
