/*
 * Connects a web checkout screen to local storage, the offline sale service and the ERP client.
 * Each public method takes plain strings and returns a hand-built JSON string (or a simple value),
 * catching exceptions so the screen gets a usable answer instead of an error. Cash-drawer figures
 * live as decimal strings under "cash.*" sync-meta keys: openCashDrawer zeroes them,
 * registerCashMovement and finalizeSale add to them, getCashDrawerStatus reads them, and
 * closeCashDrawer turns them into shift-closed and reducao Z payloads before marking the drawer
 * closed. ERP calls run on netExecutor and are abandoned after 2500 ms with a fallback result,
 * while quotation printing runs on its own pool and is polled by job id. Settings such as
 * warehouses, sellers, authorizers and payment labels are re-read from the stored config snapshot
 * on every call.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.hardware.ReceiptPrinter
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import java.math.BigDecimal
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import br.com.torlevel.pdvoffline.PdvOfflineBuildInfo
import br.com.torlevel.pdvoffline.storage.OfflineCashierShiftOpenedPayloadV1
import br.com.torlevel.pdvoffline.storage.offlineCashDrawerExpected
import br.com.torlevel.pdvoffline.storage.offlineCashOpenExtraZeroKeys
import java.math.RoundingMode
import java.time.Instant
import javafx.application.Platform
import kotlinx.serialization.json.jsonArray
import br.com.torlevel.pdvoffline.auth.CashierOfflineAuthorization
import br.com.torlevel.pdvoffline.storage.OfflineCashierMovementPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineCashierShiftClosedPayloadV1
import br.com.torlevel.pdvoffline.storage.OfflineReducaoZPayloadV1
import br.com.torlevel.pdvoffline.storage.offlineCashDrawerResultLabel
import br.com.torlevel.pdvoffline.domain.CheckoutDocumentAdjust
import br.com.torlevel.pdvoffline.domain.model.CashbackInfo
import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.domain.model.PaymentState
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.domain.model.SaleStatus
import br.com.torlevel.pdvoffline.sync.CashbackBalanceResult
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.hardware.NonFiscalReceiptLayout
import br.com.torlevel.pdvoffline.hardware.ReceiptPrintMode
import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1
import br.com.torlevel.pdvoffline.sync.QuotationDetailResult
import br.com.torlevel.pdvoffline.hardware.LabelLayoutCatalog
import br.com.torlevel.pdvoffline.hardware.LabelPrinter
import br.com.torlevel.pdvoffline.sync.OpenQuotationsResult
import java.util.LinkedHashMap
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import br.com.torlevel.pdvoffline.storage.offlineClosureMethodLabels
import br.com.torlevel.pdvoffline.storage.offlineNormalizePaymentMethodCode
import br.com.torlevel.pdvoffline.sync.WarehouseTransferRequestResult
import java.util.concurrent.Callable
import br.com.torlevel.pdvoffline.storage.CatalogProductRow
import br.com.torlevel.pdvoffline.storage.offlineKnownMethodSalesMetaKeys
import br.com.torlevel.pdvoffline.storage.offlineMethodSalesMetaKey
import java.util.Locale
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import br.com.torlevel.pdvoffline.storage.BranchStockInfo
import br.com.torlevel.pdvoffline.sync.OpenQuotationRow
import br.com.torlevel.pdvoffline.sync.QuotationItemRow

/**
 * The only state kept between calls is the print-job map and the two thread pools. Everything else
 * is read from or written to localStore on each call, so several instances over the same store
 * would see the same cash figures.
 */
