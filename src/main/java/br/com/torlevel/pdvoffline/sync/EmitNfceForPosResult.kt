/*
 * Carries the outcome of emitting an NFC-e: a success with optional fiscal details, or a failure
 * reason.
 */
package br.com.torlevel.pdvoffline.sync

sealed class EmitNfceForPosResult {
    /**
     * nfceId has no default, so callers must pass it, even as null; the later fields default to
     * null.
     */
    data class Success(
        val skipped: Boolean,
        val message: String,
        val nfceId: Int?,
        val chaveAcesso: String? = null,
        val numero: String? = null,
        val serie: String? = null,
        val protocolo: String? = null,
        val qrcodeUrl: String? = null,
        val danfcePdfUrl: String? = null,
        val ibscbsTotais: String? = null
    ) : EmitNfceForPosResult()

    data class Failure(val reason: String) : EmitNfceForPosResult()
}
