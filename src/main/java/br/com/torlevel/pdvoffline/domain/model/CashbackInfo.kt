/*
 * Cashback balance, redeemed amount and credited amount for a sale, each defaulting to zero.
 */
package br.com.torlevel.pdvoffline.domain.model

import java.math.BigDecimal

data class CashbackInfo(
    val currentBalance: BigDecimal = BigDecimal.ZERO,
    val redeemAmount: BigDecimal = BigDecimal.ZERO,
    val creditAmount: BigDecimal = BigDecimal.ZERO
)
