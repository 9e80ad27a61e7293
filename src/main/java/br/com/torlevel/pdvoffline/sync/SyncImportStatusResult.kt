/*
 * Being sealed, a result is either Success holding states or Failure holding a reason and an
 * optional HTTP status.
 */
package br.com.torlevel.pdvoffline.sync

sealed class SyncImportStatusResult {
    data class Success(val states: List<SyncImportState>) : SyncImportStatusResult()
    data class Failure(val reason: String, val httpStatus: Int? = null) : SyncImportStatusResult()
}
