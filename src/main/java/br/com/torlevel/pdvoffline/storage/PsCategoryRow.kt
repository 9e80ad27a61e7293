/*
 * Stored category record keyed by offline UUID, with a nullable remoteId, a rawJson string and a
 * pendingSync flag.
 */
package br.com.torlevel.pdvoffline.storage

data class PsCategoryRow(
    val offlineUuid: String,
    val remoteId: Int?,
    val name: String,
    val type: Int,
    val color: String,
    val isActive: Boolean,
    val rawJson: String,
    val updatedAt: String,
    val pendingSync: Boolean
)
