package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.hardware.ReceiptPrinter
import br.com.torlevel.pdvoffline.storage.OfflineCashierShiftClosedPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineReducaoZPayloadV1
import br.com.torlevel.pdvoffline.storage.offlineCashDrawerExpected
import br.com.torlevel.pdvoffline.storage.offlineCashDrawerResultLabel
import br.com.torlevel.pdvoffline.storage.offlineClosureMethodLabels
import br.com.torlevel.pdvoffline.storage.offlineKnownMethodSalesMetaKeys
import br.com.torlevel.pdvoffline.storage.offlineMethodSalesMetaKey
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.ChoiceDialog
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.util.Duration

class PdvSalesPane : BorderPane() {
    private val statusTimeLabel = Label()
    private var statusClockTimeline: Timeline? = null

    private fun fecharCaixaOffline() {
        if (!currentCanOperateCashier()) {
            alertEncaminheAoCaixa()
            return
        }
        if (!isCashOpen()) {
            alert(Alert.AlertType.INFORMATION, "Caixa já está fechado.")
            return
        }
        val openedAt = PdvOfflineAppContext.localStore.getSyncMeta("cash.opened_at").orEmpty()
        val initial = cashMetaDecimal("cash.initial")
        val supplies = cashMetaDecimal("cash.supplies")
        val withdraws = cashMetaDecimal("cash.withdraws")
        val cashSales = cashMetaDecimal("cash.sales")
        val pixSales = cashMetaDecimal("cash.pix_sales")
        val creditSales = cashMetaDecimal("cash.credit_sales")
        val debitSales = cashMetaDecimal("cash.debit_sales")
        val cardSales = creditSales.add(debitSales).setScale(2, RoundingMode.HALF_UP)
        val grossSales = cashMetaDecimal("cash.gross_sales")
        val discounts = cashMetaDecimal("cash.discounts")
        val refunds = cashMetaDecimal("cash.refunds")
        val cancellations = cashMetaDecimal("cash.cancellations")
        // Shift-wide refund and cancellation totals can differ from the cash-only ones; max keeps
        // the larger, so shift totals are never reported below the cash figures.
        val refundsAll = cashMetaDecimal("shift.refunds").max(refunds)
        val cancellationsAll = cashMetaDecimal("shift.cancellations").max(cancellations)
        // Expected drawer cash comes only from cash movements; PIX and card sales never enter this
        // figure.
        val expected = offlineCashDrawerExpected(initial, supplies, cashSales, withdraws, refunds, cancellations)
        val expectedByMethod = linkedMapOf<String, BigDecimal>()
        // The closure method labels decide which methods appear, and in what order. Cash expects
        // the drawer figure, not raw cash sales. A method with no sales meta key expects zero.
        offlineClosureMethodLabels().keys.forEach { code ->
            expectedByMethod[code] = when (code) {
                "cash" -> expected
                else -> offlineMethodSalesMetaKey(code)?.let { cashMetaDecimal(it) } ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
            }
        }
        // A null result means the operator cancelled the count, so the close stops before anything
        // is saved and the drawer stays open.
        val countedByMethod = promptCloseCashCounts(expectedByMethod) ?: return
        val counted = countedByMethod["cash"] ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
        // A positive diff means more money was counted than expected. For example, 150.00 counted
        // against 145.50 expected gives 4.50.
        val diff = counted.subtract(expected).setScale(2, RoundingMode.HALF_UP)
        val resultado = offlineCashDrawerResultLabel(diff)
        val closedAt = Instant.now().toString()
        val pdvCfg = PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )
        val operatorName = pdvCfg?.operatorUserName?.takeIf { !it.isNullOrBlank() }
        val companyName = pdvCfg?.companyName?.takeIf { !it.isNullOrBlank() } ?: "—"
        val confirm = Alert(Alert.AlertType.CONFIRMATION)
        confirm.title = "Fechamento de caixa"
        confirm.headerText = "Confirmar fechamento? $resultado"
        confirm.contentText = "Dinheiro previsto: R$ ${formatMoney(expected)} · contado: R$ ${formatMoney(counted)} · dif: R$ ${formatMoney(diff)}\n" +
            "PIX previsto: R$ ${formatMoney(pixSales)} · contado: R$ ${formatMoney(countedByMethod["pix"] ?: BigDecimal.ZERO)}\n" +
            "Cartão crédito previsto: R$ ${formatMoney(creditSales)} · contado: R$ ${formatMoney(countedByMethod["credit_card"] ?: BigDecimal.ZERO)}"
        val confirmResp = confirm.showAndWait()
        // Closing the dialog without OK counts as a refusal, and nothing is persisted.
        if (confirmResp.isEmpty || confirmResp.get() != ButtonType.OK) return

