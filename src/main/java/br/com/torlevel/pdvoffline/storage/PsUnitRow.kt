/*
 * One stored unit record: offline UUID, nullable remote id, raw JSON and pending-sync flag.
 */
package br.com.torlevel.pdvoffline.storage

data class PsUnitRow(
    val offlineUuid: String,
    val remoteId: Int?,
    val name: String,
    val isActive: Boolean,
    val rawJson: String,
    val updatedAt: String,
    val pendingSync: Boolean,
)
