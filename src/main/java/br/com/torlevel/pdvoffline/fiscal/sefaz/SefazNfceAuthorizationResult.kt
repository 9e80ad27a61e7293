/*
 * Outcome of an NFC-e authorization: Success carries protocol, access key, status code and
 * message. Failure carries only a reason.
 */
package br.com.torlevel.pdvoffline.fiscal.sefaz

sealed class SefazNfceAuthorizationResult {
    data class Success(
        val autorizada: Boolean,
        val protocolo: String,
        val chaveAcesso: String,
        val cStat: String,
        val message: String
    ) : SefazNfceAuthorizationResult()

    data class Failure(val reason: String) : SefazNfceAuthorizationResult()
}
