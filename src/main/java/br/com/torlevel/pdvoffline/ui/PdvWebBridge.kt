package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.hardware.ReceiptPrinter
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import java.math.BigDecimal
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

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
    internal var quotationPrinter: (ReceiptPrinter.QuotationPrintData) -> String = ReceiptPrinter::printQuotation

    private val payloadJson = Json { ignoreUnknownKeys = true; isLenient = true }
    private val netExecutor = Executors.newCachedThreadPool { r ->
        Thread(r, "pdv-bridge-net").apply { isDaemon = true }
    }

    /** Pool exclusivo da impressão — uma tarefa lenta nunca segura outra impressão. */
    private val printExecutor = Executors.newCachedThreadPool { r ->
        Thread(r, "pdv-bridge-print").apply { isDaemon = true }
    }

    private val quotationPrintJobs = java.util.concurrent.ConcurrentHashMap<String, QuotationPrintJob>()

    /** Tempo máximo de espera por uma impressão, contado desde o início. */
    internal var quotationPrintTimeoutMs: Long = 20_000L

    /**
     * The state is reset before the job is published in the map and before submission, so a poll
     * never sees the previous run's result for this jobId.
     */
    private fun startQuotationPrint(jobId: String, job: QuotationPrintJob) {
        job.state = "pending"
        job.message = ""
        job.startedAt = System.currentTimeMillis()
        quotationPrintJobs[jobId] = job
        printExecutor.submit {
            try {
                val msg = quotationPrinter(job.data)
                // Não sobrescreve um timeout já reportado à tela
                if (job.state == "pending") { job.message = msg; job.state = "done" }
            } catch (e: Throwable) {
                log.error("Impressão do orçamento falhou (orçamento salvo): {}", e.message, e)
                // The failure is only logged and reported through the job; the quotation itself
                // has already been saved, so a print error does not undo it.
                if (job.state == "pending") { job.message = e.message ?: e.javaClass.simpleName; job.state = "failed" }
            }
        }
    }

    /** Consulta o estado de uma impressão de orçamento. */
    fun quotationPrintStatus(jobId: String): String {
        val job = quotationPrintJobs[jobId.trim()]
            ?: return """{"state":"failed","message":"Impressão não encontrada."}"""
        // The timeout is checked lazily, only when the screen polls, and is measured from
        // startedAt, so it covers time spent queued on printExecutor as well as the print itself.
        // For example, with 20_000 ms a job started at t=0 and polled at t=20_001 becomes failed
        // even if the worker is still running.
        if (job.state == "pending" &&
            System.currentTimeMillis() - job.startedAt > quotationPrintTimeoutMs
        ) {
            job.state = "failed"
            job.message = "a impressora não respondeu em ${quotationPrintTimeoutMs / 1000}s"
        }
        val state = job.state
        val message = job.message.escJson()
        return """{"state":"$state","message":"$message"}"""
    }

    /** Reimprime um orçamento a partir dos dados já guardados na impressão. */
    fun retryQuotationPrint(jobId: String): String {
        val job = quotationPrintJobs[jobId.trim()]
            ?: return """{"ok":false,"error":"Orçamento não encontrado para reimpressão."}"""
        // Reuses the same job object and its stored data, so a reprint never needs the quotation
        // again. startQuotationPrint resets state, message and startedAt, which restarts the
        // timeout window.
        startQuotationPrint(jobId.trim(), job)
        return """{"ok":true,"printJobId":"${jobId.trim().escJson()}"}"""
    }

    private fun configSnapshot(): PdvConfigSnapshot? =
        PdvConfigSnapshot.fromJsonOrNull(localStore.getSyncMeta("pdv_config_snapshot"))

    /**
     * A missing or unreadable snapshot counts as allowed, so only an explicit false blocks cashier
     * operations.
     */
    private fun canOperateCashier(): Boolean =
        configSnapshot()?.canOperateCashier != false

    private fun sellerForwardToCashierJson(): String =
        """{"ok":false,"error":"Encaminhe o cliente ao caixa para finalizar"}"""

    fun getCheckoutConfig(): String =
        try {
            val snap = configSnapshot()
            val reps = snap?.representadas.orEmpty()
            // A single representada flagged as the company fallback means there is no real choice.
            // In that case it becomes the default and the catalog is not filtered by representada.
            val companyFallbackOnly = reps.size == 1 && reps.first().isCompanyFallback
            val warehouses = snap?.warehouses.orEmpty()
            val whJson = buildJsonArray(warehouses) { w ->
                """{"id":"${w.id.escJson()}","name":"${w.name.escJson()}"}"""
            }
            val repJson = buildJsonArray(reps) { r ->
                """{"id":"${r.id.escJson()}","name":"${r.name.escJson()}","fantasyName":"${r.fantasyName.escJson()}","descontoMaxOrcamentoPercent":${r.descontoMaxOrcamentoPercent},"descontoMaxOrcamentoValor":${r.descontoMaxOrcamentoValor},"isCompanyFallback":${r.isCompanyFallback}}"""
            }
            val representantes = snap?.representantes.orEmpty()
            val repEnJson = buildJsonArray(representantes) { r ->
                """{"id":"${r.id.escJson()}","name":"${r.name.escJson()}","fantasyName":"${r.fantasyName.escJson()}"}"""
            }
            val storedWh = localStore.getSyncMeta("pdv_selected_warehouse_id")?.trim().orEmpty()
            // The stored warehouse is used only if it still exists in the snapshot; otherwise the
            // first warehouse is used, or an empty string when there are none.
            val defaultWh = warehouses.find { it.id == storedWh }?.id
                ?: warehouses.firstOrNull()?.id.orEmpty()
            val defaultRep = if (companyFallbackOnly) reps.firstOrNull()?.id.orEmpty() else ""
            val pixKey = snap?.pixManualKey.orEmpty()
            val cashbackActive = snap?.cashbackModuleActive == true
            val operatorId = snap?.operatorUserId.orEmpty()
            val operatorName = snap?.operatorUserName.orEmpty()
            val sellersJson = buildJsonArray(snap?.sellers.orEmpty()) { s ->
                """{"id":"${s.id.escJson()}","name":"${s.name.escJson()}"}"""
            }
            val canOperate = snap?.canOperateCashier != false
            // The JSON is assembled by hand, so every string value must go through escJson while
            // booleans and numbers are written raw.
            buildString {
                append("{\"terminalId\":\"${PdvOfflineAppContext.terminalId.escJson()}\"")
                append(",\"terminalDisplayName\":\"${PdvOfflineAppContext.terminalDisplayName().escJson()}\"")
                append(",\"pixManualKey\":\"${pixKey.escJson()}\"")
                append(",\"defaultWarehouseId\":\"${defaultWh.escJson()}\"")
                append(",\"defaultRepresentadaId\":\"${defaultRep.escJson()}\"")
                append(",\"companyFallbackOnly\":$companyFallbackOnly")
                append(",\"cashbackModuleActive\":$cashbackActive")
                append(",\"operatorUserId\":\"${operatorId.escJson()}\"")
                append(",\"operatorUserName\":\"${operatorName.escJson()}\"")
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
        // An empty category or "Todas" means every category.
        val cat = if (category.isBlank() || category == "Todas") null else category
        val snap = configSnapshot()
        val reps = snap?.representadas.orEmpty()
        val companyFallbackOnly = reps.size == 1 && reps.first().isCompanyFallback
        // Blank, "0" and "self" all mean "no representada filter".
        val repId = representadaId.trim().let { if (it.isEmpty() || it == "0" || it == "self") null else it }
        val filterRepId = if (companyFallbackOnly) null else repId
        // The name and fantasy name filters only apply together with a representada id, and blank
        // values are dropped.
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
        buildJsonArray(rows) { row ->
            val price = row.priceCentsBase
            // stockQty is sent as a plain-notation string, so the page receives the exact decimal
            // without exponent form or floating-point rounding.
            val qty = BigDecimal(row.stockQty)
            // A blank or missing image URL is sent as JSON null rather than an empty string.
            val imageUrl = row.imageUrl?.takeIf { it.isNotBlank() }?.let { """"${it.escJson()}"""" } ?: "null"
            """{"id":"${row.id.escJson()}","name":"${row.name.escJson()}","sku":"${row.sku.escJson()}","barcode":"${row.barcode.escJson()}","category":"${row.category.escJson()}","priceCentsBase":$price,"stockQty":"${qty.toPlainString()}","maxDiscountPercent":${row.maxDiscountPercent},"imageUrl":$imageUrl}"""
        }
    } catch (e: Exception) {
        log.error("searchProducts falhou: {}", e.message, e)
        "[]"
    }

    fun getCategories(): String = try {
        val cats = localStore.distinctCatalogCategories()
        buildJsonArray(cats) { "\"${it.escJson()}\"" }
    } catch (e: Exception) {
        log.error("getCategories falhou: {}", e.message)
        "[]"
    }


    /**
     * Any failure is reported as a count of zero.
     */
    fun getProductCount(): Int = try {
        localStore.countCatalogProducts()
    } catch (e: Exception) {
        0
    }

}
