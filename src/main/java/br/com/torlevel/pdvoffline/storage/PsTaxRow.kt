/*
 * One stored tax record, keyed by offline UUID, with nullable remote id and pending-sync flag.
 */
package br.com.torlevel.pdvoffline.storage

data class PsTaxRow(
    val offlineUuid: String,
    val remoteId: Int?,
    val name: String,
    val rate: String,
    val isActive: Boolean,
    val rawJson: String,
    val updatedAt: String,
    val pendingSync: Boolean,
)
