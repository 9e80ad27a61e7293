/*
 * Pulled change: id, type that selects handling, and JSON payload.
 */
package br.com.torlevel.pdvoffline.sync

import kotlinx.serialization.json.JsonObject

data class PullEvent(
    val eventId: String,
    val eventType: String,
    val payload: JsonObject,
)
