package br.com.torlevel.pdvoffline.storage

/**
 * Evento pendente de sincronização.
 */
data class OutboxEvent(
    val eventId: String,
    val eventType: String,
    val payloadJson: String,
    val createdAt: String,
    val attempts: Int = 0
)
