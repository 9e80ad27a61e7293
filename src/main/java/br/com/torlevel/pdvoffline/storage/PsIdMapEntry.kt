/*
 * Links an entity type and offline UUID to one integer remote id.
 */
package br.com.torlevel.pdvoffline.storage

data class PsIdMapEntry(
    val entityType: String,
    val offlineUuid: String,
    val remoteId: Int
)
