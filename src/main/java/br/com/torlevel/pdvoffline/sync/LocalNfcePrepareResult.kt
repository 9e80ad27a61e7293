/*
 * Outcome of preparing a local NFC-e: either its identifiers, numbering, access key and unsigned
 * XML, or a failure reason.
 */
package br.com.torlevel.pdvoffline.sync

sealed class LocalNfcePrepareResult {
    data class Success(
        val nfceId: Int,
        val posId: Int,
        val nfceNumero: Int,
        val nfceSerie: String,
        val chaveAcesso: String,
        val unsignedXml: String
    ) : LocalNfcePrepareResult()

    data class Failure(val reason: String) : LocalNfcePrepareResult()
}
