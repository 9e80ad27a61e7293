/*
 * Defines a serializable record of one cashier period, holding its timestamps and money totals as
 * strings.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

/**
 * Callers may omit schemaVersion and eventType; the configured encoder decides whether these
 * defaults get written.
 */
@Serializable
data class OfflineReducaoZPayloadV1(
    val schemaVersion: Int = 1,
    val eventType: String = "cashier.reducao_z.generated",
    val generatedAt: String,
    val openedAt: String,
    val closedAt: String,
    val grossSales: String,
    val discounts: String,
    val netSales: String,
    val cashSales: String,
    val supplies: String,
    val withdraws: String,
    val expectedCash: String
)
