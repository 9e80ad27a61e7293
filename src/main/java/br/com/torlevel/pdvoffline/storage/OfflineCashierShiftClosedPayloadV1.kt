/*
 * Holds the record of a closed cashier shift: opening and closing times, cash totals, counted
 * amounts and per-method maps, with every money value kept as a string.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, fields that have defaults may be missing from the input and then
 * decode to those defaults, such as schemaVersion 1, eventType cashier.shift.closed, and "0" for
 * grossSales.
 */
@Serializable
data class OfflineCashierShiftClosedPayloadV1(

    val schemaVersion: Int = 1,

    val eventType: String = "cashier.shift.closed",

    val openedAt: String,
    val closedAt: String,

    val initialCash: String,
    val supplies: String,
    val withdraws: String,
    val cashSales: String,
    val expectedCash: String,

    val countedCash: String,
    val difference: String,

    val countedByMethod: Map<String, String> = emptyMap(),

    val grossSales: String = "0",
    val refunds: String = "0",
    val cancellations: String = "0",

    val operatorName: String? = null,

    val salesByMethod: Map<String, String> = emptyMap(),

    val notes: String = ""
)
