/*
 * Outcome of an offline contingency NFC-e: the access key and optional message on success,
 * otherwise a reason.
 */
package br.com.torlevel.pdvoffline.sync

sealed class NfceOfflineContingencyResult {
    data class Success(val chaveAcesso: String, val message: String?) : NfceOfflineContingencyResult()
    data class Failure(val reason: String) : NfceOfflineContingencyResult()
}
