/*
 * Holds one outbox event with its payload, sync flag, retry count, last error and server status.
 */
package br.com.torlevel.pdvoffline.storage

data class OutboxEventFull(
    val eventId: String,
    val eventType: String,
    val payloadJson: String,
    val createdAt: String,
    val synced: Boolean,
    val attempts: Int,
    val lastError: String?,
    val serverStatus: String? = null,
)
