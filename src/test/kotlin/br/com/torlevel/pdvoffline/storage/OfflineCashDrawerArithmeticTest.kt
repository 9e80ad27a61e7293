/*
 * Checks the pure cash-drawer arithmetic used for offline closing. Its inputs are outbox payloads
 * built with toOfflinePayloadV1 from a Sale, the same way a sale is queued. BigDecimal equality
 * counts scale, so each expected "x.00" also pins the result to two decimal places.
 */
package br.com.torlevel.pdvoffline.storage

import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.math.BigDecimal

class OfflineCashDrawerArithmeticTest {
    private fun money(v: String) = BigDecimal(v)

    /** A sale of one item worth [itemsTotal], paid as given, turned into its outbox payload. */
    private fun payload(itemsTotal: String, vararg payments: Pair<String, String>, discount: String = "0") =
        Sale(
            customerId = null,
            warehouseId = "1",
            items = listOf(SaleItem("10", "Item", BigDecimal.ONE, money(itemsTotal))),
            payments = payments.map { (method, amount) -> PaymentLine(method, money(amount)) },
            discount = money(discount),
        ).toOfflinePayloadV1()

    private fun returned(value: String) = listOf(SaleItem("10", "Item", BigDecimal.ONE, money(value)))

    @Test
    fun `saldo esperado soma entradas e tira saidas`() {
        // The six amounts total 400. The result of 300.00 fits adding the first three and
        // subtracting the last three, 350 − 50.
        assertEquals(
            money("300.00"),
            offlineCashDrawerExpected(money("100"), money("50"), money("200"), money("30"), money("15.5"), money("4.5")),
        )
    }

    @Test
    fun `dinheiro da venda e o total menos os meios nao dinheiro, nunca negativo`() {
        // Items of 100 minus a discount of 5 leave 95, and taking away the 70 on credit leaves
        // 25.00, so "dinheiro" counts as cash.
        assertEquals(money("25.00"), offlineSaleCashContribution(payload("100", "credito" to "70", "dinheiro" to "30", discount = "5")))
        // 100 − 120 of pix would be −20, and the result is floored at zero.
        assertEquals(money("0.00"), offlineSaleCashContribution(payload("100", "pix" to "120")))
    }

    @Test
    fun `devolucao devolve dinheiro na proporcao dos itens, limitado ao pago em dinheiro`() {
        // Here the cash method is spelled "cash", and it counts as cash too.
        val sale = payload("100", "pix" to "60", "cash" to "40")
        // Returning 25 of 100 is a quarter, and a quarter of the 40 paid in cash is 10.00.
        assertEquals(money("10.00"), offlineReturnCashShare(sale, returned("25")))
        // Returning 150 would give 60, which is capped at the 40 actually paid in cash.
        assertEquals(money("40.00"), offlineReturnCashShare(sale, returned("150")))
        assertEquals(money("0.00"), offlineReturnCashShare(payload("100", "pix" to "100"), returned("25")))
    }

    @Test
    fun `devolucao se reparte pelos meios de pagamento da venda`() {
        // Pix gets 25 × 60 / 100 = 15.00. The 10.00 for credit_card matches "credito" and
        // "credit_card" counted together: 25 × (10 + 30) / 100.
        val sale = payload("100", "pix" to "60", "credito" to "10", "credit_card" to "30")
        assertEquals(
            mapOf("pix" to money("15.00"), "credit_card" to money("10.00")),
            offlineReturnSharesByMethod(sale, returned("25")),
        )
        // A return worth zero yields an empty map rather than entries of zero.
        assertEquals(emptyMap<String, BigDecimal>(), offlineReturnSharesByMethod(sale, returned("0")))
    }

    @Test
    fun `resultado do fechamento`() {
        // The label takes a comma-decimal string as well as a BigDecimal, and zero, negative and
        // positive give the three outcomes.
        assertEquals("Caixa bateu", offlineCashDrawerResultLabel("0,00"))
        assertEquals("Quebra", offlineCashDrawerResultLabel("-5,10"))
        assertEquals("Sobra", offlineCashDrawerResultLabel(money("0.01")))
    }
}
