/*
 * Outcome of reserving an NFC-e number: lease id, series, number and proximoNumeroErp on success,
 * or a failure reason.
 */
package br.com.torlevel.pdvoffline.sync

sealed class NfceReserveResult {
    data class Success(
        val leaseId: String,
        val serie: String,
        val numero: Int,
        val proximoNumeroErp: Int
    ) : NfceReserveResult()

    data class Failure(val reason: String) : NfceReserveResult()
}
