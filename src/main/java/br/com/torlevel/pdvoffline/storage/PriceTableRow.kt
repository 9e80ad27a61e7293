/*
 * Immutable row pairing a mode string with a BigDecimal valor and an optional min.
 */
package br.com.torlevel.pdvoffline.storage

import java.math.BigDecimal

internal data class PriceTableRow(
    val mode: String,
    val valor: BigDecimal,
    val min: BigDecimal?
)
