package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.storage.offlineClosureMethodLabels
import br.com.torlevel.pdvoffline.storage.offlineNormalizePaymentMethodCode
import br.com.torlevel.pdvoffline.sync.CashbackBalanceResult
import br.com.torlevel.pdvoffline.sync.WarehouseTransferRequestResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.Logger
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.LinkedHashMap
import java.util.concurrent.Callable

class PdvWebBridge(
    private val localStore: LocalStore,
    private val log: Logger
) {
    /**
     * Unknown payload keys are ignored so newer page fields do not break parsing.
     */
    private val payloadJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

    // Pool de threads de rede do bridge: uma chamada que congela (ERP com rede "meia-boca")
    // so ocupa UMA thread daqui em background, nunca a thread do evento de UI do JavaFX.
    private val netExecutor = java.util.concurrent.Executors.newCachedThreadPool { r ->
        Thread(r, "PdvWebBridge-net").apply { isDaemon = true }
    }

    private fun requestBranchTransferBlocking(productId: String, fromWarehouseId: String, quantity: String, notes: String): String {
        val pid = productId.trim().toIntOrNull() ?: 0
        val fromId = fromWarehouseId.trim().toIntOrNull() ?: 0
        // Destination is the warehouse chosen on this register, falling back to the default one; 0
        // means neither exists.
        val toId = localStore.getSyncMeta("pdv_selected_warehouse_id")?.trim()?.toIntOrNull()
            ?: resolveDefaultWarehouseId()?.toIntOrNull() ?: 0
        val qty = parseMoney(quantity)
        // Non-numeric or missing ids become 0 and are rejected here.
        if (pid <= 0 || fromId <= 0) return "{\"ok\":false,\"error\":\"Produto ou filial inválida.\"}"
        if (toId <= 0) {
            return "{\"ok\":false,\"error\":\"${escJson("Cadastre um depósito no ERP para esta empresa antes de vender. O catálogo continua visível; o depósito é só o destino da baixa de estoque.")}\"}"
        }
        // A transfer from the register's own warehouse to itself is refused.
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

    fun getCashbackBalance(customerId: String): String =
        offFxThreadWithTimeout("{\"ok\":false,\"active\":true,\"error\":\"A consulta de cashback ao ERP está demorando. Tente de novo.\"}") { getCashbackBalanceBlocking(customerId) }

    private fun getCashbackBalanceBlocking(customerId: String): String {
        val snapshot = configSnapshot()
        // A missing snapshot counts as an inactive module, and active:false tells the page to hide
        // cashback rather than show an error.
        if (snapshot?.cashbackModuleActive != true) {
            return "{\"ok\":false,\"active\":false,\"error\":\"Módulo cashback inativo neste tenant.\"}"
        }
        val id = customerId.trim()
        // "0" is treated as no customer selected.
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
     * Waits at most 2500 ms for the pool thread; on timeout or any exception the task is cancelled
     * with interrupt and onTimeout() supplies the answer, so the caller never gets an exception
     * from here.
     */
    private fun <T> callOffFxThread(onTimeout: () -> T, block: () -> T): T {
        val task = netExecutor.submit(Callable { block() })
        return try {
            task.get(2500, java.util.concurrent.TimeUnit.MILLISECONDS)
        } catch (e: java.util.concurrent.TimeoutException) {
            // Cancelling with interrupt only helps if the blocking call reacts to interrupts;
            // otherwise the pool thread stays busy while the caller already has the fallback.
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
     * Without a snapshot, the fixed five methods are offered; labels sent by the ERP replace the
     * list entirely, so cashback then appears only if the ERP lists it.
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
        // Cashback is offered only when the module is active in the snapshot.
        if (snapshot.cashbackModuleActive) {
            enabled += "cashback" to "Cashback"
        }
        return enabled
    }

    private fun cashMetaDecimal(key: String): BigDecimal = parseMoney(localStore.getSyncMeta(key).orEmpty())

    private fun setCashMeta(key: String, value: String) {
        localStore.setSyncMeta(key, value)
    }

    private fun addCashMeta(key: String, delta: BigDecimal) {
        // Zero or negative deltas are ignored, so this meta value only grows; the result is kept
        // at 2 decimals, e.g. 10.005 + 1 gives 11.01.
        if (delta <= BigDecimal.ZERO) return
        val next = (cashMetaDecimal(key) + delta).setScale(2, RoundingMode.HALF_UP)
        setCashMeta(key, next.toPlainString())
    }

    private fun parseCloseCountedInputs(countedAmount: String, countedPix: String, countedCard: String): CloseCountedInputs {
        val byMethod = LinkedHashMap<String, BigDecimal>()
        var notes = ""
        val text = countedAmount.trim()
        if (text.startsWith("{")) {
            val root = payloadJson.parseToJsonElement(text).jsonObject
            // Counts may come nested under either key spelling; with neither, the root object
            // itself is scanned, so top-level method keys also count.
            val counts = root["countedByMethod"]?.jsonObject
                ?: root["counted_by_method"]?.jsonObject
                ?: root
            // Besides the closure labels, "card" and "countedcash" are accepted, so legacy keys
            // pass the filter; a key matches either in normalized form or as the lowercased raw
            // key.
            val allowed = offlineClosureMethodLabels().keys + setOf("card", "countedcash")
            counts.forEach { (rawKey, el) ->
                val key = offlineNormalizePaymentMethodCode(rawKey)
                // Keys that normalize to empty, and the notes field, are never treated as amounts.
                if (key.isEmpty() || rawKey.equals("notes", true)) return@forEach
                if (key in allowed || rawKey.lowercase() in allowed) {
                    el.jsonPrimitive.contentOrNull?.let { byMethod[key] = parseMoney(it).setScale(2, RoundingMode.HALF_UP) }
                }
            }
            root["cash"]?.jsonPrimitive?.contentOrNull?.let { byMethod["cash"] = parseMoney(it).setScale(2, RoundingMode.HALF_UP) }
            // countedCash is only a fallback: an explicit "cash" key, from the map or the root,
            // takes precedence.
            root["countedCash"]?.jsonPrimitive?.contentOrNull?.let {
                if ("cash" !in byMethod) byMethod["cash"] = parseMoney(it).setScale(2, RoundingMode.HALF_UP)
            }
            root["pix"]?.jsonPrimitive?.contentOrNull?.let { byMethod["pix"] = parseMoney(it).setScale(2, RoundingMode.HALF_UP) }
            root["card"]?.jsonPrimitive?.contentOrNull?.let {
                val v = parseMoney(it).setScale(2, RoundingMode.HALF_UP)
                byMethod["card"] = v
                // A single card total fills credit_card only when no explicit credit or debit
                // count came first; keys are read in JSON order, so countedByMethod entries beat
                // this shortcut.
                if ("credit_card" !in byMethod && "debit_card" !in byMethod) byMethod["credit_card"] = v
            }
            notes = root["notes"]?.jsonPrimitive?.contentOrNull.orEmpty()
        } else {
            byMethod["cash"] = parseMoney(countedAmount).setScale(2, RoundingMode.HALF_UP)
            byMethod["pix"] = parseMoney(countedPix).setScale(2, RoundingMode.HALF_UP)
            val v = parseMoney(countedCard).setScale(2, RoundingMode.HALF_UP)
            byMethod["card"] = v
            byMethod["credit_card"] = v
        }
        // Guarantees cash is always present; in the JSON path this parses the whole raw JSON text
        // as money, whatever parseMoney makes of that.
        if ("cash" !in byMethod) {
            byMethod["cash"] = parseMoney(countedAmount).setScale(2, RoundingMode.HALF_UP)
        }
        return CloseCountedInputs(byMethod, notes.trim())
    }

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
            // A method with no counted value is taken as matching the system amount, so it shows
            // no difference; for cash the system amount is expectedCash, not sales.
            val c = counted.byMethod[method] ?: system
            countedMap[method] = c.setScale(2, RoundingMode.HALF_UP).toPlainString()
        }
        // Counted methods outside the closure labels are appended after the labelled ones; "card"
        // is skipped because its value was already copied into credit_card.
        for ((method, amount) in counted.byMethod) {
            if (method == "card") continue
            if (!countedMap.containsKey(method)) {
                countedMap[method] = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
            }
        }
        return countedMap
    }

    /**
     * Values are emitted as JSON strings, not numbers, so decimal scale survives unchanged.
     */
    private fun jsonMoneyMap(values: Map<String, String>): String =
        values.entries.joinToString(",", "{", "}") { (key, value) ->
            "\"${escJson(key)}\":\"${escJson(value)}\""
        }

}
