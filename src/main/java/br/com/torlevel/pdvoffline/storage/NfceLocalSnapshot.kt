/*
 * Local record of the NFC-e issued for one outbox event: access key, number, series, protocol, QR
 * code and DANFCE links, and IBS/CBS totals, stamped with the current epoch millisecond by
 * default.
 */
package br.com.torlevel.pdvoffline.storage

data class NfceLocalSnapshot(
    val eventId: String,
    val importedPosId: Int,
    val nfceId: Int,
    val chaveAcesso: String,
    val numero: String,
    val serie: String,
    val protocolo: String,
    val qrcodeUrl: String,
    val danfcePdfUrl: String,
    val updatedAtEpochMs: Long = System.currentTimeMillis(),
    val ibscbsTotais: String = "",
) {
    /** True when the access key has the full 44 characters. */
    fun hasChave(): Boolean = chaveAcesso.trim().length == 44
}
