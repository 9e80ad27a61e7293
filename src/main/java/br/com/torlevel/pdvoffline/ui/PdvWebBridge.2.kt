package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.PdvOfflineBuildInfo
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.storage.OfflineCashierShiftOpenedPayloadV1
import br.com.torlevel.pdvoffline.storage.offlineCashDrawerExpected
import br.com.torlevel.pdvoffline.storage.offlineCashOpenExtraZeroKeys
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import javafx.application.Platform
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.slf4j.Logger

@Suppress("TooManyFunctions")
class PdvWebBridge(
    private val localStore: LocalStore,
    private val log: Logger,
) {
    // Only a known, non-empty, non-"0" warehouse is stored; anything else clears the selection.
    fun setSelectedWarehouse(warehouseId: String): Boolean {
        return try {
            val trimmed = warehouseId.trim()
            val configuredList = configSnapshot()
                ?.warehouses
                .orEmpty()
            // The empty and "0" checks keep placeholder ids from being accepted even when the
            // config lists them.
            val valid = configuredList.any { warehouse: NamedOption -> warehouse.id == trimmed && trimmed.isNotEmpty() && trimmed != "0" }
            // An invalid id is persisted as "" rather than left unchanged, so a rejected choice
            // also clears the previous selection.
            val finalValue = if (valid) trimmed else ""
            localStore.setSyncMeta("pdv_selected_warehouse_id", finalValue)
            valid
        } catch (e: Exception) {
            log.warn("setSelectedWarehouse falhou: {}", e.message)
            false
        }
    }

    fun searchCustomers(query: String): String {
        return try {
            val snapshot = configSnapshot() ?: return "[]"
            val normalizedQuery = query.trim()
            // Queries that don't pass shouldShowSuggestions return an empty list without scanning
            // customers.
            if (!CustomerSearchUiLogic.shouldShowSuggestions(normalizedQuery)) {
                return "[]"
            }
            val inputs =
                snapshot.customers
                    .filter { customer: NamedOption -> CustomerSearchUiLogic.customerOptionMatches(customer, normalizedQuery) }
                    .take(48)
            buildJsonArray(inputs) { searchCustomersLambda21(this, it) }
        } catch (e: Exception) {
            log.error("searchCustomers falhou: {}", e.message, e)
            "[]"
        }
    }

    fun getSyncStatus(): String = WorkspaceStatusCache.syncStatusJson()

    fun getWorkspaceStatus(): String = WorkspaceStatusCache.workspaceStatusJson()

    fun getInstalledAppVersion(): String = PdvOfflineBuildInfo.version

    fun dismissAppUpdateBanner(): Boolean {
        return try {
            // The update banner actions are queued on the JavaFX thread; returning true only means
            // the task was queued, not that it ran.
            Platform.runLater { PdvUpdateNotifier.dismissFromUi() }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun startAppUpdateDownload(): Boolean {
        return try {
            // True here only means the download was scheduled on the JavaFX thread; failures
            // inside the task are not reported back.
            Platform.runLater { PdvUpdateNotifier.startDownloadFromUi() }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun openHistoryTab(): Boolean {
        return try {
            // When no tab selector is registered, the safe call skips it and the method still
            // returns true.
            PdvOfflineAppContext.selectMainTab?.invoke(2)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun getPaymentChipsConfig(): String {
        return try {
            val snapshot = configSnapshot()
            val availableChoices = availablePaymentChoices(snapshot)
            val availableKeys = availableChoices.map<kotlin.Pair<kotlin.String, kotlin.String>, kotlin.String> { pair2: kotlin.Pair<kotlin.String, kotlin.String> -> pair2.first }
            val chipsArray =
                buildJsonArray(PaymentChipUiLogic.defaultChips) { getPaymentChipsConfigLambda27(availableKeys, this, availableChoices, it) }
            // The overflow list is derived from the same available keys used for the default
            // chips, so the "extra" entries and the chips come from a single snapshot.
            val extraKeys = PaymentChipUiLogic.overflowKeys(availableKeys)
            val extraArray =
                buildJsonArray(extraKeys) { getPaymentChipsConfigLambda29(availableChoices, this, it) }
            val labelsObj =
                availableChoices.joinToString(prefix = "{", postfix = "}", separator = ",") { getPaymentChipsConfigLambda30(this, it) }
            "{\"chips\":$chipsArray,\"extra\":$extraArray,\"labels\":$labelsObj}"
        } catch (e: Exception) {
            log.warn("getPaymentChipsConfig falhou: {}", e.message)
            "{\"chips\":[],\"extra\":[],\"labels\":{}}"
        }
    }

    fun getExtraPaymentMethods(): String {
        return try {
            val snapshot = configSnapshot()
            val availableChoices = availablePaymentChoices(snapshot)
            val availableKeys = availableChoices.map<kotlin.Pair<kotlin.String, kotlin.String>, kotlin.String> { pair3: kotlin.Pair<kotlin.String, kotlin.String> -> pair3.first }
            val extraKeys = PaymentChipUiLogic.overflowKeys(availableKeys)
            buildJsonArray(extraKeys) { getExtraPaymentMethodsLambda33(availableChoices, this, it) }
        } catch (e: Exception) {
            log.warn("getExtraPaymentMethods falhou: {}", e.message)
            "[]"
        }
    }

    /**
     * Consulta produto(s) pelo mesmo filtro da barra de pesquisa.
     */
    fun lookupProductPrices(
        query: String,
        category: String = "Todas",
        onlyStock: Boolean = false,
        representadaId: String = "",
        representadaNome: String = "",
        representadaFantasia: String = "",
        warehouseId: String = "",
    ): String {
        return try {
            val normalized = query.trim()
            // Blank input is rejected before searching, so an empty query never lists the whole
            // catalogue.
            if (normalized.isEmpty()) {
                return "{\"ok\":false,\"error\":\"Informe codigo, SKU ou nome.\",\"items\":[]}"
            }
            val resultsJson =
                searchProducts(
                    query = normalized,
                    category = category,
                    onlyStock = onlyStock,
                    representadaId = representadaId,
                    representadaNome = representadaNome,
                    representadaFantasia = representadaFantasia,
                    warehouseId = warehouseId,
                )
            // The search result is parsed only to test for emptiness; the original string is
            // embedded unchanged in the response.
            val results = Json.parseToJsonElement(resultsJson).jsonArray
            if (results.isEmpty()) {
                // The query is escaped before being embedded in the message, so quotes or
                // backslashes typed by the user can't break the JSON.
                return "{\"ok\":false,\"error\":\"Nenhum produto encontrado para \\\"${escJson(normalized)}\\\".\",\"items\":[]}"
            }
            "{\"ok\":true,\"items\":$resultsJson}"
        } catch (e: Exception) {
            log.warn("lookupProductPrices falhou: {}", e.message)
            "{\"ok\":false,\"error\":\"${escJson(e.message.orEmpty())}\",\"items\":[]}"
        }
    }

    fun getCashDrawerStatus(): String {
        return try {
            // Only the exact string "1" counts as open; a missing key or any other value reads as
            // closed.
            val open = localStore.getSyncMeta("cash.open") == "1"
            val initial = cashMetaDecimal("cash.initial")
            val supplies = cashMetaDecimal("cash.supplies")
            val withdraws = cashMetaDecimal("cash.withdraws")
            val sales = cashMetaDecimal("cash.sales")
            val pixSales = cashMetaDecimal("cash.pix_sales")
            val creditSales = cashMetaDecimal("cash.credit_sales")
            val debitSales = cashMetaDecimal("cash.debit_sales")
            // Card sales are credit plus debit, rounded half-up to two decimals. Example: 12.345
            // plus 0 gives 12.35.
            val cardSales = creditSales.add(debitSales).setScale(2, RoundingMode.HALF_UP)
            val salesGross = cashMetaDecimal("cash.gross_sales")
            val refunds = cashMetaDecimal("cash.refunds")
            val cancellations = cashMetaDecimal("cash.cancellations")
            // Expected drawer cash is derived from the opening amount, supplies, cash sales,
            // withdrawals, refunds and cancellations only; pix and card sales never enter it
            // because they don't put money in the drawer.
            val expected = offlineCashDrawerExpected(initial, supplies, sales, withdraws, refunds, cancellations)
            val snapshot = configSnapshot()
            // The shift totals are floored at the cash-session values, so the "All" fields never
            // report less than the current drawer's refunds or cancellations.
            val refundsAll = cashMetaDecimal("shift.refunds").max(refunds)
            val cancellationsAll = cashMetaDecimal("shift.cancellations").max(cancellations)
            val discounts = cashMetaDecimal("cash.discounts")
            // Net sales are clamped at zero, so discounts larger than gross sales yield "0.00",
            // never a negative. Example: gross 10.00 minus discounts 12.50 gives 0.00.
            val salesNet = salesGross.subtract(discounts).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
            val salesByMethod =
                buildSalesByMethod(
                    sales,
                    pixSales,
                    creditSales,
                    debitSales,
                    refunds,
                    cancellations,
                )
            val methodsJson = jsonMoneyMap(salesByMethod)
            val openedAt = localStore.getSyncMeta("cash.opened_at").orEmpty()
            return "{\"open\":$open," +
                "\"openedAt\":\"${escJson(openedAt)}\"," +
                "\"initial\":\"${initial.toPlainString()}\"," +
                "\"supplies\":\"${supplies.toPlainString()}\"," +
                "\"withdraws\":\"${withdraws.toPlainString()}\"," +
                "\"cashSales\":\"${sales.toPlainString()}\"," +
                "\"pixSales\":\"${pixSales.toPlainString()}\"," +
                "\"creditSales\":\"${creditSales.toPlainString()}\"," +
                "\"debitSales\":\"${debitSales.toPlainString()}\"," +
                "\"cardSales\":\"${cardSales.toPlainString()}\"," +
                "\"grossSales\":\"${salesGross.toPlainString()}\"," +
                "\"netSales\":\"${salesNet.toPlainString()}\"," +
                "\"refunds\":\"${refunds.toPlainString()}\"," +
                "\"cancellations\":\"${cancellations.toPlainString()}\"," +
                "\"refundsAll\":\"${refundsAll.toPlainString()}\"," +
                "\"cancellationsAll\":\"${cancellationsAll.toPlainString()}\"," +
                "\"expected\":\"${expected.toPlainString()}\"," +
                "\"operatorName\":\"${escJson(snapshot?.operatorUserName.orEmpty())}\"," +
                "\"lastClosedAt\":\"${escJson(localStore.getSyncMeta("cash.last_reducao_z_at").orEmpty())}\"," +
                "\"canOperateCashier\":${canOperateCashier()}," +
                "\"salesByMethod\":$methodsJson}"
        } catch (e: Exception) {
            log.warn("getCashDrawerStatus falhou: {}", e.message)
            "{\"open\":false,\"initial\":\"0\",\"supplies\":\"0\",\"withdraws\":\"0\",\"cashSales\":\"0\",\"expected\":\"0\"}"
        }
    }

    fun openCashDrawer(initialAmount: String): String {
        return try {
            // Users without cashier permission get a forwarding response instead of an error, and
            // nothing is written.
            if (!canOperateCashier()) return sellerForwardToCashierJson()
            // A second open is refused while "cash.open" is "1"; reopening would zero every
            // running total of the active session.
            if (localStore.getSyncMeta("cash.open") == "1") {
                return "{\"ok\":false,\"error\":\"Caixa ja esta aberto neste terminal.\"}"
            }
            // Negative or unparseable-to-negative amounts open the drawer with 0.00; the value is
            // stored at two decimals, so "50" becomes "50.00".
            val value = parseMoney(initialAmount).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
            val nowIso = Instant.now().toString()
            // All counters are reset before the shift record is saved; if a write throws midway,
            // the meta keys may be partly reset while no shift record exists.
            setCashMeta("cash.open", "1")
            setCashMeta("cash.opened_at", nowIso)
            setCashMeta("cash.initial", value.toPlainString())
            setCashMeta("cash.supplies", "0")
            setCashMeta("cash.withdraws", "0")
            setCashMeta("cash.sales", "0")
            setCashMeta("cash.pix_sales", "0")
            setCashMeta("cash.credit_sales", "0")
            setCashMeta("cash.debit_sales", "0")
            setCashMeta("cash.gross_sales", "0")
            setCashMeta("cash.discounts", "0")
            setCashMeta("cash.refunds", "0")
            setCashMeta("cash.cancellations", "0")
            // Any further keys returned by offlineCashOpenExtraZeroKeys are also zeroed here, so
            // totals carried over from a previous session don't leak into the new one.
            for (k in offlineCashOpenExtraZeroKeys()) {
                setCashMeta(k, "0")
            }
            localStore.saveCashierShiftOpened(
                OfflineCashierShiftOpenedPayloadV1(
                    openedAt = nowIso,
                    operatorLogin = localStore.getSyncMeta("login_last_email"),
                    initialAmount = value.toPlainString(),
                ),
            )
            // A sync is requested so the newly opened shift is sent without waiting for the next
            // sale.
            PdvOfflineAppContext.requestBackgroundSyncAfterSale()
            "{\"ok\":true,\"message\":\"Caixa aberto com R$ ${value.toPlainString()}.\"}"
        } catch (e: Exception) {
            log.error("openCashDrawer falhou: {}", e.message, e)
            "{\"ok\":false,\"error\":\"${escJson(e.message.orEmpty())}\"}"
        }
    }

    fun listCashierAuthorizers(): String {
        return try {
            val authorizers = configSnapshot()?.cashierAuthorizers.orEmpty()
            buildJsonArray(authorizers) { listCashierAuthorizersLambda34(this, it) }
        } catch (e: Exception) {
            log.error("listCashierAuthorizers falhou: {}", e.message, e)
            "[]"
        }
    }

}
