/*
 * Holds an offline shift-opening event for kotlinx serialization; schemaVersion and eventType have
 * defaults, so callers must supply only openedAt and initialCash.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

@Serializable
data class OfflineCashierShiftOpenedPayloadV1(
    val schemaVersion: Int = 1,
    val eventType: String = "cashier.shift.opened",
    val openedAt: String,
    val openedBy: String? = null,
    val initialCash: String
)
