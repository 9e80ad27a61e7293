/*
 * Serializable record of one NFC-e emission attempt: time, success flag, raw channel string and
 * optional identifiers that default to empty or zero. Helpers turn the channel string into an enum
 * or a display label.
 */
package br.com.torlevel.pdvoffline.fiscal

import br.com.torlevel.pdvoffline.fiscal.sefaz.NfceTransmissionChannel
import kotlinx.serialization.Serializable

@Serializable
data class FiscalLastEmissionEntry(
    val atIso: String,
    val success: Boolean,
    val channel: String,
    val offlineSaleId: String = "",
    val posId: Int = 0,
    val nfceId: Int = 0,
    val chaveAcesso: String = "",
    val protocolo: String = "",
    val message: String = "",
    val contingencyPending: Boolean = false,
) {
    /**
     * Only "pc" and "server_fallback" map to an enum; "failed", "contingency_pending" and any
     * other value give null.
     */
    fun channelEnum(): NfceTransmissionChannel? = when (channel) {
        "pc" -> NfceTransmissionChannel.PC
        "server_fallback" -> NfceTransmissionChannel.SERVER_FALLBACK
        else -> null
    }

    /**
     * An unknown channel string is shown as it is rather than hidden.
     */
    fun channelLabel(): String = when (channel) {
        "pc" -> "SEFAZ neste PC"
        "server_fallback" -> "Servidor (fallback)"
        "failed" -> "Falha na emissao"
        "contingency_pending" -> "Contingencia offline (pendente SEFAZ)"
        else -> channel
    }
}
