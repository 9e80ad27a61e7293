/*
 * Models the outcome of a local NFC-e emission: Success holds the local snapshot, POS id and
 * payload patch, and defaults to the PC channel with no pending contingency, while Failure holds
 * only a reason text.
 */
package br.com.torlevel.pdvoffline.fiscal

import br.com.torlevel.pdvoffline.fiscal.sefaz.NfceTransmissionChannel
import br.com.torlevel.pdvoffline.storage.NfceLocalSnapshot
import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1

sealed class LocalNfceEmissionOutcome {
    data class Success(
        val snapshot: NfceLocalSnapshot,
        val posId: Int,
        val payloadPatch: OfflineSalePayloadV1,
        val transmissionChannel: NfceTransmissionChannel = NfceTransmissionChannel.PC,
        val contingencyPending: Boolean = false,
    ) : LocalNfceEmissionOutcome()

    data class Failure(val reason: String) : LocalNfceEmissionOutcome()
}
