/*
 * Keeps the latest workspace and sync status as prebuilt JSON strings, so readers get them without
 * touching the local store. start launches one daemon thread that calls safeRefresh on a fixed
 * delay. safeRefresh reads SyncUiState, the store's outbox health and PdvOfflineAppContext, then
 * builds both strings and swaps each into its atomic reference. Until the local store is
 * initialized, or after stop, readers see the placeholder constants. refreshNow runs the same
 * refresh on the caller's thread, so it can overlap a scheduled run.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.storage.OutboxHealthSnapshot
import org.slf4j.LoggerFactory
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Cache em memória do status do workspace, atualizado em background.
 * Os valores são expostos como JSON por [workspaceStatusJson] / [syncStatusJson].
 */
object WorkspaceStatusCache {

    private val log = LoggerFactory.getLogger(WorkspaceStatusCache::class.java)

    /**
     * Both references start with the placeholder JSON, so the getters never return null.
     */
    private val workspaceRef = AtomicReference(EMPTY_WORKSPACE)
    private val syncRef = AtomicReference(EMPTY_SYNC)
    @Volatile private var scheduler: ScheduledExecutorService? = null

    private const val EMPTY_WORKSPACE =
        """{"erpUrl":"","fiscalAmbiente":"","userEmail":"","terminalId":"—","terminalDisplayName":"—","lastSyncText":"","syncBadgeText":"Aguardando","syncBadgeClass":"bg-yellow","pendingCount":0,"errorCount":0,"nfceContCount":0,"isRunning":false,"catalogCount":0,"syncPhase":"","syncDetail":"","syncProgress":0,"syncIndeterminate":false}"""

    private const val EMPTY_SYNC =
        """{"pendingCount":0,"errorCount":0,"nfceContCount":0,"lastSyncText":"","isRunning":false}"""

