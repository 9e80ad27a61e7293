/*
 * Groups three outbox counts: pending, failed and server-received events.
 */
package br.com.torlevel.pdvoffline.storage

data class OutboxHealthSnapshot(
    val pending: Int,
    val failed: Int,
    val serverReceived: Int,
)
