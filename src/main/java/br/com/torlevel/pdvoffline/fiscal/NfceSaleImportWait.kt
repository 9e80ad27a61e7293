/*
 * Polls the ERP import status of one sale event until it yields a positive imported POS id or a
 * failure, or until the attempts run out. Every attempt after the first sleeps delayMs, and every
 * even attempt first forces a sync. resolveImportState decides whether a returned state ends the
 * wait. An empty id or a timeout both give importedPosId 0 with importFailed false.
 */
package br.com.torlevel.pdvoffline.fiscal

import br.com.torlevel.pdvoffline.sync.ErpSyncClient
import br.com.torlevel.pdvoffline.sync.SyncEngine
import br.com.torlevel.pdvoffline.sync.SyncImportState
import br.com.torlevel.pdvoffline.sync.SyncImportStatusResult
import org.slf4j.LoggerFactory

/**
 * Aguarda importação da venda no ERP para obter o pos_id importado.
 */
object NfceSaleImportWait {
    private val log = LoggerFactory.getLogger(NfceSaleImportWait::class.java)

    data class Result(
        val importedPosId: Int,
        val importFailed: Boolean = false,
        val importError: String? = null,
    )

    const val DEFAULT_MAX_ATTEMPTS = 30
    const val DEFAULT_DELAY_MS = 400L

    fun waitForImportedPosId(
        client: ErpSyncClient,
        syncEngine: SyncEngine,
        eventId: String,
        maxAttempts: Int = DEFAULT_MAX_ATTEMPTS,
        delayMs: Long = DEFAULT_DELAY_MS,
    ): Result {
        val id = eventId.trim()
        if (id.isEmpty()) return Result(importedPosId = 0)
        // Zero or negative maxAttempts still query once; with the defaults, 29 sleeps of 400 ms
        // add about 11.6 s in total.
        repeat(maxAttempts.coerceAtLeast(1)) { attempt ->
            if (attempt > 0) Thread.sleep(delayMs)
            // Sync runs on attempts 0, 2, 4 and so on, which is 15 times with the defaults; its
            // exceptions are only logged, so polling goes on.
            if (attempt == 0 || attempt % 2 == 0) {
                try {
                    syncEngine.syncNow()
                } catch (e: Exception) {
                    log.warn("syncNow durante espera de importacao: {}", e.message)
                }
            }
            when (val status = client.fetchImportStatuses(listOf(id))) {
                is SyncImportStatusResult.Success -> {
                    // Only the first state counts. This return leaves waitForImportedPosId
                    // entirely, while null keeps polling.
                    resolveImportState(status.states.firstOrNull())?.let { return it }
                }
                is SyncImportStatusResult.Failure -> {
                    log.debug("import status attempt {} falhou: {}", attempt, status.reason)
                }
            }
        }
        return Result(importedPosId = 0)
    }

    /**
     * A "failed" status in any letter case wins over the POS id; a null result means keep waiting.
     */
    internal fun resolveImportState(st: SyncImportState?): Result? {
        if (st == null) return null
        if (st.importStatus.equals("failed", ignoreCase = true)) {
            return Result(
                importedPosId = 0,
                importFailed = true,
                importError = st.importError?.trim()?.takeIf { it.isNotEmpty() }
                    ?: "Importacao da venda falhou no ERP.",
            )
        }
        val pos = st.importedPosId
        if (pos > 0) return Result(importedPosId = pos)
        return null
    }
}
