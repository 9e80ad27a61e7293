/*
 * Flat confirmation result where ok flags success and every other field defaults to null.
 */
package br.com.torlevel.pdvoffline.sync

data class NfceLocalConfirmResult(
    val ok: Boolean,
    val reason: String? = null,
    val qrcodeUrl: String? = null,
    val danfcePdfUrl: String? = null
)
