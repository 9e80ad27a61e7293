/*
 * PIX poll outcome: payment state plus detail, or failure reason.
 */
package br.com.torlevel.pdvoffline.sync

sealed class PdvPixPollResult {
    data class Success(val paymentState: String, val detail: String) : PdvPixPollResult()
    data class Failure(val reason: String) : PdvPixPollResult()
}
