/*
 * Sync push outcome: the IDs of acknowledged events, or a failure reason with an optional HTTP
 * status.
 */
package br.com.torlevel.pdvoffline.sync

sealed class SyncPushResult {
  data class Success(val ackedEventIds: List<String>) : SyncPushResult()

  data class Failure(
    val reason: String,
    val httpStatus: Int? = null,
  ) : SyncPushResult()
}
