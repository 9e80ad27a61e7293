/*
 * Result of opening a Pix charge: success holds the copy-paste code, QR payload, Base64 PNG and
 * nullable identifiers, and failure holds a reason.
 */
package br.com.torlevel.pdvoffline.sync

sealed class PdvPixOpenResult {
    data class Success(
        val kind: String,
        val txid: String?,
        val asaasPaymentId: String?,
        val copiaCola: String,
        val qrPayload: String,
        val qrCodeBase64Png: String,
        val manualMode: Boolean,
    ) : PdvPixOpenResult()

    data class Failure(val reason: String) : PdvPixOpenResult()
}