        // A method the count dialog did not return takes its expected amount, so the payload has
        // an entry for every labelled method.
        val countedPayload = offlineClosureMethodLabels().keys.associateWith { code ->
            val amount = countedByMethod[code]
                ?: expectedByMethod[code]
                ?: BigDecimal.ZERO
            amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
        }
        // Net cash is floored at zero. For example, 100.00 in sales with 30.00 refunded and 90.00
        // cancelled gives 0.00, not -20.00.
        val cashNet = cashSales.subtract(refunds).subtract(cancellations).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        val salesByMethodPayload = linkedMapOf(
            "cash" to cashNet.toPlainString(),
            "pix" to pixSales.toPlainString(),
            "credit_card" to creditSales.toPlainString(),
            "debit_card" to debitSales.toPlainString(),
        )
        // Known methods beyond the four fixed ones are added from their own meta keys, and the
        // fixed entries are never overwritten.
        offlineKnownMethodSalesMetaKeys().forEach { (code, key) ->
            if (!salesByMethodPayload.containsKey(code)) {
                salesByMethodPayload[code] = cashMetaDecimal(key).toPlainString()
            }
        }
        // The shift record and the Reducao Z are saved before the drawer is marked closed. If a
        // save throws, the cash.open flag is still set and the close can be retried.
        PdvOfflineAppContext.localStore.saveCashierShiftClosed(
            OfflineCashierShiftClosedPayloadV1(
            openedAt = openedAt,
            closedAt = closedAt,
            initialCash = initial.toPlainString(),
            supplies = supplies.toPlainString(),
            withdraws = withdraws.toPlainString(),
            cashSales = cashSales.toPlainString(),
            expectedInDrawer = expected.toPlainString(),
            countedInDrawer = counted.toPlainString(),
            diff = diff.toPlainString(),
            countedByMethod = countedPayload,
            totalGross = grossSales.toPlainString(),
            totalRefunds = refundsAll.toPlainString(),
            totalCancellations = cancellationsAll.toPlainString(),
            operatorName = operatorName,
            salesByMethod = salesByMethodPayload,
        ),
        )
        // Net sales subtract only discounts, floored at zero. Refunds and cancellations are shown
        // separately on the report.
        val netSales = grossSales.subtract(discounts).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        PdvOfflineAppContext.localStore.saveReducaoZ(
            OfflineReducaoZPayloadV1(
            reportDate = closedAt,
            openedAt = openedAt,
            closedAt = closedAt,
            totalGross = grossSales.toPlainString(),
            totalDiscounts = discounts.toPlainString(),
            totalNet = netSales.toPlainString(),
            cashSales = cashSales.toPlainString(),
            supplies = supplies.toPlainString(),
            withdraws = withdraws.toPlainString(),
            expectedInDrawer = expected.toPlainString(),
        ),
        )
        // The state is committed from here on. The later dialogs only choose whether to print, so
        // cancelling them does not undo the close.
        setCashMeta("cash.open", "0")
        setCashMeta("cash.last_reducao_z_at", closedAt)
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        val reportLines = buildList {
            add("NAO E DOCUMENTO FISCAL (SEFAZ)")
            add("Empresa: $companyName")
            add("Operador: ${operatorName ?: "—"}")
            add("Abertura: ${openedAt.ifBlank { "—" }}")
            add("Fechamento: $closedAt")
            add("Reducao Z interna do turno (nao fiscal)")
            add("ENTRADAS")
            add("Fundo de troco: R$ ${formatMoney(initial)}")
            add("Suprimentos: R$ ${formatMoney(supplies)}")
            add("Faturamento bruto: R$ ${formatMoney(grossSales)}")
            add("SAIDAS")
            add("Sangrias: R$ ${formatMoney(withdraws)}")
            add("Estornos/cancelamentos/devolucoes: R$ ${formatMoney(refundsAll.add(cancellationsAll))}")
            add("Faturamento liquido: R$ ${formatMoney(netSales)}")
            add("CONCILIACAO")
            // This reconciliation uses the same defaults as before, so a method that was not
            // counted shows a diff equal to minus its expected amount.
            offlineClosureMethodLabels().forEach { (code, label) ->
                val system = expectedByMethod[code] ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
                val countedMethod = countedByMethod[code] ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
                val methodDiff = countedMethod.subtract(system).setScale(2, RoundingMode.HALF_UP)
                val cashTag = if (code == "cash") " [GAVETA]" else ""
                add("$label$cashTag  sist ${formatMoney(system)}  conf ${formatMoney(countedMethod)}  dif ${formatMoney(methodDiff)}")
            }
            add("DINHEIRO/GAVETA")
            add("Sistema R$ ${formatMoney(expected)}  Conferido R$ ${formatMoney(counted)}  Diferenca R$ ${formatMoney(diff)}")
            add("RESULTADO: $resultado")
        }
        val done = ChoiceDialog(1, listOf(1, 2))
        done.title = "Fechamento de caixa"
        done.headerText = "Fechamento concluído. $resultado"
        done.contentText = "1=Somente concluir  2=Imprimir fechamento na bobina"
        // Dismissing the choice dialog falls back to option 1, which skips printing.
        val printOpt = done.showAndWait().orElse(1)
        if (printOpt == 2) {
            val msg = ReceiptPrinter.printOperationalReceipt("FECHAMENTO DE CAIXA", reportLines)
            alert(Alert.AlertType.INFORMATION, msg)
        } else {
            alert(Alert.AlertType.INFORMATION, "Fechamento concluído. $resultado")
        }
    }
    private fun startStatusClock() {
        // Any earlier timeline is stopped first, so repeated calls never leave two clocks updating
        // the label.
        statusClockTimeline?.stop()
        val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
        val tick = Runnable {
            statusTimeLabel.text = LocalDateTime.now().format(fmt)
            refreshStatusBarDetails()
        }
        // The tick runs once right away, so the label is filled before the first one-second frame
        // fires.
        tick.run()
        statusClockTimeline = Timeline(
            KeyFrame(
                Duration.seconds(1.0),
                { 
                    tick.run()
                },
            ),
        ).apply {
            cycleCount = Timeline.INDEFINITE
            play()
        }
    }
}
