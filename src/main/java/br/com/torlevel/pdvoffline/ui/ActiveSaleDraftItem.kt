/*
 * Serializable line of a sale draft, keeping price, quantity and stock as strings.
 */
package br.com.torlevel.pdvoffline.ui

import kotlinx.serialization.Serializable

/**
 * Decoded input without availableStock gets the default "0".
 */
@Serializable
data class ActiveSaleDraftItem(
    val productId: String,
    val name: String,
    val unitPrice: String,
    val quantity: String,
    val availableStock: String = "0"
)
