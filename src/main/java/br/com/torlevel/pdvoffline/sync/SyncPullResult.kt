/*
 * Sync pull outcome: a page of events with a continuation token and a more-pages flag, or a
 * failure reason.
 */
package br.com.torlevel.pdvoffline.sync

sealed class SyncPullResult {
  data class Success(
    val events: List<PullEvent>,
    val nextSyncToken: String,
    val hasMore: Boolean,
    val workspaceHasRepresentadas: Boolean? = null,
  ) : SyncPullResult()

  data class Failure(
    val reason: String,
    val httpStatus: Int? = null,
  ) : SyncPullResult()
}
