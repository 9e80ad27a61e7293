/*
 * Outcome of a warehouse transfer request: a transfer ID with a message, or a failure reason.
 */
package br.com.torlevel.pdvoffline.sync

sealed class WarehouseTransferRequestResult {
  data class Success(val transferId: Int, val message: String) : WarehouseTransferRequestResult()

  data class Failure(val reason: String) : WarehouseTransferRequestResult()
}
