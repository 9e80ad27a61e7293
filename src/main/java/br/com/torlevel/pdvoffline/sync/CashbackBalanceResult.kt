/*
 * Sealed result of a cashback balance query, which callers can match exhaustively: either the
 * balance, pending, earned and redeemed amounts with an optional update time, or a failure reason.
 */
package br.com.torlevel.pdvoffline.sync

// ── Resultados de saldo cashback ──────────────────────────────────────────────

sealed class CashbackBalanceResult {
    data class Success(
        val balance:       java.math.BigDecimal,
        val pending:       java.math.BigDecimal,
        val totalEarned:   java.math.BigDecimal,
        val totalRedeemed: java.math.BigDecimal,
        val lastUpdated:   String?
    ) : CashbackBalanceResult()

    data class Failure(val reason: String) : CashbackBalanceResult()
}
