/*
 * Serializable record of one catalog operation on an offline entity, with string-valued fields.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

@Serializable
data class CatalogMutatePayloadV1(
    val schemaVersion: Int = 1,
    val operation: String,
    val offline_entity_uuid: String,
    val fields: Map<String, String> = emptyMap()
)