class PdvWebBridge(
    private val localStore: LocalStore,
    private val posService: PosOfflineService,
) {
    private val log = LoggerFactory.getLogger(PdvWebBridge::class.java)

    companion object {
        private const val META_CASH_INITIAL = "cash.initial"
        private const val META_CASH_OPENED_AT = "cash.opened_at"
        private const val META_CASH_OPEN = "cash.open"
        private const val META_CASH_SUPPLIES = "cash.supplies"
        private const val META_CASH_WITHDRAWS = "cash.withdraws"
        private const val META_CASH_SALES = "cash.sales"
        private const val META_CASH_PIX = "cash.pix_sales"
        private const val META_CASH_CREDIT = "cash.credit_sales"
        private const val META_CASH_DEBIT = "cash.debit_sales"
        private const val META_CASH_GROSS = "cash.gross_sales"
        private const val META_CASH_DISCOUNTS = "cash.discounts"
        private const val META_CASH_REFUNDS = "cash.refunds"
        private const val META_CASH_CANCELLATIONS = "cash.cancellations"
        private const val META_CASH_LAST_Z_AT = "cash.last_reducao_z_at"

        /** Mensagens curtas para o operador (sem texto técnico). */
        const val NO_WAREHOUSE_SALE_MSG =
            "Cadastre um depósito no ERP para esta empresa antes de vender. O catálogo continua visível; o depósito é só o destino da baixa de estoque."
        const val NO_WAREHOUSE_QUOTE_MSG =
            "Cadastre um depósito no ERP para sincronizar o orçamento. Você já pode montar a lista de produtos."

        /** Tempo máximo de bloqueio de uma chamada de rede. */
        private const val NET_CALL_MAX_BLOCK_MS = 2500L
    }

    /** Impressão do orçamento. */
    internal var quotationPrinter: (ReceiptPrinter.QuotationPrintData) -> String = ReceiptPrinter::printQuotationReceipt

    /**
     * It ignores unknown keys and is lenient, so extra or loosely formatted fields from the screen
     * or stored outbox payloads do not break decoding. It is used for sale payloads, label
     * requests, close-count input, parseSimpleJson and parseArray.
     */
    private val payloadJson = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * A cached pool creates threads as ERP calls arrive. Daemon threads let the JVM exit while a
     * slow call is still blocked, and callOffFxThread cancels with interrupt when it gives up
     * waiting.
     */
    private val netExecutor = Executors.newCachedThreadPool { r ->
        Thread(r, "pdv-bridge-net").apply { isDaemon = true }
    }

    /** Pool exclusivo da impressão — uma tarefa lenta nunca segura outra impressão. */
    private val printExecutor = Executors.newCachedThreadPool { r ->
        Thread(r, "pdv-bridge-print").apply { isDaemon = true }
    }

    /**
     * Keys are the local quotation id for quotations saved here, or "erp-" plus the ERP number for
     * downloaded ones. retryQuotationPrint reuses an entry, so a reprint prints the same stored
     * data.
     */
    private val quotationPrintJobs = java.util.concurrent.ConcurrentHashMap<String, QuotationPrintJob>()

    /** Tempo máximo de espera por uma impressão, contado desde o início. */
    internal var quotationPrintTimeoutMs: Long = 20_000L

    /**
     * Resets the job to pending, stamps its start time and registers it under jobId before
     * submitting, so a status poll that arrives right after the id is returned already finds it.
     * The worker writes done or failed only while the state is still pending. That way a timeout
     * already reported by quotationPrintStatus stays in place even if the printer answers later.
     */
    private fun startQuotationPrint(jobId: String, job: QuotationPrintJob) {
        job.state = "pending"
        job.message = ""
        job.startedAt = System.currentTimeMillis()
        quotationPrintJobs[jobId] = job
        // The submit returns at once. Callers hand the job id back to the screen, which then polls
        // quotationPrintStatus instead of waiting here.
        printExecutor.submit {
            try {
                val msg = quotationPrinter(job.data)
                // Não sobrescreve um timeout já reportado à tela
                if (job.state == "pending") { job.message = msg; job.state = "done" }
            } catch (e: Throwable) {
                log.error("Impressão do orçamento falhou (orçamento salvo): {}", e.message, e)
                // The exception's class name is used when it has no message, so the status shows
                // some text for the failure. Catching Throwable also covers errors raised by the
                // printer code.
                if (job.state == "pending") { job.message = e.message ?: e.javaClass.simpleName; job.state = "failed" }
            }
        }
    }

    /** Consulta o estado de uma impressão de orçamento. */
    fun quotationPrintStatus(jobId: String): String {
        // Ids are trimmed the same way as in retryQuotationPrint. An unknown id reports failed
        // rather than pending, so a poller stops asking.
        val job = quotationPrintJobs[jobId.trim()]
            ?: return """{"state":"failed","message":"Impressão não encontrada."}"""
        // The timeout is checked only when someone polls, and the print thread is not interrupted.
        // Example: timeout 20000, poll 20001 ms after start → failed with "a impressora não
        // respondeu em 20s". The seconds come from integer division, so 2500 ms would show "2s".
        if (job.state == "pending" &&
            System.currentTimeMillis() - job.startedAt > quotationPrintTimeoutMs
        ) {
            job.state = "failed"
            job.message = "a impressora não respondeu em ${quotationPrintTimeoutMs / 1000}s"
        }
        // State is read once into a local, so the returned JSON uses a single consistent value
        // even if the print thread changes it meanwhile.
        val state = job.state
        val message = escJson(job.message)
        return """{"state":"$state","message":"$message"}"""
    }

    /** Reimprime um orçamento a partir dos dados já guardados na impressão. */
    fun retryQuotationPrint(jobId: String): String {
        // A retry prints the QuotationPrintData kept in the job, so the ERP is not queried again.
        // startQuotationPrint resets the state and start time, which restarts the timeout window.
        val job = quotationPrintJobs[jobId.trim()]
            ?: return """{"ok":false,"error":"Orçamento não encontrado para reimpressão."}"""
        startQuotationPrint(jobId.trim(), job)
        return """{"ok":true,"printJobId":"${escJson(jobId.trim())}"}"""
    }

    /**
     * Re-parsed from the "pdv_config_snapshot" meta on every call, so a sync that rewrites it
     * takes effect on the next bridge call. Every caller handles a null result with defaults.
     */
    private fun configSnapshot(): PdvConfigSnapshot? =
        PdvConfigSnapshot.fromJsonOrNull(localStore.getSyncMeta("pdv_config_snapshot"))

    /**
     * Only an explicit false blocks cashier actions. A missing snapshot or a null flag both allow
     * them.
     */
    private fun canOperateCashier(): Boolean =
        configSnapshot()?.canOperateCashier != false

    /**
     * Returned unchanged by openCashDrawer, registerCashMovement, closeCashDrawer and finalizeSale
     * when canOperateCashier is false. It is checked before any drawer state is read.
     */
    private fun sellerForwardToCashierJson(): String =
        """{"ok":false,"error":"Encaminhe o cliente ao caixa para finalizar"}"""

    /**
     * Collects terminal, operator, payment, warehouse, seller and representative settings into one
     * object for the checkout screen. On any exception it returns a fixed object with the same
     * keys, empty lists and canOperateCashier true.
     */
    fun getCheckoutConfig(): String =
        try {
            val snap = configSnapshot()
            val reps = snap?.representadas.orEmpty()
            // True only when exactly one representada is configured and it is the company
            // fallback. In that case it becomes defaultRepresentadaId, and searchProducts and
            // finalizeSale ignore any id the screen sends.
            val companyFallbackOnly = reps.size == 1 && reps.first().isCompanyFallback
            val warehouses = snap?.warehouses.orEmpty()
            val whJson = buildJsonArray(warehouses) { checkoutWarehouseJson(it) }
            val repJson = buildJsonArray(reps) { checkoutRepresentadaJson(it) }
            val representantes = snap?.representantes.orEmpty()
            val repEnJson = buildJsonArray(representantes) { checkoutRepresentanteJson(it) }
            val storedWh = localStore.getSyncMeta("pdv_selected_warehouse_id")?.trim().orEmpty()
            // Prefers the stored selection while it is still in the configured list, otherwise the
            // first configured warehouse, otherwise "". Example: stored "7" with warehouses 3 and
            // 5 → "3".
            val defaultWh = warehouses.find { it.id == storedWh }?.id
                ?: warehouses.firstOrNull()?.id.orEmpty()
            val defaultRep = if (companyFallbackOnly) reps.firstOrNull()?.id.orEmpty() else ""
            val pixKey = snap?.pixManualKey.orEmpty()
            val cashbackActive = snap?.cashbackModuleActive == true
            val operatorId = snap?.operatorUserId.orEmpty()
            val operatorName = snap?.operatorUserName.orEmpty()
            val sellersJson = buildJsonArray(snap?.sellers.orEmpty()) { checkoutSellerJson(it) }
            val canOperate = snap?.canOperateCashier != false
            buildString {
                // String values pass through escJson. Booleans and the warehouse count are written
                // raw, and the nested lists are already JSON arrays.
                append("{\"terminalId\":\"${escJson(PdvOfflineAppContext.terminalId)}\"")
                append(",\"terminalDisplayName\":\"${escJson(PdvOfflineAppContext.terminalDisplayName())}\"")
                append(",\"pixManualKey\":\"${escJson(pixKey)}\"")
                append(",\"defaultWarehouseId\":\"${escJson(defaultWh)}\"")
                append(",\"defaultRepresentadaId\":\"${escJson(defaultRep)}\"")
                append(",\"companyFallbackOnly\":$companyFallbackOnly")
                append(",\"cashbackModuleActive\":$cashbackActive")
                append(",\"operatorUserId\":\"${escJson(operatorId)}\"")
                append(",\"operatorUserName\":\"${escJson(operatorName)}\"")
                append(",\"canOperateCashier\":$canOperate")
                append(",\"hasWarehouses\":${warehouses.isNotEmpty()}")
                append(",\"warehouseCount\":${warehouses.size}")
                append(",\"sellers\":$sellersJson")
                append(",\"warehouses\":$whJson")
                append(",\"representadas\":$repJson")
                append(",\"representantes\":$repEnJson}")
            }
        } catch (e: Exception) {
            log.error("getCheckoutConfig falhou: {}", e.message, e)
            """{"terminalId":"","terminalDisplayName":"","pixManualKey":"","defaultWarehouseId":"","defaultRepresentadaId":"","companyFallbackOnly":false,"cashbackModuleActive":false,"operatorUserId":"","operatorUserName":"","canOperateCashier":true,"hasWarehouses":false,"warehouseCount":0,"sellers":[],"warehouses":[],"representadas":[],"representantes":[]}"""
        }

    fun searchProducts(
        query: String,
        category: String,
        onlyStock: Boolean,
        representadaId: String = "",
        representadaNome: String = "",
        representadaFantasia: String = "",
        warehouseId: String = "",
    ): String = try {
        // A blank category or "Todas" means no category filter.
        val cat = if (category.isBlank() || category == "Todas") null else category
        val snap = configSnapshot()
        val reps = snap?.representadas.orEmpty()
        val companyFallbackOnly = reps.size == 1 && reps.first().isCompanyFallback
        // "", "0" and "self" all mean "no representada chosen".
        val repId = representadaId.trim().let { if (it.isEmpty() || it == "0" || it == "self") null else it }
        // In company-fallback mode the representada filter is dropped, so the whole local catalog
        // stays searchable.
        val filterRepId = if (companyFallbackOnly) null else repId
        // The name and trade name are passed only alongside an id filter. Without an id they are
        // ignored even if the screen sends them.
        val filterRepName = if (filterRepId != null) representadaNome.trim().takeIf { it.isNotEmpty() } else null
        val filterRepFantasia = if (filterRepId != null) representadaFantasia.trim().takeIf { it.isNotEmpty() } else null
        // warehouseId não é usado no filtro do catálogo.
        val rows = localStore.searchCatalog(
            query,
            120,
            cat,
            filterRepId,
            filterRepName,
            filterRepFantasia,
            onlyStock,
        )
        // At most 120 rows come back, each encoded by encodeProduct. Any exception yields "[]",
        // which callers cannot tell apart from "no match".
        buildJsonArray(rows) { searchProductJson(it) }
    } catch (e: Exception) {
        log.error("searchProducts falhou: {}", e.message, e)
        "[]"
    }

    fun getCategories(): String = try {
        val cats = localStore.distinctCatalogCategories()
        buildJsonArray(cats) { categoryJson(it) }
    } catch (e: Exception) {
        log.error("getCategories falhou: {}", e.message)
        "[]"
    }


    /**
     * Any exception from the store is reported as 0.
     */
    fun getProductCount(): Int = try {
        localStore.countCatalogProducts()
    } catch (e: Exception) {
        0
    }

    // Only a known, non-empty, non-"0" warehouse is stored; anything else clears the selection.
    fun setSelectedWarehouse(warehouseId: String): Boolean {
        return try {
            val trimmed = warehouseId.trim()
            val configuredList = configSnapshot()
                ?.warehouses
                .orEmpty()
            val valid = configuredList.any { warehouse: NamedOption -> warehouse.id == trimmed && trimmed.isNotEmpty() && trimmed != "0" }
            val finalValue = if (valid) trimmed else ""
            // The meta is written on every call, valid or not. With no snapshot the list is empty,
            // so the call clears the selection and returns false.
            localStore.setSyncMeta("pdv_selected_warehouse_id", finalValue)
            valid
        } catch (e: Exception) {
            log.warn("setSelectedWarehouse falhou: {}", e.message)
            false
        }
    }

    /**
     * Returns "[]" when there is no snapshot or the query is not long or specific enough for
     * CustomerSearchUiLogic. Otherwise it returns the first 48 matching customers in snapshot
     * order, each encoded by encodeCustomer.
     */
    fun searchCustomers(query: String): String {
        return try {
            val snapshot = configSnapshot() ?: return "[]"
            val normalizedQuery = query.trim()
            if (!CustomerSearchUiLogic.shouldShowSuggestions(normalizedQuery)) {
                return "[]"
            }
            val inputs =
                snapshot.customers
                    .filter { customer: NamedOption -> CustomerSearchUiLogic.customerOptionMatches(customer, normalizedQuery) }
                    .take(48)
            buildJsonArray(inputs) { searchCustomerJson(it) }
        } catch (e: Exception) {
            log.error("searchCustomers falhou: {}", e.message, e)
            "[]"
        }
    }

    fun getSyncStatus(): String = WorkspaceStatusCache.syncStatusJson()

    fun getWorkspaceStatus(): String = WorkspaceStatusCache.workspaceStatusJson()

    fun getInstalledAppVersion(): String = PdvOfflineBuildInfo.version

    /**
     * Platform.runLater only queues the work on the JavaFX thread, so true means "queued", not
     * "dismissed". It returns false only when queuing itself throws.
     */
    fun dismissAppUpdateBanner(): Boolean {
        return try {
            Platform.runLater { PdvUpdateNotifier.dismissFromUi() }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun startAppUpdateDownload(): Boolean {
        return try {
            Platform.runLater { PdvUpdateNotifier.startDownloadFromUi() }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * When selectMainTab is null, nothing happens and the method still returns true.
     */
    fun openHistoryTab(): Boolean {
        return try {
            PdvOfflineAppContext.selectMainTab?.invoke(PdvOfflineAppContext.TAB_HISTORICO)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Maps each default chip to a configured payment key, lists the remaining keys chosen by
     * PaymentChipUiLogic.overflowKeys as "extra", and adds a key-to-label object covering every
     * available choice. Chips, extra list and labels all come from the same
     * availablePaymentChoices result, so they agree with each other.
     */
    fun getPaymentChipsConfig(): String {
        return try {
            val snapshot = configSnapshot()
            val availableChoices = availablePaymentChoices(snapshot)
            val availableKeys = availableChoices.map { it.first }
            val chipsArray =
                buildJsonArray(PaymentChipUiLogic.defaultChips) { paymentChipJson(availableKeys, availableChoices, it) }
            val extraKeys = PaymentChipUiLogic.overflowKeys(availableKeys)
            val extraArray =
                buildJsonArray(extraKeys) { paymentMethodJson(availableChoices, it) }
            val labelsObj =
                availableChoices.joinToString(prefix = "{", postfix = "}", separator = ",") { paymentLabelEntryJson(it) }
            "{\"chips\":$chipsArray,\"extra\":$extraArray,\"labels\":$labelsObj}"
        } catch (e: Exception) {
            log.warn("getPaymentChipsConfig falhou: {}", e.message)
            "{\"chips\":[],\"extra\":[],\"labels\":{}}"
        }
    }

    /**
     * Produces the same list as the "extra" field of getPaymentChipsConfig, with the same key and
     * label shape, for screens that need only that part.
     */
    fun getExtraPaymentMethods(): String {
        return try {
            val snapshot = configSnapshot()
            val availableChoices = availablePaymentChoices(snapshot)
            val availableKeys = availableChoices.map { it.first }
            val extraKeys = PaymentChipUiLogic.overflowKeys(availableKeys)
            buildJsonArray(extraKeys) { extraPaymentMethodJson(availableChoices, it) }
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
            // A blank query is rejected here rather than passed on, because the catalog search
            // would otherwise run with an empty text.
            val normalized = query.trim()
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
            // searchProducts catches its own errors and returns "[]". A failed search therefore
            // ends up in the "not found" message, not in this method's catch.
            val results = Json.parseToJsonElement(resultsJson).jsonArray
            if (results.isEmpty()) {
                // The trimmed query is escaped and wrapped in escaped quotes inside the message.
                return "{\"ok\":false,\"error\":\"Nenhum produto encontrado para \\\"${escJson(normalized)}\\\".\",\"items\":[]}"
            }
            "{\"ok\":true,\"items\":$resultsJson}"
        } catch (e: Exception) {
            log.warn("lookupProductPrices falhou: {}", e.message)
            "{\"ok\":false,\"error\":\"${escJson(e.message.orEmpty())}\",\"items\":[]}"
        }
    }

    /**
     * Reads every cash counter from sync meta. A missing key parses as 0, so a terminal that never
     * opened a drawer reports all zeros with open false.
     */
    fun getCashDrawerStatus(): String {
        return try {
            val open = localStore.getSyncMeta("cash.open") == "1"
            val initial = cashMetaDecimal("cash.initial")
            val supplies = cashMetaDecimal("cash.supplies")
            val withdraws = cashMetaDecimal("cash.withdraws")
            val sales = cashMetaDecimal("cash.sales")
            val pixSales = cashMetaDecimal("cash.pix_sales")
            val creditSales = cashMetaDecimal("cash.credit_sales")
            val debitSales = cashMetaDecimal("cash.debit_sales")
            // Card sales shown to the screen are credit plus debit. Example: 120.00 credit and
            // 30.50 debit → 150.50.
            val cardSales = creditSales.add(debitSales).setScale(2, RoundingMode.HALF_UP)
            val salesGross = cashMetaDecimal("cash.gross_sales")
            val refunds = cashMetaDecimal("cash.refunds")
            val cancellations = cashMetaDecimal("cash.cancellations")
            // The expected drawer cash is computed by offlineCashDrawerExpected from the same six
            // figures closeCashDrawer uses, so the status screen and the closing show the same
            // number.
            val expected = offlineCashDrawerExpected(initial, supplies, sales, withdraws, refunds, cancellations)
            val snapshot = configSnapshot()
            // The "All" figures take the larger of the shift.* and cash.* counters, so they never
            // show less than the current drawer's own refunds or cancellations.
            val refundsAll = cashMetaDecimal("shift.refunds").max(refunds)
            val cancellationsAll = cashMetaDecimal("shift.cancellations").max(cancellations)
            val discounts = cashMetaDecimal("cash.discounts")
            // Net sales are gross minus discounts, floored at zero. Example: gross 150.00 and
            // discounts 20.00 → 130.00; discounts of 200.00 → 0.00.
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
            // In salesByMethod the cash entry is net of refunds and cancellations, unlike the raw
            // cashSales field above it.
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
            // The fallback holds only a subset of the normal fields and reports the drawer closed.
            log.warn("getCashDrawerStatus falhou: {}", e.message)
            "{\"open\":false,\"initial\":\"0\",\"supplies\":\"0\",\"withdraws\":\"0\",\"cashSales\":\"0\",\"expected\":\"0\"}"
        }
    }

    fun openCashDrawer(initialAmount: String): String {
        return try {
            if (!canOperateCashier()) return sellerForwardToCashierJson()
            // A second open is refused, so the running counters are not reset in the middle of a
            // shift.
            if (localStore.getSyncMeta("cash.open") == "1") {
                return "{\"ok\":false,\"error\":\"Caixa ja esta aberto neste terminal.\"}"
            }
            // Negative or unparsable amounts become 0.00. Example: "12,5" → 12.50, "-3" → 0.00.
            val value = parseMoney(initialAmount).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
            val nowIso = Instant.now().toString()
            // Opening resets every counter to "0", including the extra keys from
            // offlineCashOpenExtraZeroKeys. That reset is the only place where figures from the
            // previous shift are cleared, because closeCashDrawer leaves them in place.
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
            for (k in offlineCashOpenExtraZeroKeys()) {
                setCashMeta(k, "0")
            }
            // openedBy comes from the "login_last_email" meta and may be null.
            localStore.saveCashierShiftOpened(
                OfflineCashierShiftOpenedPayloadV1(
                    openedAt = nowIso,
                    openedBy = localStore.getSyncMeta("login_last_email"),
                    initialCash = value.toPlainString(),
                ),
            )
            // Asks for a background sync so the shift-opened event is sent without waiting for the
            // next sale.
            PdvOfflineAppContext.requestBackgroundSyncAfterSale()
            "{\"ok\":true,\"message\":\"Caixa aberto com R$ ${value.toPlainString()}.\"}"
        } catch (e: Exception) {
            log.error("openCashDrawer falhou: {}", e.message, e)
            "{\"ok\":false,\"error\":\"${escJson(e.message.orEmpty())}\"}"
        }
    }

    /**
     * Lists the cashier authorizers from the config snapshot, or "[]" when there are none or an
     * error occurs.
     */
    fun listCashierAuthorizers(): String {
        return try {
            val authorizers = configSnapshot()?.cashierAuthorizers.orEmpty()
            buildJsonArray(authorizers) { cashierAuthorizerJson(it) }
        } catch (e: Exception) {
            log.error("listCashierAuthorizers falhou: {}", e.message, e)
            "[]"
        }
    }

    /**
     * Records a supply or a withdrawal in order: cashier permission, drawer open, positive amount,
     * then supervisor authorization. The counter is updated only after all four pass. The movement
     * is then saved to the outbox and a sync is requested.
     */
    fun registerCashMovement(
            movementType: String,
            amount: String,
            note: String = "",
            authorizerId: String = "",
            credential: String = "",
            authMethod: String = "pin",
    ): String {
        return try {
            if (!canOperateCashier()) {
                return sellerForwardToCashierJson()
            }
            if (localStore.getSyncMeta("cash.open") != "1") {
                val label =
                    if (movementType.equals("supply", true)) "suprimento" else "sangria"
                return """{"ok":false,"error":"Abra o caixa antes de lancar $label."}"""
            }
            // Only "supply" or "suprimento", case-insensitive, count as a supply. Any other type,
            // such as "abc", is recorded as a withdrawal.
            val isSupply = movementType.equals("supply", true) || movementType.equals("suprimento", true)
            // parseMoney turns garbage into 0, so an unparsable amount is rejected by the "greater
            // than zero" check below.
            val amt = parseMoney(amount).setScale(2, RoundingMode.HALF_UP)
            if (amt <= BigDecimal.ZERO) {
                return """{"ok":false,"error":"Informe valor maior que zero."}"""
            }
            // The timestamp and the canonical amount string passed to authorize are the same
            // values stored in the movement payload, next to the proof's authorizer, method, nonce
            // and hex.
            val createdAt = Instant.now().toString()
            val amountCanonical = amt.toPlainString()
            val type = if (isSupply) "supply" else "withdraw"
            val authorizer = resolveCashierAuthorizer(authorizerId)
            val auth =
                CashierOfflineAuthorization.authorize(
                    authorizer,
                    credential,
                    authMethod,
                    type,
                    amountCanonical,
                    createdAt,
                )
            // Both ok and a non-null proof are required. The proof's fields are read unchecked
            // further down.
            if (!auth.ok || auth.proof == null) {
                val err = escJson(auth.error ?: "Autorizacao de supervisor obrigatoria.")
                return """{"ok":false,"error":"$err"}"""
            }
            val key = if (isSupply) "cash.supplies" else "cash.withdraws"
            // Example: withdrawals at 50.00 plus a 20 withdrawal → "cash.withdraws" becomes 70.00.
            val next = cashMetaDecimal(key).add(amt).setScale(2, RoundingMode.HALF_UP)
            setCashMeta(key, next.toPlainString())
            val movement =
                OfflineCashierMovementPayloadV1(
                    movementType = type,
                    amount = amountCanonical,
                    note = note.trim(),
                    createdAt = createdAt,
                    authorizedBy = auth.proof.authorizerId,
                    authMethod = auth.proof.method,
                    authNonce = auth.proof.nonce,
                    authProof = auth.proof.hex,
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
        // The configured id must also parse as an Int, since the Authorizer type carries a numeric
        // id.
        val userId = row.id.toIntOrNull() ?: return null
        return CashierOfflineAuthorization.Authorizer(
            id = userId,
            name = row.name,
            hasPin = row.hasPin,
            pinHash = row.pinHash,
            passwordHash = row.passwordHash,
        )
    }

    /**
     * Closes the shift. It parses the counted amounts, computes expected cash and the difference,
     * and builds a shift-closed payload and a reducao Z payload. It saves both, sets "cash.open"
     * to "0", records the closing time, and returns the cash, PIX and card differences to the
     * screen.
     */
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
            // countedAmount is either a JSON object with per-method counts and notes, or a plain
            // cash amount. In the plain case countedPix and countedCard give the other two
            // figures.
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
            val refundsAll = cashMetaDecimal("shift.refunds").max(refunds)
            val cancellationsAll = cashMetaDecimal("shift.cancellations").max(cancellations)
            val netSales = grossSales.subtract(discounts).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
            // Expected cash uses the drawer's own refunds and cancellations, while the shift
            // payload below reports the larger "All" figures.
            val expected = offlineCashDrawerExpected(initial, supplies, cashSales, withdraws, refunds, cancellations)
            val countedCash = counted.cash
            val countedPix = counted.pix
            val countedCard = counted.card
            // Example: expected 250.00 and counted 245.50 → difference -4.50.
            // offlineCashDrawerResultLabel turns that into the text shown in the message.
            val difference = countedCash.subtract(expected).setScale(2, RoundingMode.HALF_UP)
            val resultLabel = offlineCashDrawerResultLabel(difference)
            val closedAt = Instant.now().toString()
            val operatorName = configSnapshot()?.operatorUserName?.takeIf { it.isNotBlank() }
            val salesByMethod =
                buildSalesByMethod(cashSales, pixSales, creditSales, debitSales, refunds, cancellations)
            // For each closure method without a count, the system figure is used. Those methods
            // therefore show no difference in the payload.
            val countedByMethod = buildCountedByMethod(counted, salesByMethod, expected)
            val shift =
                OfflineCashierShiftClosedPayloadV1(
                    openedAt = openedAt,
                    closedAt = closedAt,
                    initialCash = initial.toPlainString(),
                    supplies = supplies.toPlainString(),
                    withdraws = withdraws.toPlainString(),
                    cashSales = cashSales.toPlainString(),
                    expectedCash = expected.toPlainString(),
                    countedCash = countedCash.toPlainString(),
                    difference = difference.toPlainString(),
                    countedByMethod = countedByMethod,
                    grossSales = grossSales.toPlainString(),
                    refunds = refundsAll.toPlainString(),
                    cancellations = cancellationsAll.toPlainString(),
                    operatorName = operatorName,
                    salesByMethod = salesByMethod,
                    notes = counted.notes,
                )
            val reducao =
                OfflineReducaoZPayloadV1(
                    generatedAt = closedAt,
                    openedAt = openedAt,
                    closedAt = closedAt,
                    grossSales = grossSales.toPlainString(),
                    discounts = discounts.toPlainString(),
                    netSales = netSales.toPlainString(),
                    cashSales = cashSales.toPlainString(),
                    supplies = supplies.toPlainString(),
                    withdraws = withdraws.toPlainString(),
                    expectedCash = expected.toPlainString(),
                )
            // Both payloads are saved before the drawer is marked closed. The counters themselves
            // are not reset here, so getCashDrawerStatus keeps showing the closed shift's totals
            // until the next open.
            localStore.saveCashierShiftClosed(shift)
            localStore.saveReducaoZ(reducao)
            setCashMeta("cash.open", "0")
            setCashMeta("cash.last_reducao_z_at", closedAt)
            PdvOfflineAppContext.requestBackgroundSyncAfterSale()
            // PIX is compared with recorded PIX sales, and card with credit plus debit. Example:
            // PIX sales 80.00 counted as 75.00 → pixDifference -5.00.
            val pixDiff = countedPix.subtract(pixSales).setScale(2, RoundingMode.HALF_UP)
            val cardExpected = creditSales.add(debitSales).setScale(2, RoundingMode.HALF_UP)
            val cardDiff = countedCard.subtract(cardExpected).setScale(2, RoundingMode.HALF_UP)
            """{"ok":true,"expected":"${expected.toPlainString()}","counted":"${countedCash.toPlainString()}","difference":"${difference.toPlainString()}","resultLabel":"${escJson(resultLabel)}","pixExpected":"${pixSales.toPlainString()}","pixCounted":"${countedPix.toPlainString()}","pixDifference":"${pixDiff.toPlainString()}","cardExpected":"${cardExpected.toPlainString()}","cardCounted":"${countedCard.toPlainString()}","cardDifference":"${cardDiff.toPlainString()}","message":"Fechamento concluido. $resultLabel."}"""
        } catch (e: Exception) {
            log.error("closeCashDrawer falhou: {}", e.message, e)
            """{"ok":false,"error":"${escJson(e.message ?: "")}"}"""
        }
    }

    // Reads the sale JSON, builds items and payments, applies discounts and additions,
    // checks cashback and the cash register, saves the sale and returns a JSON result.
    fun finalizeSale(saleJson: String): String {
        return try {
            if (!canOperateCashier()) {
                return sellerForwardToCashierJson()
            }
            // parseSimpleJson flattens top-level values to strings and keeps items and payments as
            // raw JSON text for parseArray.
            val root = parseSimpleJson(saleJson)
            val itemsArr = parseArray(root["items"] ?: "[]")
            // A missing quantity defaults to 1 and a missing price to 0. Unparsable values become
            // 0 through parseMoney.
            val items = itemsArr.map { m ->
                SaleItem(
                    productId = m["productId"] ?: "",
                    description = m["description"] ?: "",
                    quantity = parseMoney(m["quantity"] ?: "1"),
                    unitPrice = parseMoney(m["unitPrice"] ?: "0")
                )
            }
            if (items.isEmpty()) {
                return """{"ok":false,"error":"Carrinho vazio."}"""
            }
            val payArr = parseArray(root["payments"] ?: "[]")
            val paymentsRaw = payArr.map { m ->
                val method = normalizePaymentMethod(m["method"] ?: "cash")
                PaymentLine(
                    method = method,
                    amount = parseMoney(m["amount"] ?: "0"),
                    installments = m["installments"]?.toIntOrNull(),
                    notes = m["notes"]?.takeIf { it.isNotBlank() },
                    cardBrand = m["cardBrand"]?.takeIf { it.isNotBlank() },
                    state = PaymentState.CONFIRMADO
                )
            }
            if (paymentsRaw.isEmpty()) {
                return """{"ok":false,"error":"Informe ao menos uma forma de pagamento."}"""
            }
            // The subtotal is the sum of SaleItem.total over all lines, rounded to two decimals.
            val itemsSubtotal = items.fold(java.math.BigDecimal.ZERO) { acc, it ->
                acc + it.total
            }.setScale(2, java.math.RoundingMode.HALF_UP)
            // The camelCase key is tried first, then snake_case, then the short key. Negative
            // inputs are floored at zero.
            val discountInput =
                parseMoney(root["discountInput"] ?: root["discount_input"] ?: root["discount"] ?: "0")
                    .coerceAtLeast(java.math.BigDecimal.ZERO)
            val additionInput =
                parseMoney(root["additionInput"] ?: root["addition_input"] ?: root["addition"] ?: "0")
                    .coerceAtLeast(java.math.BigDecimal.ZERO)
            val discountType = CheckoutDocumentAdjust.normalizeType(
                root["discountType"] ?: root["discount_type"]
            )
            val additionType = CheckoutDocumentAdjust.normalizeType(
                root["additionType"] ?: root["addition_type"]
            )
            // The inputs may be amounts or percentages according to their types.
            // CheckoutDocumentAdjust converts both to reais against the items subtotal.
            val discount = CheckoutDocumentAdjust.discountToReais(discountInput, discountType, itemsSubtotal)
            val addition = CheckoutDocumentAdjust.additionToReais(additionInput, additionType, itemsSubtotal)
            // Example: subtotal 100.00, discount 10.00, addition 5.00 → sale total 95.00. A
            // discount larger than subtotal plus addition gives 0.00.
            val payTotalForSale = itemsSubtotal.subtract(discount).add(addition)
                .coerceAtLeast(java.math.BigDecimal.ZERO)
                .setScale(2, java.math.RoundingMode.HALF_UP)
            // PaymentCashTrocoLogic fits the payment lines to the sale total and may drop lines,
            // so emptiness is checked again after it runs.
            val payments = PaymentCashTrocoLogic.normalizePaymentsForSaleTotal(payTotalForSale, paymentsRaw)
            if (payments.isEmpty()) {
                return """{"ok":false,"error":"Informe ao menos uma forma de pagamento."}"""
            }
            // Blank, "null" and "0" all mean "no customer".
            val customerId = root["customerId"]?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
            // Cashback, store credit and voucher lines are compared in lowercase. Any positive
            // total of them requires a customer.
            val creditLikeTotal = payments
                .filter {
                    val m = it.method.lowercase()
                    m == "cashback" || m == "store_credit" || m == "voucher"
                }
                .fold(java.math.BigDecimal.ZERO) { a, b -> a.add(b.amount) }
            if (creditLikeTotal > java.math.BigDecimal.ZERO && customerId == null) {
                return """{"ok":false,"error":"Pagamentos de crédito/cashback exigem cliente selecionado."}"""
            }
            var cashbackInfo: CashbackInfo? = null
            val cashbackRequested = payments
                .filter { it.method.equals("cashback", ignoreCase = true) }
                .fold(java.math.BigDecimal.ZERO) { a, b -> a.add(b.amount) }
            // Cashback is checked against the ERP balance through callOffFxThread. After 2500 ms,
            // or on any failure, the check becomes a Failure with a timeout reason, and the sale
            // is refused.
            if (cashbackRequested > java.math.BigDecimal.ZERO) {
                val client = PdvOfflineAppContext.erpSyncClientOrNull()
                    ?: return """{"ok":false,"error":"Sem conexão com ERP para validar saldo de cashback."}"""
                val cid = customerId
                    ?: return """{"ok":false,"error":"Selecione um cliente para usar cashback."}"""
                when (val balanceResult = callOffFxThread({ CashbackBalanceResult.Failure("tempo esgotado ao consultar o ERP") }) { client.getCashbackBalance(cid) }) {
                    is CashbackBalanceResult.Failure ->
                        return """{"ok":false,"error":"Falha ao consultar saldo de cashback: ${escJson(balanceResult.reason)}"}"""
                    is CashbackBalanceResult.Success -> {
                        if (balanceResult.balance < cashbackRequested) {
                            return """{"ok":false,"error":"Saldo de cashback insuficiente. Disponível: ${balanceResult.balance.toPlainString()} | solicitado: ${cashbackRequested.toPlainString()}."}"""
                        }
                        // The credit amount comes straight from the request. If it is missing or
                        // unparsable it is 0.
                        val cashbackCreditAmountFromTroco = root["cashbackCreditAmount"]?.let { parseMoney(it) } ?: java.math.BigDecimal.ZERO
                        cashbackInfo = CashbackInfo(
                            currentBalance = balanceResult.balance,
                            redeemAmount = cashbackRequested,
                            creditAmount = cashbackCreditAmountFromTroco
                        )
                    }
                }
            }
            // The warehouse comes from the request when it is usable, otherwise the first
            // configured one. With neither, the sale is refused.
            val warehouseId = root["warehouseId"]?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
                ?: resolveDefaultWarehouseId()
                ?: return """{"ok":false,"error":"${escJson("Cadastre um depósito no ERP para esta empresa antes de vender. O catálogo continua visível; o depósito é só o destino da baixa de estoque.")}"}"""
            if (localStore.getSyncMeta("cash.open") != "1") {
                return """{"ok":false,"error":"Abra o caixa antes de finalizar a venda."}"""
            }
            var representadaId =
                root["representadaId"]?.takeIf { it.isNotBlank() && it != "null" }
            // A single company-fallback option always wins over the id sent by the UI.
            val reps = configSnapshot()?.representadas ?: emptyList()
            if (reps.size == 1 && reps.first().isCompanyFallback) {
                representadaId = reps.first().id.takeIf { it.isNotBlank() }
            }
            // Without a usable seller in the request, the operator from the config snapshot is
            // used. Without one there either, the seller stays null.
            val sellerId =
                root["sellerId"]?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
                    ?: configSnapshot()?.operatorUserId?.takeIf { it.isNotBlank() && it != "0" }
            val representanteId = root["representanteId"]?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
            // Blank and "null" clear the source quotation. Unlike the other ids, "0" is kept.
            val sourceQuotationId = root["sourceQuotationId"]?.ifBlank { null }
                ?.takeIf { it != "null" }
            val sale = Sale(
                customerId = customerId,
                warehouseId = warehouseId,
                representadaId = representadaId,
                representanteId = representanteId,
                sourceQuotationId = sourceQuotationId,
                sellerId = sellerId,
                items = items,
                payments = payments,
                discount = discount,
                addition = addition,
                discountType = discountType,
                additionType = additionType,
                discountInput = discountInput,
                additionInput = additionInput,
                cashbackInfo = cashbackInfo,
                status = SaleStatus.FINALIZED
            )
            // Drawer counters are updated only after createSale returns, so a failed save leaves
            // the cash totals untouched. The response carries the saved id and offlineSequence, or
            // 0 when the sequence is null.
            val saved = posService.createSale(sale)
            accumulateSaleCashMetas(
                payTotalForSale,
                payments,
                itemsSubtotal,
                addition,
                discount
            )
            PdvOfflineAppContext.requestBackgroundSyncAfterSale()
            """{"ok":true,"saleId":"${escJson(saved.id)}","sequence":${saved.offlineSequence ?: 0L}}"""
        } catch (e: Exception) {
            log.error("finalizeSale falhou: {}", e.message, e)
            """{"ok":false,"error":"${escJson(e.message ?: "")}"}"""
        }
    }


    /**
     * Saves a quotation locally and optionally starts printing it. Unlike finalizeSale, it needs
     * neither cashier permission nor an open drawer, and it records no additions.
     */
    fun saveQuotation(quoteJson: String): String {
        return try {
            val map = parseSimpleJson(quoteJson)
            val itemsJson = map["items"] ?: "[]"
            val items = parseArray(itemsJson).map { m ->
                SaleItem(
                    productId = m["productId"] ?: "",
                    description = m["description"] ?: "",
                    quantity = parseMoney(m["quantity"] ?: "1"),
                    unitPrice = parseMoney(m["unitPrice"] ?: "0"),
                )
            }
            if (items.isEmpty()) return "{\"ok\":false,\"error\":\"Carrinho vazio.\"}"

            val warehouseId = map["warehouseId"]
                ?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
                ?: resolveDefaultWarehouseId()
                ?: return "{\"ok\":false,\"error\":\"" + escJson(
                    "Cadastre um depósito no ERP para sincronizar o orçamento. Você já pode montar a lista de produtos.",
                ) + "\"}"
            // Totals are computed the same way as in finalizeSale, so the discount conversion sees
            // the same base.
            val itemsTotal = items.fold(BigDecimal.ZERO) { acc, it -> acc.add(it.total) }.setScale(2, RoundingMode.HALF_UP)
            val discountInput = parseMoney(map["discountInput"] ?: map["discount_input"] ?: map["discount"] ?: "0").max(BigDecimal.ZERO)
            val discountType = CheckoutDocumentAdjust.normalizeType(map["discountType"] ?: map["discount_type"])
            val discount = CheckoutDocumentAdjust.discountToReais(discountInput, discountType, itemsTotal)
            // A discount that takes the whole total is refused only when the items total is
            // positive. Example: items 50.00 with discount 50.00 → rejected; a cart of zero-priced
            // items still saves.
            if (discount >= itemsTotal && itemsTotal > BigDecimal.ZERO) {
                return "{\"ok\":false,\"error\":\"O total do orçamento deve ser maior que zero.\"}"
            }
            val customerId = map["customerId"]?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
            // Without an explicit seller, the logged-in operator is used.
            val sellerId = map["sellerId"]?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
                ?: configSnapshot()?.operatorUserId?.takeIf { it.isNotBlank() && it != "0" }
            val note = map["note"]?.takeIf { it.isNotBlank() && it != "null" }

            val quotation = posService.createQuotation(
                Quotation(
                    customerId = customerId,
                    warehouseId = warehouseId,
                    sellerId = sellerId,
                    items = items,
                    note = note,
                    discount = discount,
                ),
            )
            PdvOfflineAppContext.requestBackgroundSyncAfterSale()

            // Printing is requested when "print" is "true", "1" or "sim", ignoring case and
            // surrounding spaces.
            val shouldPrint = map["print"]?.trim()?.lowercase() in setOf("true", "1", "sim")
            val printJobId = if (shouldPrint) {
                // Print preparation has its own catch, so a failure here still returns ok with an
                // empty printJobId for the quotation that was already saved.
                try {
                    val cfg = configSnapshot()
                    // Local quotations are numbered "L-" plus the start of their id.
                    val panelNum = "L-" + quotation.id.take(8).uppercase()
                    val data = ReceiptPrinter.QuotationPrintData(
                        companyName = cfg?.companyName ?: "",
                        number = panelNum,
                        createdAt = quotation.createdAt,
                        customerName = map["customerName"]?.takeIf { it.isNotBlank() && it != "null" },
                        sellerName = map["sellerName"]?.takeIf { it.isNotBlank() && it != "null" },
                        items = items.map {
                            ReceiptPrinter.QuotationPrintItem(
                                description = it.description,
                                quantity = it.quantity,
                                unitPrice = it.unitPrice,
                            )
                        },
                        discount = discount,
                        note = note,
                    )
                    // The job id equals the local quotation id returned in the same response.
                    val jid = quotation.id
                    startQuotationPrint(jid, QuotationPrintJob(data = data))
                    jid
                } catch (e: Throwable) {
                    log.error("Falha ao preparar impressão do orçamento (orçamento salvo): {}", e.message, e)
                    ""
                }
            } else {
                ""
            }
            "{\"ok\":true,\"quotationId\":\"${escJson(quotation.id)}\",\"printJobId\":\"${escJson(printJobId)}\"}"
        } catch (e: Exception) {
            log.error("saveQuotation falhou: {}", e.message, e)
            "{\"ok\":false,\"error\":\"${escJson(e.message ?: "")}\"}"
        }
    }

    /**
     * Only the ERP download is limited to 2500 ms. Printing then runs asynchronously on
     * printExecutor and is followed through quotationPrintStatus.
     */
    fun printQuotation(quotationId: String, customerName: String): String = offFxThreadWithTimeout(
        "{\"ok\":false,\"error\":\"A consulta ao ERP está demorando. Verifique a conexão e tente de novo.\"}",
    ) { printQuotationBlocking(quotationId, customerName) }

    private fun printQuotationBlocking(quotationId: String, customerName: String): String {
        return try {
            // ERP quotation ids are numeric, so any non-integer text is refused before the client
            // is used.
            val qid = quotationId.trim().toIntOrNull()
                ?: return "{\"ok\":false,\"error\":\"ID de orçamento inválido.\"}"
            val client = PdvOfflineAppContext.erpSyncClientOrNull()
                ?: return "{\"ok\":false,\"error\":\"Sem conexão com ERP para baixar o orçamento. Conecte e tente de novo.\"}"
            when (val r = client.fetchQuotationDetail(qid)) {
                is QuotationDetailResult.Failure ->
                    "{\"ok\":false,\"error\":\"${escJson(r.reason)}\"}"
                is QuotationDetailResult.Success -> {
                    val q = r.quotation
                    if (q.items.isEmpty()) return "{\"ok\":false,\"error\":\"Orçamento sem itens.\"}"
                    val cfg = configSnapshot()
                    val data = ReceiptPrinter.QuotationPrintData(
                        companyName = cfg?.companyName ?: "",
                        number = q.number,
                        customerName = customerName.takeIf { it.isNotBlank() && it != "null" },
                        sellerName = q.sellerName,
                        items = q.items.map {
                            ReceiptPrinter.QuotationPrintItem(
                                description = it.description,
                                quantity = parseMoney(it.quantity),
                                unitPrice = parseMoney(it.unitPrice),
                            )
                        },
                        discount = parseMoney(q.discount).max(BigDecimal.ZERO),
                    )
                    // The same ERP number always gives the same job id, so printing it again
                    // replaces the earlier job entry.
                    val jid = "erp-${q.number}"
                    startQuotationPrint(jid, QuotationPrintJob(data = data))
                    "{\"ok\":true,\"printJobId\":\"${escJson(jid)}\"}"
                }
            }
        } catch (e: Exception) {
            log.error("printQuotation falhou: {}", e.message, e)
            "{\"ok\":false,\"error\":\"${escJson(e.message ?: "")}\"}"
        }
    }

    /**
     * Reprints a sale from the local outbox rather than from the sale service. It prints
     * synchronously on the calling thread in the non-fiscal detailed layout.
     */
    fun printLastSaleReceipt(saleId: String): String {
        return try {
            val sid = saleId.trim()
            if (sid.isEmpty()) return "{\"ok\":false,\"error\":\"ID da venda nao informado.\"}"
            val cfg = configSnapshot() ?: return "{\"ok\":false,\"error\":\"Configuracao do ERP indisponivel. Sincronize primeiro.\"}"
            // Searches only the 120 most recent "sale.created" events. The match is a substring
            // test on offlineSaleId with either no space or one space after the colon.
            val events = localStore.listRecentOutboxEvents(limit = 120, eventType = "sale.created")
            val evt = events.firstOrNull { event ->
                event.payloadJson.contains("\"offlineSaleId\":\"$sid\"") ||
                    event.payloadJson.contains("\"offlineSaleId\": \"$sid\"")
            } ?: return "{\"ok\":false,\"error\":\"Venda nao encontrada no historico local.\"}"
            // Decoding uses the lenient payloadJson, so extra fields in stored payloads are
            // ignored.
            val payload = payloadJson.decodeFromString(OfflineSalePayloadV1.serializer(), evt.payloadJson)
            val result = ReceiptPrinter.printSaleReceipt(
                payload = payload,
                config = cfg,
                mode = ReceiptPrintMode.NAO_FISCAL,
                nonFiscalLayout = NonFiscalReceiptLayout.DETALHADO,
            )
            "{\"ok\":true,\"message\":\"${escJson(result)}\"}"
        } catch (e: Exception) {
            log.error("printLastSaleReceipt falhou: {}", e.message, e)
            "{\"ok\":false,\"error\":\"${escJson(e.message ?: "")}\"}"
        }
    }

  fun isReceiptPrinterAvailable(): Boolean = ReceiptPrinter.isPrinterConfigured()

  // --- Etiquetas ---

  fun getLabelConfig(): String = try {
    // Falls back to a default BarcodeLabelConfig when there is no snapshot or encoding fails.
    LabelPrinter.configJson(configSnapshot()?.barcodeLabel ?: BarcodeLabelConfig())
  } catch (e: Exception) {
    log.error("getLabelConfig falhou: {}", e.message, e)
    LabelPrinter.configJson(BarcodeLabelConfig())
  }

  fun printProductLabels(requestJson: String): String {
    return try {
      val root = payloadJson.parseToJsonElement(requestJson).jsonObject
      // preview accepts either a JSON boolean or the text "true" in any case. Anything else means
      // a real print.
      val preview = root["preview"]?.jsonPrimitive?.booleanOrNull
        ?: root["preview"]?.jsonPrimitive?.contentOrNull?.equals("true", true) == true
      val snap = configSnapshot()
      val cfg = snap?.barcodeLabel ?: BarcodeLabelConfig()
      // Size, output and extra fields fall back to the configured values when absent or blank. A
      // present extraFields array is used even if it is empty after filtering.
      val sizeKey = root["size"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty().ifEmpty { cfg.size }
      val output = root["output"]?.jsonPrimitive?.contentOrNull?.trim()?.lowercase().orEmpty().ifEmpty { cfg.output }
      val extraFields = root["extraFields"]?.jsonArray?.mapNotNull {
        it.jsonPrimitive.contentOrNull?.trim()?.takeIf { v -> v.isNotEmpty() }
      } ?: cfg.extraFields
      val requested = root["items"]?.jsonArray ?: emptyList()
      if (requested.isEmpty()) {
        return "{\"ok\":false,\"error\":\"Nenhum produto selecionado para etiquetar.\"}"
      }
      // Keeps first-seen order of product ids. A repeated id keeps its position but its last
      // quantity wins. Example: ids 5 (qty 2) then 5 (qty 3) → 5 → 3.
      val qtyById = LinkedHashMap<Int, Int>()
      for (el in requested) {
        val obj = el.jsonObject
        val idPrim = obj["id"]?.jsonPrimitive ?: continue
        // The id may be sent as text or as a number. Missing, unparsable and non-positive ids are
        // skipped.
        val id = idPrim.contentOrNull?.trim()?.toIntOrNull() ?: idPrim.intOrNull ?: continue
        if (id <= 0) continue
        val qtyPrim = obj["qty"]?.jsonPrimitive
        // Quantity defaults to 1 and is clamped to 1..999. Example: 0 → 1, 5000 → 999.
        val qty = qtyPrim?.intOrNull ?: qtyPrim?.contentOrNull?.toIntOrNull() ?: 1
        qtyById[id] = qty.coerceIn(1, 999)
      }
      // Products missing from the local catalog are dropped without notice. The request fails only
      // when none of them is found.
      val rows = localStore.getCatalogProductsByRemoteIds(qtyById.keys.toList())
      if (rows.isEmpty()) {
        return "{\"ok\":false,\"error\":\"Produtos nao encontrados no catalogo local. Sincronize e tente de novo.\"}"
      }
      val layout = LabelLayoutCatalog.get(sizeKey)
      val fields = LabelLayoutCatalog.resolveFields(layout, extraFields)
      val company = snap?.companyName.orEmpty()
      val logoUrl = snap?.companyLogoPrintUrl.orEmpty()
      // Quantities are matched to rows by remoteId, defaulting to 1.
      val batch = rows.map { r -> LabelPrinter.fromCatalog(r, company, logoUrl) to (qtyById[r.remoteId] ?: 1) }
      val msg = LabelPrinter.print(batch, layout, fields, output, preview)
      "{\"ok\":true,\"message\":\"${escJson(msg)}\",\"preview\":$preview}"
    } catch (e: Exception) {
      log.error("printProductLabels falhou: {}", e.message, e)
      "{\"ok\":false,\"error\":\"${escJson(e.message ?: "")}\"}"
    }
  }

  /** Orcamentos abertos no ERP. Roda fora da thread do FX; se o ERP nao responder a tempo,
   *  devolve mensagem clara em vez de travar a interface. */
  fun listOpenQuotations(): String {
    return offFxThreadWithTimeout(
      timeoutValue = "{\"ok\":false,\"error\":\"A consulta ao ERP está demorando. Verifique a conexão e tente de novo.\",\"items\":[]}"
    ) {
      listOpenQuotationsBlocking()
    }
  }

  private fun listOpenQuotationsBlocking(): String {
    val client = PdvOfflineAppContext.erpSyncClientOrNull()
      ?: return "{\"ok\":false,\"error\":\"Sem conexão com ERP. Faça login/sincronização primeiro.\",\"items\":[]}"
    // At most 80 open quotations are requested. Each row is written with numeric ids raw and text
    // fields escaped.
    return when (val r = client.fetchOpenQuotations(limit = 80)) {
      is OpenQuotationsResult.Failure ->
        "{\"ok\":false,\"error\":\"${escJson(r.reason)}\",\"items\":[]}"
      is OpenQuotationsResult.Success -> {
        val items = buildJsonArray(r.rows) { openQuotationJson(it) }
        "{\"ok\":true,\"items\":$items}"
      }
    }
  }

  /** Detalhe de um orcamento. `quotationId` vem como string. */
  fun loadQuotationDetail(quotationId: String): String {
    return offFxThreadWithTimeout(
      timeoutValue = "{\"ok\":false,\"error\":\"A consulta ao ERP está demorando. Verifique a conexão e tente de novo.\"}"
    ) {
      loadQuotationDetailBlocking(quotationId)
    }
  }

  private fun loadQuotationDetailBlocking(quotationId: String): String {
    val id = quotationId.trim().toIntOrNull()
      ?: return "{\"ok\":false,\"error\":\"ID de orçamento inválido.\"}"
    val client = PdvOfflineAppContext.erpSyncClientOrNull()
      ?: return "{\"ok\":false,\"error\":\"Sem conexão com ERP. Faça login/sincronização primeiro.\"}"
    return when (val r = client.fetchQuotationDetail(id)) {
      is QuotationDetailResult.Failure ->
        "{\"ok\":false,\"error\":\"${escJson(r.reason)}\"}"
      is QuotationDetailResult.Success -> {
        val q = r.quotation
        if (q.items.isEmpty()) {
          "{\"ok\":false,\"error\":\"Orçamento sem itens.\"}"
        } else {
          // Numeric ids are written raw and text fields escaped. Discount, quantity and price are
          // kept as the ERP's strings for the screen to parse.
          val items = buildJsonArray(q.items) { quotationItemJson(it) }
          "{\"ok\":true,\"quotation\":{" +
            "\"id\":${q.id}," +
            "\"number\":\"${escJson(q.number)}\"," +
            "\"customerId\":${q.customerId}," +
            "\"warehouseId\":${q.warehouseId}," +
            "\"discount\":\"${escJson(q.discount)}\"," +
            "\"status\":\"${escJson(q.status)}\"," +
            "\"sellerId\":${q.sellerId}," +
            "\"sellerName\":\"${escJson(q.sellerName)}\"," +
            "\"items\":$items}}"
        }
      }
    }
  }

  /** Solicita transferencia entre filiais. Roda fora da thread do FX. */
  fun requestBranchTransfer(productId: String, fromWarehouseId: String, quantity: String, notes: String): String {
    return offFxThreadWithTimeout(
      timeoutValue = "{\"ok\":false,\"error\":\"O ERP está demorando para responder. Tente de novo em instantes.\"}"
    ) {
      requestBranchTransferBlocking(productId, fromWarehouseId, quantity, notes)
    }
  }


    /**
     * The destination is this terminal's selected warehouse, otherwise the first configured one.
     * Unparsable ids become 0, and the checks then run in order: product and source valid,
     * destination known, source differs from destination, positive quantity, ERP client present.
     * Example: source 3 with selected warehouse 3 → refused.
     */
    private fun requestBranchTransferBlocking(productId: String, fromWarehouseId: String, quantity: String, notes: String): String {
        val pid = productId.trim().toIntOrNull() ?: 0
        val fromId = fromWarehouseId.trim().toIntOrNull() ?: 0
        val toId = localStore.getSyncMeta("pdv_selected_warehouse_id")?.trim()?.toIntOrNull()
            ?: resolveDefaultWarehouseId()?.toIntOrNull() ?: 0
        val qty = parseMoney(quantity)
        if (pid <= 0 || fromId <= 0) return "{\"ok\":false,\"error\":\"Produto ou filial inválida.\"}"
        if (toId <= 0) {
            return "{\"ok\":false,\"error\":\"${escJson("Cadastre um depósito no ERP para esta empresa antes de vender. O catálogo continua visível; o depósito é só o destino da baixa de estoque.")}\"}"
        }
        if (fromId == toId) return "{\"ok\":false,\"error\":\"A filial de origem é o próprio depósito deste caixa.\"}"
        if (qty <= BigDecimal.ZERO) return "{\"ok\":false,\"error\":\"Informe a quantidade.\"}"
        val client = PdvOfflineAppContext.erpSyncClientOrNull()
            ?: return "{\"ok\":false,\"error\":\"Sem conexão com o ERP. A transferência precisa de internet.\"}"
        return when (val r = client.requestWarehouseTransfer(pid, fromId, toId, qty, notes)) {
            is WarehouseTransferRequestResult.Success ->
                "{\"ok\":true,\"transferId\":${r.transferId},\"message\":\"${escJson(r.message)}\"}"
            is WarehouseTransferRequestResult.Failure ->
                "{\"ok\":false,\"error\":\"${escJson(r.reason)}\"}"
        }
    }

    /**
     * The whole lookup, including the module and customer checks, runs under the 2500 ms limit
     * with a timeout message that keeps active true.
     */
    fun getCashbackBalance(customerId: String): String =
        offFxThreadWithTimeout("{\"ok\":false,\"active\":true,\"error\":\"A consulta de cashback ao ERP está demorando. Tente de novo.\"}") { getCashbackBalanceBlocking(customerId) }

    private fun getCashbackBalanceBlocking(customerId: String): String {
        val snapshot = configSnapshot()
        // An inactive module is reported with active false before any ERP call, so the screen can
        // hide cashback instead of showing an error.
        if (snapshot?.cashbackModuleActive != true) {
            return "{\"ok\":false,\"active\":false,\"error\":\"Módulo cashback inativo neste tenant.\"}"
        }
        val id = customerId.trim()
        if (id.isEmpty() || id == "0") {
            return "{\"ok\":false,\"active\":true,\"error\":\"Selecione um cliente válido.\"}"
        }
        val client = PdvOfflineAppContext.erpSyncClientOrNull()
            ?: return "{\"ok\":false,\"active\":true,\"error\":\"Sem conexão com ERP. Faça login/sincronização primeiro.\"}"
        return when (val r = client.getCashbackBalance(id)) {
            is CashbackBalanceResult.Failure ->
                "{\"ok\":false,\"active\":true,\"error\":\"${escJson(r.reason)}\"}"
            is CashbackBalanceResult.Success ->
                "{\"ok\":true,\"active\":true,\"balance\":\"${r.balance.toPlainString()}\",\"pending\":\"${r.pending.toPlainString()}\",\"totalEarned\":\"${r.totalEarned.toPlainString()}\",\"totalRedeemed\":\"${r.totalRedeemed.toPlainString()}\",\"lastUpdated\":\"${r.lastUpdated?.let { escJson(it) }.orEmpty()}\"}"
        }
    }

    /**
     * Roda uma chamada que toca o ERP/rede numa thread de background do pool [netExecutor] e
     * devolve o resultado, ou [timeoutValue] se passar de 2500 ms ou falhar.
     */
    private fun offFxThreadWithTimeout(timeoutValue: String, block: () -> String): String =
        callOffFxThread({ timeoutValue }, block)

    /**
     * The caller blocks for up to 2500 ms. A timeout, an interrupt or an exception thrown by the
     * block all cancel the task with interrupt and return onTimeout(), so ERP errors raised as
     * exceptions reach the caller as the timeout value.
     */
    private fun <T> callOffFxThread(onTimeout: () -> T, block: () -> T): T {
        val task = netExecutor.submit(Callable { block() })
        return try {
            task.get(NET_CALL_MAX_BLOCK_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
        } catch (e: java.util.concurrent.TimeoutException) {
            task.cancel(true)
            log.warn("Chamada ao ERP excedeu 2500ms; devolvendo fallback para nao travar a UI.")
            onTimeout()
        } catch (e: Exception) {
            task.cancel(true)
            log.warn("Chamada ao ERP falhou: {}", e.message)
            onTimeout()
        }
    }

    /**
     * Without a snapshot there is a fixed list of five methods. When the snapshot has payment
     * labels, those are used as-is, in their own order. Otherwise the same five are used, plus
     * cashback when the module is active.
     */
    private fun availablePaymentChoices(snapshot: PdvConfigSnapshot?): List<Pair<String, String>> {
        if (snapshot == null) {
            return listOf(
                "pix" to "PIX",
                "cash" to "Dinheiro",
                "credit_card" to "Cartao de credito",
                "debit_card" to "Cartao de debito",
                "other" to "Outros"
            )
        }
        if (snapshot.paymentMethodLabels.isNotEmpty()) {
            return snapshot.paymentMethodLabels.entries.map { it.key to it.value }
        }
        val enabled = mutableListOf(
            "pix" to "PIX",
            "cash" to "Dinheiro",
            "credit_card" to "Cartao de credito",
            "debit_card" to "Cartao de debito",
            "other" to "Outros"
        )
        if (snapshot.cashbackModuleActive) {
            enabled += "cashback" to "Cashback"
        }
        return enabled
    }

    /**
     * A missing key reads as an empty string, which parseMoney turns into 0.
     */
    private fun cashMetaDecimal(key: String): BigDecimal = parseMoney(localStore.getSyncMeta(key).orEmpty())

    private fun setCashMeta(key: String, value: String) {
        localStore.setSyncMeta(key, value)
    }

    /**
     * Zero and negative deltas are skipped, so counters only grow between opens. Example: 10.00
     * plus 2.505 → 12.51 with HALF_UP.
     */
    private fun addCashMeta(key: String, delta: BigDecimal) {
        if (delta <= BigDecimal.ZERO) return
        val next = (cashMetaDecimal(key) + delta).setScale(2, RoundingMode.HALF_UP)
        setCashMeta(key, next.toPlainString())
    }

    /**
     * Builds per-method counted amounts. JSON input may nest them under countedByMethod or
     * counted_by_method, or put them at the top level. Plain input gives cash, PIX and card from
     * the three arguments.
     */
    private fun parseCloseCountedInputs(countedAmount: String, countedPix: String, countedCard: String): CloseCountedInputs {
        val byMethod = LinkedHashMap<String, BigDecimal>()
        var notes = ""
        val text = countedAmount.trim()
        if (text.startsWith("{")) {
            val root = payloadJson.parseToJsonElement(text).jsonObject
            val counts = root["countedByMethod"]?.jsonObject
                ?: root["counted_by_method"]?.jsonObject
                ?: root
            // Keys are accepted when their normalized code or their raw lowercase form is a
            // closure method, "card" or "countedcash". The "notes" field is skipped.
            val allowed = offlineClosureMethodLabels().keys + setOf("card", "countedcash")
            counts.forEach { (rawKey, el) ->
                val key = offlineNormalizePaymentMethodCode(rawKey)
                if (key.isEmpty() || rawKey.equals("notes", true)) return@forEach
                if (key in allowed || rawKey.lowercase() in allowed) {
                    el.jsonPrimitive.contentOrNull?.let { byMethod[key] = parseMoney(it).setScale(2, RoundingMode.HALF_UP) }
                }
            }
            // A top-level "cash" overrides any per-method value, while "countedCash" is used only
            // when no cash value exists yet.
            root["cash"]?.jsonPrimitive?.contentOrNull?.let { byMethod["cash"] = parseMoney(it).setScale(2, RoundingMode.HALF_UP) }
            root["countedCash"]?.jsonPrimitive?.contentOrNull?.let {
                if ("cash" !in byMethod) byMethod["cash"] = parseMoney(it).setScale(2, RoundingMode.HALF_UP)
            }
            root["pix"]?.jsonPrimitive?.contentOrNull?.let { byMethod["pix"] = parseMoney(it).setScale(2, RoundingMode.HALF_UP) }
            // A single card total is booked as credit with debit 0 when no split was given.
            // Example: card "40" → card 40.00, credit_card 40.00, debit_card 0.00.
            root["card"]?.jsonPrimitive?.contentOrNull?.let {
                val v = parseMoney(it).setScale(2, RoundingMode.HALF_UP)
                byMethod["card"] = v
                if ("credit_card" !in byMethod && "debit_card" !in byMethod) {
                    byMethod["credit_card"] = v
                    byMethod["debit_card"] = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
                }
            }
            notes = root["notes"]?.jsonPrimitive?.contentOrNull.orEmpty()
        } else {
            // In plain input the card total is always booked as credit card, and debit is set to
            // 0.
            byMethod["cash"] = parseMoney(countedAmount).setScale(2, RoundingMode.HALF_UP)
            byMethod["pix"] = parseMoney(countedPix).setScale(2, RoundingMode.HALF_UP)
            val v = parseMoney(countedCard).setScale(2, RoundingMode.HALF_UP)
            byMethod["card"] = v
            byMethod["credit_card"] = v
            byMethod["debit_card"] = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
        }
        // Ensures a cash entry exists. In the JSON path this parses the JSON text itself, which
        // yields 0.
        if ("cash" !in byMethod) {
            byMethod["cash"] = parseMoney(countedAmount).setScale(2, RoundingMode.HALF_UP)
        }
        return CloseCountedInputs(byMethod, notes.trim())
    }

    /**
     * Walks the closure methods in their defined order. Each takes its counted value or, when none
     * was counted, the system figure: expected drawer cash for "cash", recorded sales otherwise.
     * Counted methods outside that list are then appended, except the aggregate "card". Example:
     * only PIX counted as 80.00 → cash equals expected cash, PIX 80.00.
     */
    private fun buildCountedByMethod(
        counted: CloseCountedInputs,
        salesByMethod: Map<String, String>,
        expectedCash: BigDecimal
    ): Map<String, String> {
        val countedMap = LinkedHashMap<String, String>()
        for ((method, _) in offlineClosureMethodLabels()) {
            val system = if (method == "cash") {
                expectedCash
            } else {
                parseMoney(salesByMethod[method] ?: "0")
            }
            val c = counted.byMethod[method] ?: system
            countedMap[method] = c.setScale(2, RoundingMode.HALF_UP).toPlainString()
        }
        for ((method, amount) in counted.byMethod) {
            if (method == "card") continue
            if (!countedMap.containsKey(method)) {
                countedMap[method] = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
            }
        }
        return countedMap
    }

    private fun jsonMoneyMap(values: Map<String, String>): String =
        values.entries.joinToString(",", "{", "}") { (key, value) ->
            "\"${escJson(key)}\":\"${escJson(value)}\""
        }


    /**
     * Example: cash 300.00 minus refunds 20.00 and cancellations 10.00 → "cash" 270.00, floored at
     * zero. Further method codes from offlineKnownMethodSalesMetaKeys are added from their own
     * meta counters, but never replace the four fixed entries.
     */
    private fun buildSalesByMethod(
        cashSales: BigDecimal,
        pixSales: BigDecimal,
        creditSales: BigDecimal,
        debitSales: BigDecimal,
        cashRefunds: BigDecimal = BigDecimal.ZERO,
        cashCancellations: BigDecimal = BigDecimal.ZERO
    ): Map<String, String> {
        val zero = BigDecimal.ZERO
        fun m(key: String): String {
            val v = cashMetaDecimal(key)
            return v.toPlainString()
        }
        val cashNet = cashSales.subtract(cashRefunds).subtract(cashCancellations).coerceAtLeast(zero).setScale(2, RoundingMode.HALF_UP)
        val out = linkedMapOf(
            "cash" to cashNet.toPlainString(),
            "pix" to pixSales.toPlainString(),
            "credit_card" to creditSales.toPlainString(),
            "debit_card" to debitSales.toPlainString()
        )
        for ((code, metaKey) in offlineKnownMethodSalesMetaKeys()) {
            if (out.containsKey(code)) continue
            out[code] = m(metaKey)
        }
        return out
    }

    /**
     * The drawer's cash counter gets only the cash portion that PaymentCashTrocoLogic says stays
     * in the drawer for this total. Each payment also adds its full amount to its method's counter
     * when that method has one. Gross sales add the subtotal plus addition; discounts are tracked
     * separately.
     */
    private fun accumulateSaleCashMetas(
        saleTotal: BigDecimal,
        payments: List<PaymentLine>,
        itemsSubtotal: BigDecimal,
        addition: BigDecimal,
        discount: BigDecimal
    ) {
        val cashRecorded = PaymentCashTrocoLogic.cashContributionToDrawer(saleTotal, payments)
        addCashMeta("cash.sales", cashRecorded)
        for (p in payments) {
            val code = offlineNormalizePaymentMethodCode(p.method)
            val methodKey = offlineMethodSalesMetaKey(code) ?: continue
            addCashMeta(methodKey, p.amount)
        }
        val totalBase = itemsSubtotal.add(addition).setScale(2, RoundingMode.HALF_UP)
        addCashMeta("cash.gross_sales", totalBase)
        addCashMeta("cash.discounts", discount)
    }

    /**
     * The name is the label text before " - ", except for the "0" option, which keeps its whole
     * label. Example: "Ana Souza - Centro" → "Ana Souza".
     */
    private fun encodeCustomer(opt: NamedOption): String {
        val parts = opt.label.split(" - ", limit = 2)
        val name = when {
            opt.id == "0" -> opt.label
            parts.size == 2 -> parts[0].trim()
            else -> opt.label.trim()
        }
        // The document is the digits of the last space-separated token of searchText.
        val docDigits = opt.searchText.substringAfterLast(' ').filter { it.isDigit() }
        // only 11- or 14-digit documents are sent
        val document = when (docDigits.length) {
            11, 14 -> docDigits
            else -> ""
        }
        return "{\"id\":\"${escJson(opt.id)}\",\"label\":\"${escJson(opt.label)}\",\"name\":\"${escJson(name)}\",\"document\":\"${escJson(document)}\"}"
    }

    /**
     * Ignores the stored warehouse selection and takes only the first configured warehouse,
     * skipping a blank or "0" id.
     */
    private fun resolveDefaultWarehouseId(): String? {
        return configSnapshot()?.warehouses?.firstOrNull()?.id?.takeIf { it.isNotBlank() && it != "0" }
    }

    /**
     * Known aliases map to canonical codes after lowercasing with Locale.ROOT, so "CRÉDITO" →
     * "credit_card" on any system locale. Unknown values come back trimmed with their original
     * case, and blank means cash.
     */
    private fun normalizePaymentMethod(raw: String): String {
        val m = raw.trim()
        if (m.isEmpty()) return "cash"
        val l = m.lowercase(Locale.ROOT)
        return when (l) {
            "cash", "dinheiro", "money" -> "cash"
            "pix" -> "pix"
            "outros", "other" -> "other"
            "credit", "credito", "crédito", "credit_card" -> "credit_card"
            "debit", "debito", "débito", "debit_card" -> "debit_card"
            "boleto", "boleto_bancario", "boleto-bancario" -> "boleto"
            "store_credit", "voucher", "cashback" -> l
            else -> m
        }
    }

    /**
     * Price and stock are written as JSON numbers, from BigDecimal and Double. The thumbnail URL
     * is resolved against the ERP base URL, or "" if reading that URL throws.
     */
    private fun encodeProduct(row: CatalogProductRow): String {
        fun jsonStr(s: String) = "\"${escJson(s)}\""

        val brand = row.optionalStringFromRaw("brand", "marca", "brand_name")
        val loc = buildLocation(row)
        val price = parseMoney(row.salePrice).toDouble()
        val qty = try {
            // A decimal comma is accepted. Unparsable stock shows as 0.0.
            row.quantity.trim().replace(",", ".").toDoubleOrNull() ?: 0.0
        } catch (_: Exception) {
            0.0
        }
        val unitLbl = row.unitLabelForDisplay()
        val thumbnail = CatalogImageUrlResolver.resolve(
            raw = row.effectiveProductImageUrl(),
            erpBaseUrl = runCatching { PdvOfflineAppContext.erpBaseUrl }.getOrDefault("")
        )
        val branchesJson = buildJsonArray(row.branchStocks()) { branchStockJson(it) }

        return "{\n" +
            "\"id\":\"${row.remoteId}\",\n" +
            "\"name\":${jsonStr(row.name)},\n" +
            "\"sku\":${jsonStr(row.sku)},\n" +
            "\"cat\":${jsonStr(row.categoryName)},\n" +
            "\"brand\":${jsonStr(brand)},\n" +
            "\"price\":${price},\n" +
            "\"stock\":${qty},\n" +
            "\"un\":${jsonStr(unitLbl)},\n" +
            "\"loc\":${jsonStr(loc)},\n" +
            "\"imageUrl\":${jsonStr(thumbnail)},\n" +
            "\"branches\":${branchesJson}\n" +
            "}"
    }

    /**
     * Parts are joined with " · " in a fixed order, and the warehouse name wins over its id.
     * Example: name "Central", bin "12", zona "A" → "Dep: Central · Bin #12 · Zona A". Ids of "0"
     * are left out.
     */
    private fun buildLocation(row: CatalogProductRow): String {
        val warehouseName = row.optionalStringFromRaw("warehouse_name", "warehouse", "warehouse_label")
        val warehouseId = row.optionalStringFromRaw("warehouse_id")
        val binId = row.optionalStringFromRaw("bin_id")
        val zona = row.optionalStringFromRaw("zona")
        val corredor = row.optionalStringFromRaw("corredor")
        val coluna = row.optionalStringFromRaw("coluna")
        val nivel = row.optionalStringFromRaw("nivel")
        val unidadeGondola = row.optionalStringFromRaw("unidade_gondola")
        val quantidadeGondola = row.optionalStringFromRaw("quantidade_gondola")

        return buildString {
            if (warehouseName.isNotEmpty()) append("Dep: $warehouseName")
            else if (warehouseId.isNotEmpty() && warehouseId != "0") append("Dep #$warehouseId")
            if (binId.isNotEmpty() && binId != "0") {
                if (isNotEmpty()) append(" · ")
                append("Bin #$binId")
            }
            if (zona.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Zona $zona")
            }
            if (corredor.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Corredor $corredor")
            }
            if (coluna.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Coluna $coluna")
            }
            if (nivel.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Nível $nivel")
            }
            if (unidadeGondola.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Gôndola $unidadeGondola")
                if (quantidadeGondola.isNotEmpty()) append(" ($quantidadeGondola)")
            }
        }
    }

    /**
     * Only a single decimal separator is handled: "12,50" → 12.50. Blank text, or anything else
     * BigDecimal rejects, yields 0.
     */
    private fun parseMoney(s: String): BigDecimal = try {
        BigDecimal(s.trim().replace(",", "."))
    } catch (_: Exception) {
        BigDecimal.ZERO
    }

    private fun <T> buildJsonArray(items: List<T>, encode: (T) -> String): String =
        "[${items.joinToString(",") { encode(it) }}]"

    /**
     * The backslash is escaped first, so the escapes added for quotes and newlines are not
     * doubled. Carriage returns are dropped.
     */
    private fun escJson(s: String): String = s
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "")

    /**
     * A JSON null becomes the text "null", which is why callers compare against "null". Nested
     * values and the items and payments arrays stay as JSON text.
     */
    private fun parseSimpleJson(json: String): Map<String, String> {
        val obj = payloadJson.parseToJsonElement(json).jsonObject
        return buildMap {
            obj.forEach { (k, v) ->
                val raw = when {
                    k == "items" || k == "payments" -> v.toString()
                    v is JsonNull -> "null"
                    v is JsonPrimitive -> v.content
                    else -> v.toString()
                }
                put(k, raw)
            }
        }
    }

    /**
     * Every element must be an object. Otherwise jsonObject throws and the caller's catch answers
     * ok false.
     */
    private fun parseArray(arrayJson: String): List<Map<String, String>> {
        val array = payloadJson.parseToJsonElement(arrayJson).jsonArray
        return array.map { element ->
            element.jsonObject.mapValues { (_, v) ->
                when (v) {
                    is JsonNull -> "null"
                    is JsonPrimitive -> v.content
                    else -> v.toString()
                }
            }
        }
    }



    private fun checkoutWarehouseJson(w: NamedOption): String =
        "{\"id\":\"" + escJson(w.id) + "\",\"label\":\"" + escJson(w.label) + "\"}"

    /**
     * The label comes from displayLabel(), while nome and fantasia are also sent raw for filtering
     * the search.
     */
    private fun checkoutRepresentadaJson(r: RepresentadaConfigOption): String =
        "{\"id\":\"" + escJson(r.id) + "\",\"label\":\"" + escJson(r.displayLabel()) +
            "\",\"nome\":\"" + escJson(r.nome) + "\",\"fantasia\":\"" +
            escJson(r.nomeFantasia) + "\",\"companyFallback\":" + r.isCompanyFallback + "}"

    private fun checkoutRepresentanteJson(r: RepresentanteOption): String =
        "{\"id\":\"" + escJson(r.id) + "\",\"label\":\"" + escJson(r.label) +
            "\",\"representadaId\":\"" + escJson(r.representadaId) + "\"}"

    private fun checkoutSellerJson(s: NamedOption): String =
        "{\"id\":\"" + escJson(s.id) + "\",\"label\":\"" + escJson(s.label) + "\"}"

    private fun searchProductJson(row: CatalogProductRow): String = encodeProduct(row)

    private fun categoryJson(it: String): String = "\"" + escJson(it) + "\""

    private fun searchCustomerJson(opt: NamedOption): String = encodeCustomer(opt)

    // A chip is available when one of the configured payment keys maps to it.
    private fun paymentChipJson(
        availableKeys: List<String>,
        choices: List<Pair<String, String>>,
        chip: PaymentChipUiLogic.ChipSpec,
    ): String {
        // The chip takes the configured label of its mapped key, falling back to its own default
        // label. It is marked unavailable with an empty methodKey when no key maps to it.
        val mappedKey = PaymentChipUiLogic.findKeyForChip(chip.chipKey, availableKeys)
        val label =
            if (mappedKey != null) {
                choices.firstOrNull { it.first.equals(mappedKey, ignoreCase = true) }?.second ?: chip.label
            } else {
                chip.label
            }
        return "{\"chipKey\":\"" + escJson(chip.chipKey) + "\",\"methodKey\":\"" + escJson(mappedKey ?: "") +
            "\",\"label\":\"" + escJson(label) + "\",\"available\":" + (mappedKey != null) + "}"
    }

    private fun paymentMethodJson(
        choices: List<Pair<String, String>>,
        key: String,
    ): String {
        val label = choices.firstOrNull { it.first == key }?.second ?: key
        return "{\"key\":\"" + escJson(key) + "\",\"label\":\"" + escJson(label) + "\"}"
    }

    private fun paymentLabelEntryJson(pair: Pair<String, String>): CharSequence {
        val (k, v) = pair
        return "\"" + escJson(k) + "\":\"" + escJson(v) + "\""
    }

    private fun extraPaymentMethodJson(
        choices: List<Pair<String, String>>,
        key: String,
    ): String {
        val label = choices.firstOrNull { it.first == key }?.second ?: key
        return "{\"key\":\"" + escJson(key) + "\",\"label\":\"" + escJson(label) + "\"}"
    }

    /**
     * Only id, name and hasPin go to the screen. The PIN and password hashes stay in the snapshot
     * for resolveCashierAuthorizer.
     */
    private fun cashierAuthorizerJson(a: CashierAuthorizerSnapshot): String =
        "{\"id\":\"" + escJson(a.id) + "\",\"name\":\"" + escJson(a.name) +
            "\",\"hasPin\":" + a.hasPin + "}"

    /**
     * Numeric ids are written unquoted, and text fields are escaped.
     */
    private fun openQuotationJson(q: OpenQuotationRow): String =
        "{\"id\":" + q.id + ",\"number\":\"" + escJson(q.number) + "\",\"customerId\":" +
            q.customerId + ",\"customerName\":\"" + escJson(q.customerName) + "\",\"sellerId\":" +
            q.sellerId + ",\"sellerName\":\"" + escJson(q.sellerName) + "\",\"warehouseId\":" +
            q.warehouseId + ",\"issueDate\":\"" + escJson(q.issueDate) + "\",\"status\":\"" +
            escJson(q.status) + "\"}"

    private fun quotationItemJson(it: QuotationItemRow): String =
        "{\"productId\":" + it.productId + ",\"description\":\"" + escJson(it.description) +
            "\",\"quantity\":\"" + escJson(it.quantity) + "\",\"unitPrice\":\"" +
            escJson(it.unitPrice) + "\"}"

    private fun moneyEntryJson(entry: Map.Entry<String, String>): CharSequence {
        val (k, v) = entry
        return "\"" + escJson(k) + "\":\"" + escJson(v) + "\""
    }

    /**
     * The warehouse id is quoted without escaping, and the quantity is written raw as a number.
     */
    private fun branchStockJson(b: BranchStockInfo): String =
        "{\"warehouseId\":\"" + b.warehouseId + "\",\"name\":\"" + escJson(b.displayName()) +
            "\",\"qty\":" + b.quantity + "}"

    /**
     * The fields are volatile because the print thread writes them while quotationPrintStatus
     * reads and may overwrite them from the caller's thread.
     */
    private class QuotationPrintJob(
        val data: ReceiptPrinter.QuotationPrintData,
        @Volatile var state: String = "pending",
        @Volatile var message: String = "",
        @Volatile var startedAt: Long = System.currentTimeMillis(),
    )

    /**
     * Holds the counted amount per method code, plus the operator's closing notes, trimmed.
     */
    private data class CloseCountedInputs(
        val byMethod: LinkedHashMap<String, BigDecimal>,
        val notes: String = "",
    ) {
        val cash: BigDecimal get() = byMethod["cash"] ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
        val pix: BigDecimal get() = byMethod["pix"] ?: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
        /**
         * Credit plus debit wins when positive, otherwise the aggregate card entry is used.
         * Example: credit 30 and debit 10 → 40.00; both 0 with card 40 → 40.00.
         */
        val card: BigDecimal get() {
            val credit = byMethod["credit_card"] ?: BigDecimal.ZERO
            val debit = byMethod["debit_card"] ?: BigDecimal.ZERO
            val legacy = byMethod["card"] ?: BigDecimal.ZERO
            val sum = credit + debit
            return if (sum.signum() > 0) sum.setScale(2, RoundingMode.HALF_UP) else legacy.setScale(2, RoundingMode.HALF_UP)
        }
    }
}