    @Synchronized
    fun start(periodMs: Long = 1000L) {
        // A second call while running is ignored, so the period from the first call stays in
        // effect.
        if (scheduler != null) return
        val exec = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "pdv-workspace-status").apply { isDaemon = true }
        }
        // An initial delay of 0 refreshes at once, and the period is raised to at least 250 ms,
        // e.g. start(100) refreshes every 250 ms. With a fixed delay, each wait starts after the
        // previous refresh ends, so slow refreshes never stack up.
        exec.scheduleWithFixedDelay({ safeRefresh() }, 0L, periodMs.coerceAtLeast(250L), TimeUnit.MILLISECONDS)
        scheduler = exec
    }

    @Synchronized
    fun stop() {
        scheduler?.shutdownNow()
        // Clearing the field lets a later start create a fresh executor.
        scheduler = null
        workspaceRef.set(EMPTY_WORKSPACE)
        syncRef.set(EMPTY_SYNC)
    }

    fun workspaceStatusJson(): String = workspaceRef.get()

    fun syncStatusJson(): String = syncRef.get()

    /** Executa uma atualização imediata. */
    fun refreshNow() {
        safeRefresh()
    }

    private fun safeRefresh() {
        try {
            // Returns before touching localStore and leaves the previously published strings in
            // place.
            if (!PdvOfflineAppContext.isLocalStoreInitialized) return
            workspaceRef.set(computeWorkspaceJson())
            syncRef.set(computeSyncJson())
        } catch (e: Exception) {
            log.debug("Falha ao atualizar cache de status: {}", e.message)
        }
    }

    private fun configSnapshot(): PdvConfigSnapshot? =
        PdvConfigSnapshot.fromJsonOrNull(
            PdvOfflineAppContext.localStore.getSyncMeta("pdv_config_snapshot"),
        )

    private fun formatEpoch(epochMs: Long): String {
        // Zero or negative timestamps become an empty string instead of a date near 1970.
        if (epochMs <= 0L) return ""
        return Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"))
    }

    private fun computeSyncJson(): String {
        val sync = SyncUiState.snapshot()
        val health = PdvOfflineAppContext.localStore.outboxHealthSnapshot()
        val lastSync = formatEpoch(sync.cycleEndedAtEpochMs)
        return """{"pendingCount":${health.pending},"errorCount":${health.failed},"nfceContCount":${sync.contingenciaPendingCount},"lastSyncText":"${escJson(lastSync)}","isRunning":${sync.busy}}"""
    }

    private fun computeWorkspaceJson(): String {
        val store = PdvOfflineAppContext.localStore
        val sync = SyncUiState.snapshot()
        val snap = configSnapshot()
        val health = store.outboxHealthSnapshot()
        val email = store.getSyncMeta("login_last_email")?.trim().orEmpty()
        val term = PdvOfflineAppContext.terminalDisplayName()
        val termId = PdvOfflineAppContext.terminalId.trim().ifEmpty { "—" }
        val erpUrl = PdvOfflineAppContext.erpBaseUrl.trim()
        // The environment is shown only when fiscal2026Available is true. The text field is
        // checked before the tpAmb code, e.g. nfceAmbiente "PRODUCAO" gives "producao" even with
        // tpAmb 2. Unknown values give "".
        val fiscal = if (snap?.fiscal2026Available == true) {
            when {
                snap.nfceAmbiente.equals("homologacao", ignoreCase = true) -> "homologacao"
                snap.nfceAmbiente.equals("producao", ignoreCase = true) -> "producao"
                snap.nfceTpAmb == 2 -> "homologacao"
                snap.nfceTpAmb == 1 -> "producao"
                else -> ""
            }
        } else {
            ""
        }
        val lastSync = formatEpoch(sync.cycleEndedAtEpochMs)
        val (badgeText, badgeClass) = computeSyncBadge(sync, health)
        val syncPhase = if (sync.busy) sync.phaseTitle else ""
        // While busy, the detail falls back to the phase title if it is blank; otherwise the last
        // cycle summary is shown.
        val syncDetail = when {
            sync.busy -> sync.phaseDetail.ifBlank { sync.phaseTitle }
            else -> sync.lastCycleSummary
        }
        // If the catalog count fails, it reports 0 instead of aborting the whole refresh.
        val catalogCount = runCatching { store.countCatalogProducts() }.getOrDefault(0)
        // Every string value goes through escJson, while numbers and booleans are inserted raw.
        return """{"erpUrl":"${escJson(erpUrl)}","fiscalAmbiente":"${escJson(fiscal)}","userEmail":"${escJson(email)}","terminalId":"${escJson(termId)}","terminalDisplayName":"${escJson(term)}","lastSyncText":"${escJson(lastSync)}","syncBadgeText":"${escJson(badgeText)}","syncBadgeClass":"${escJson(badgeClass)}","pendingCount":${health.pending},"errorCount":${health.failed},"nfceContCount":${sync.contingenciaPendingCount},"isRunning":${sync.busy},"catalogCount":$catalogCount,"syncPhase":"${escJson(syncPhase)}","syncDetail":"${escJson(syncDetail)}","syncProgress":${sync.progress},"syncIndeterminate":${sync.progressIndeterminate}}"""
    }

    private fun computeSyncBadge(
        sync: SyncUiSnapshot,
        health: OutboxHealthSnapshot,
    ): Pair<String, String> =
        when {
            // The first matching rule wins: errors, then contingency, then pending outbox,
            // otherwise sent. E.g. failed 0, contingency 3 and pending 5 gives "Em contingencia"
            // with bg-purple.
            health.failed > 0 || !sync.lastError.isNullOrBlank() ->
                "Com erro" to "bg-red"
            sync.contingenciaPendingCount > 0 ->
                "Em contingencia" to "bg-purple"
            health.pending > 0 -> "Finalizada" to "bg-green"
            else -> "Enviada para ERP" to "bg-blue"
        }

    /**
     * Backslashes are escaped first, so the backslashes added before quotes are not doubled again;
     * carriage returns are removed.
     */
    private fun escJson(s: String): String =
        s.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "")
}
