package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * Regras de negócio do PDV para pagamento em **dinheiro** e troco.
 *
 * - **Troco** = valor recebido em dinheiro menos o total da venda (sempre ≥ 0).
 * - **Caixa** = soma das parcelas em dinheiro; o troco não entra no caixa (devolve em espécie ao cliente).
 * - **Cartão / PIX / etc.** = soma integral das parcelas informadas; não há “recebido” e não há troco.
 */
object PaymentCashTrocoLogic {

    fun isCashMethodKey(key: String?): Boolean {
        // Null or blank input yields false; matching ignores case and surrounding spaces.
        val k = key?.lowercase(Locale.ROOT)?.trim().orEmpty()
        return k == "cash" || k == "dinheiro" || k == "money"
    }

    /** Troco = recebido − valor devido em dinheiro. */
    fun computeChange(cashDue: BigDecimal, received: BigDecimal): BigDecimal =
        received.subtract(cashDue).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)

    /** Considera possível diferença de arredondamento de 1 centavo. */
    fun receivedCoversDue(received: BigDecimal, cashDue: BigDecimal, tolerance: BigDecimal = BigDecimal("0.01")): Boolean =
        received.add(tolerance) >= cashDue

    /**
     * Ajusta parcelas ao total da venda: o dinheiro “mostrado” pode ser maior que o total.
     * Regras: soma total das linhas não deve exceder o total da venda por mais de 1 centavo (arredondamento).
     * Parcelas não-dinheiro ficam inalteradas; o excedente é absorvido nas parcelas em dinheiro.
     */
    fun normalizePaymentsForSaleTotal(saleTotal: BigDecimal, payments: List<PaymentLine>): List<PaymentLine> {
        if (payments.isEmpty()) return payments
        val total = saleTotal.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        val paid = payments.fold(BigDecimal.ZERO) { acc, p -> acc.add(p.amount) }
            .setScale(2, RoundingMode.HALF_UP)
        // An overpayment of up to one cent is kept as entered, rounded to two decimals.
        if (paid <= total.add(BigDecimal("0.01"))) {
            return payments.map { it.copy(amount = it.amount.setScale(2, RoundingMode.HALF_UP)) }
        }
        val nonCash = payments.filter { !isCashMethodKey(it.method) }
        val cash = payments.filter { isCashMethodKey(it.method) }
        // With no cash line there is nowhere to absorb the excess, so a card or PIX overpayment
        // stays as it was entered.
        if (cash.isEmpty()) {
            return payments.map { it.copy(amount = it.amount.setScale(2, RoundingMode.HALF_UP)) }
        }
        val nonCashSum = nonCash.fold(BigDecimal.ZERO) { acc, p ->
            acc.add(p.amount)
        }.setScale(2, RoundingMode.HALF_UP)
        // For example, a total of 100.00 with 30.00 on card and one 90.00 cash line gives
        // cashNeeded 70.00, and the cash line becomes 70.00.
        var cashNeeded = total.subtract(nonCashSum).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        val result = ArrayList<PaymentLine>(payments.size)
        // Non-cash lines come first and cash lines after, so the input order is not preserved.
        nonCash.forEach { result.add(it.copy(amount = it.amount.setScale(2, RoundingMode.HALF_UP))) }
        for (line in cash) {
            // Once the cash shortfall reaches zero, the remaining cash lines are dropped entirely,
            // and lines that would apply zero are skipped, so the result can have fewer lines than
            // the input.
            if (cashNeeded.compareTo(BigDecimal.ZERO) <= 0) break
            val applied = line.amount.min(cashNeeded).setScale(2, RoundingMode.HALF_UP)
            if (applied.compareTo(BigDecimal.ZERO) > 0) {
                result.add(line.copy(amount = applied))
                cashNeeded = cashNeeded.subtract(applied).setScale(2, RoundingMode.HALF_UP)
            }
        }
        return result
    }

    /**
     * Quanto do total da venda fica **no caixa** (entra no acumulado de dinheiro):
     * todas as parcelas não-dinheiro permanecem pelo valor informado; a diferença até o total é absorvida em dinheiro.
     */
    fun cashContributionToDrawer(saleTotal: BigDecimal, payments: List<PaymentLine>): BigDecimal {
        val total = saleTotal.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        val nonCashPaid = payments.fold(BigDecimal.ZERO) { acc, p ->
            if (isCashMethodKey(p.method)) acc else acc.add(p.amount)
        }.setScale(2, RoundingMode.HALF_UP)
        // This is zero when non-cash lines cover the total, and the cash amounts actually typed
        // are never read.
        return total.subtract(nonCashPaid).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
    }
}
