/*
 * Serializable envelope holding a payload type name and raw text, with schema version 0 unless
 * given.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

@Serializable
data class LegacyOutboxPayload(
    val schemaVersion: Int = 0,
    val payloadType: String,
    val raw: String,
)
