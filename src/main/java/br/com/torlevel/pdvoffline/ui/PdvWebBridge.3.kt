package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.auth.CashierOfflineAuthorization
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.storage.OfflineCashierMovementPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineCashierShiftClosedPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineReducaoZPayloadV1
import br.com.torlevel.pdvoffline.storage.offlineCashDrawerExpected
import br.com.torlevel.pdvoffline.storage.offlineCashDrawerResultLabel
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import org.slf4j.Logger

class PdvWebBridge(
    private val localStore: LocalStore,
    private val log: Logger,
) {
    @JvmOverloads
    fun registerCashMovement(
            movementType: String,
            amount: String,
            note: String = "",
            authorizerId: String = "",
            credential: String = "",
            authMethod: String = "pin",
    ): String {
        return try {
            // Operators without cashier rights get a forwarding response instead of an error, and
            // no state is read or changed.
            if (!canOperateCashier()) {
                return sellerForwardToCashierJson()
            }
            if (localStore.getSyncMeta("cash.open") != "1") {
                // This label only recognises "supply", so "suprimento" gets the "sangria" wording
                // here even though it is later treated as a supply.
                val label =
                    if (movementType.equals("supply", true)) "suprimento" else "sangria"
                return """{"ok":false,"error":"Abra o caixa antes de lancar $label."}"""
            }
            // Any value other than "supply" or "suprimento" (case-insensitive) is treated as a
            // withdrawal, including unknown strings.
            val isSupply = movementType.equals("supply", true) || movementType.equals("suprimento", true)
            // Rounding happens before the zero check, so an input such as 0.004 becomes 0.00 and
            // is rejected.
            val amt = parseMoney(amount).setScale(2, RoundingMode.HALF_UP)
            if (amt <= BigDecimal.ZERO) {
                return """{"ok":false,"error":"Informe valor maior que zero."}"""
            }
            val createdAt = Instant.now().toString()
            val amountCanonical = amt.toPlainString()
            val type = if (isSupply) "supply" else "withdraw"
            val authorizer = resolveCashierAuthorizer(authorizerId)
            // The authorization is bound to the canonical type ("supply"/"withdraw"), the
            // two-decimal amount string and the same createdAt timestamp stored in the movement,
            // so the proof must be computed from exactly these values after rounding.
            val auth =
                CashierOfflineAuthorization.authorize(
                    authorizer,
                    credential,
                    authMethod,
                    type,
                    amountCanonical,
                    createdAt,
                )
            // Smart cast lets auth.proof be read as non-null below; a failed or proof-less
            // authorization stops here before any cash counter or movement is written, so a
            // rejected supervisor check leaves the drawer totals untouched.
            if (!auth.ok || auth.proof == null) {
                val err = escJson(auth.error ?: "Autorizacao de supervisor obrigatoria.")
                return """{"ok":false,"error":"$err"}"""
            }
            // The running total is updated before the movement is saved; if saving throws, the
            // counter already includes the amount.
            val key = if (isSupply) "cash.supplies" else "cash.withdraws"
            // Running totals are kept as strings in sync meta; a missing key counts as zero via
            // cashMetaDecimal, and the sum is re-rounded to two places, e.g. 10.50 + 0.255 rounded
            // to 0.26 gives 10.76.
            val next = cashMetaDecimal(key).add(amt).setScale(2, RoundingMode.HALF_UP)
            setCashMeta(key, next.toPlainString())
            val movement =
                OfflineCashierMovementPayloadV1(
                    type = type,
                    amount = amountCanonical,
                    note = note.trim(),
                    createdAt = createdAt,
                    validatedByUserId = auth.proof.authorizerId,
                    validationMethod = auth.proof.method,
                    nonce = auth.proof.nonce,
                    hash = auth.proof.hex,
                )
            localStore.saveCashierMovement(movement)
            PdvOfflineAppContext.requestBackgroundSyncAfterSale()
            val label = if (isSupply) "Suprimento" else "Sangria"
            """{"ok":true,"message":"$label lancado(a): R$ $amountCanonical."}"""
        } catch (e: Exception) {
            log.error("registerCashMovement falhou: {}", e.message, e)
            """{"ok":false,"error":"${escJson(e.message ?: "")}"}"""
        }
    }

    /** Finds the configured authorizer with the given id; null when blank, unknown or not numeric. */
    private fun resolveCashierAuthorizer(authorizerId: String): CashierOfflineAuthorization.Authorizer? {
        val id = authorizerId.trim()
        if (id.isEmpty()) return null
        val row = configSnapshot()?.cashierAuthorizers.orEmpty().find { it.id == id } ?: return null
        val userId = row.id.toIntOrNull() ?: return null
        return CashierOfflineAuthorization.Authorizer(
            userId = userId,
            name = row.name,
            hasPin = row.hasPin,
            pinHash = row.pinHash,
            passwordHash = row.passwordHash,
        )
    }

    @JvmOverloads
    fun closeCashDrawer(
            countedAmount: String,
            countedPix: String = "0",
            countedCard: String = "0",
    ): String {
        return try {
            if (!canOperateCashier()) {
                return sellerForwardToCashierJson()
            }
            if (localStore.getSyncMeta("cash.open") != "1") {
                return """{"ok":false,"error":"Caixa ja esta fechado."}"""
            }
            val counted = parseCloseCountedInputs(countedAmount, countedPix, countedCard)
            val openedAt = localStore.getSyncMeta("cash.opened_at").orEmpty()
            val initial = cashMetaDecimal("cash.initial")
            val supplies = cashMetaDecimal("cash.supplies")
            val withdraws = cashMetaDecimal("cash.withdraws")
            val cashSales = cashMetaDecimal("cash.sales")
            val pixSales = cashMetaDecimal("cash.pix_sales")
            val creditSales = cashMetaDecimal("cash.credit_sales")
            val debitSales = cashMetaDecimal("cash.debit_sales")
            val grossSales = cashMetaDecimal("cash.gross_sales")
            val discounts = cashMetaDecimal("cash.discounts")
            val refunds = cashMetaDecimal("cash.refunds")
            val cancellations = cashMetaDecimal("cash.cancellations")
            // Shift-level refunds and cancellations can only raise the reported totals, never
            // lower them below the cash-drawer figures.
            val refundsAll = cashMetaDecimal("shift.refunds").max(refunds)
            val cancellationsAll = cashMetaDecimal("shift.cancellations").max(cancellations)
            // Net sales are floored at zero, so discounts larger than gross sales report 0.00
            // rather than a negative value.
            val netSales = grossSales.subtract(discounts).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
            // Expected cash in the drawer uses only cash-affecting counters; pix and card sales
            // are compared separately below.
            val expected = offlineCashDrawerExpected(initial, supplies, cashSales, withdraws, refunds, cancellations)
            val countedCash = counted.cash
            val countedPix = counted.pix
            val countedCard = counted.card
            // A positive difference means more cash was counted than expected, a negative one
            // means a shortfall; e.g. counted 95.00 against expected 100.00 gives -5.00.
            val difference = countedCash.subtract(expected).setScale(2, RoundingMode.HALF_UP)
            val resultLabel = offlineCashDrawerResultLabel(difference)
            val closedAt = Instant.now().toString()
            val operatorName = configSnapshot()?.operatorUserName?.takeIf { it.isNotBlank() }
            val salesByMethod =
                buildSalesByMethod(cashSales, pixSales, creditSales, debitSales, refunds, cancellations)
            val countedByMethod = buildCountedByMethod(counted, salesByMethod, expected)
            val shift =
                OfflineCashierShiftClosedPayloadV1(
                    openedAt = openedAt,
                    closedAt = closedAt,
                    initialAmount = initial.toPlainString(),
                    suppliesTotal = supplies.toPlainString(),
                    withdrawsTotal = withdraws.toPlainString(),
                    salesCash = cashSales.toPlainString(),
                    expectedTotal = expected.toPlainString(),
                    countedTotal = countedCash.toPlainString(),
                    difference = difference.toPlainString(),
                    countedByMethod = countedByMethod,
                    salesGrossAmount = grossSales.toPlainString(),
                    refundsTotal = refundsAll.toPlainString(),
                    cancellationsTotal = cancellationsAll.toPlainString(),
                    closedBy = operatorName,
                    salesByMethod = salesByMethod,
                    notes = counted.notes,
                )
            val reducao =
                OfflineReducaoZPayloadV1(
                    reportDate = closedAt,
                    periodFrom = openedAt,
                    periodTo = closedAt,
                    salesGrossAmount = grossSales.toPlainString(),
                    discountsAmount = discounts.toPlainString(),
                    salesNetAmount = netSales.toPlainString(),
                    salesCashAmount = cashSales.toPlainString(),
                    salesSuppliesAmount = supplies.toPlainString(),
                    salesWithdrawalsAmount = withdraws.toPlainString(),
                    salesExpectedCashAmount = expected.toPlainString(),
                )
            // Both records are saved before the drawer is marked closed, so a failure while saving
            // leaves cash.open at "1" and closing can be retried.
            localStore.saveCashierShiftClosed(shift)
            localStore.saveReducaoZ(reducao)
            setCashMeta("cash.open", "0")
            setCashMeta("cash.last_reducao_z_at", closedAt)
            PdvOfflineAppContext.requestBackgroundSyncAfterSale()
            // The pix and card differences are only returned to the caller and are not part of the
            // saved closing records.
            val pixDiff = countedPix.subtract(pixSales).setScale(2, RoundingMode.HALF_UP)
            // Card expectation combines credit and debit sales, matching the single counted card
            // figure.
            val cardExpected = creditSales.add(debitSales).setScale(2, RoundingMode.HALF_UP)
            val cardDiff = countedCard.subtract(cardExpected).setScale(2, RoundingMode.HALF_UP)
            """{"ok":true,"expected":"${expected.toPlainString()}","counted":"${countedCash.toPlainString()}","difference":"${difference.toPlainString()}","resultLabel":"${escJson(resultLabel)}","pixExpected":"${pixSales.toPlainString()}","pixCounted":"${countedPix.toPlainString()}","pixDifference":"${pixDiff.toPlainString()}","cardExpected":"${cardExpected.toPlainString()}","cardCounted":"${countedCard.toPlainString()}","cardDifference":"${cardDiff.toPlainString()}","message":"Fechamento concluido. $resultLabel."}"""
        } catch (e: Exception) {
            log.error("closeCashDrawer falhou: {}", e.message, e)
            """{"ok":false,"error":"${escJson(e.message ?: "")}"}"""
        }
    }
}
