/*
 * Records an offline cashier movement for kotlinx serialization, stamped with schema version 1 and
 * a fixed event type.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

/**
 * Amount and createdAt are kept as strings; the four auth fields default to null.
 */
@Serializable
data class OfflineCashierMovementPayloadV1(
    val schemaVersion: Int = 1,
    val eventType: String = "cashier.movement.created",
    val movementType: String,
    val amount: String,
    val note: String = "",
    val createdAt: String,
    val authorizedBy: Int? = null,
    val authMethod: String? = null,
    val authNonce: String? = null,
    val authProof: String? = null
)
