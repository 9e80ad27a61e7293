/*
 * Names the route an NFC-e took: this PC, server fallback, or pending contingency.
 */
package br.com.torlevel.pdvoffline.fiscal.sefaz

enum class NfceTransmissionChannel {
    PC,
    SERVER_FALLBACK,
    CONTINGENCY_PENDING,
}
