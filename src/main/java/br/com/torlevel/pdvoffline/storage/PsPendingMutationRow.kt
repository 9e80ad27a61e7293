/*
 * Holds one stored mutation row: target entity, operation, event type, JSON payload, status, and
 * optional outbox id and last error.
 */
package br.com.torlevel.pdvoffline.storage

data class PsPendingMutationRow(
    val mutationId: String,
    val entityType: String,
    val offlineUuid: String,
    val operation: String,
    val eventType: String,
    val payloadJson: String,
    val outboxEventId: String?,
    val status: String,
    val createdAt: String,
    val lastError: String?,
)
