/*
 * Runs the PDV's background sync with the ERP, both on a coroutine loop and on demand. Each cycle
 * refreshes the PDV config snapshot (an HTTP 403 ends the cycle there), pushes up to 100 pending
 * outbox events, and asks the ERP for the import status of events it already received. It then
 * pulls catalog pages into the local store and, when allowed, retransmits queued contingency
 * NFC-e. A 401 on the config, push or pull call triggers a re-login from saved credentials and one
 * retry. The periodic loop, syncNow and forceFullCatalogResync all run cycles under cycleLock, and
 * the ui* fields carry state between cycles into every SyncUiSnapshot that emit publishes.
 */
package br.com.torlevel.pdvoffline.sync

import br.com.torlevel.pdvoffline.auth.AuthApiClient
import br.com.torlevel.pdvoffline.auth.LocalPayloadCipher
import br.com.torlevel.pdvoffline.auth.LoginPasswordCipher
import br.com.torlevel.pdvoffline.auth.LoginResult
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.storage.NfceLocalSnapshot
import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1
import br.com.torlevel.pdvoffline.storage.OutboxEvent
import br.com.torlevel.pdvoffline.storage.clearAllPsCatalogData
import br.com.torlevel.pdvoffline.storage.deactivatePsCategories
import br.com.torlevel.pdvoffline.storage.deactivatePsProducts
import br.com.torlevel.pdvoffline.storage.deactivatePsTaxes
import br.com.torlevel.pdvoffline.storage.deactivatePsUnits
import br.com.torlevel.pdvoffline.storage.findPsPendingMutationByOutboxEventId
import br.com.torlevel.pdvoffline.storage.markPsMutationFailed
import br.com.torlevel.pdvoffline.storage.markPsMutationPushed
import br.com.torlevel.pdvoffline.storage.reconcilePsRemoteId
import br.com.torlevel.pdvoffline.storage.upsertPsCategoryFromPull
import br.com.torlevel.pdvoffline.storage.upsertPsProductFromPull
import br.com.torlevel.pdvoffline.storage.upsertPsTaxFromPull
import br.com.torlevel.pdvoffline.storage.upsertPsUnitFromPull
import br.com.torlevel.pdvoffline.ui.PdvCatalogImageCache
import br.com.torlevel.pdvoffline.ui.PdvConfigSnapshot
import br.com.torlevel.pdvoffline.ui.PdvOfflineAppContext
import br.com.torlevel.pdvoffline.ui.SyncUiSnapshot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import kotlin.time.Duration

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Page cap for a normal cycle. At 200 items per request, at most 16,000 events are pulled before
 * the cycle stops; the next cycle resumes from the saved cursor.
 */
private const val MAX_PULL_PAGES_PER_CYCLE = 80
/**
 * Page cap used only by forceFullCatalogResync, so one click can drain the catalog starting from
 * cursor "0".
 */
private const val MAX_PULL_PAGES_FULL_RESYNC = 5000

/**
 * Motor de sincronizacao do PDV offline.
 *
 * Ciclo periodico (intervalo da config PDV ou [interval]):
 * 1. Envia eventos pendentes (push)
 * 2. Baixa catalogo incremental (pull)
 *
 * Threading:
 * - Roda em coroutine dedicada (Dispatchers.Default)
 */
/**
 * - [uiPublisher]: progresso na janela principal (botao + avisos).
 * - [onCycleComplete]: apos cada ciclo (sucesso, falha de push ou credenciais), ex.: repaint de Canvas.
 */
class SyncEngine(
    private val localStore: LocalStore,
    private val erpSyncClient: ErpSyncClient,
    private val interval: Duration,
    private val uiPublisher: SyncUiPublisher? = null,
    private val onCycleComplete: () -> Unit = {},
) {
    private val logger = LoggerFactory.getLogger(SyncEngine::class.java)
    // stop() cancels this scope. The periodic loop notices at its next isActive check or delay,
    // because a running cycle has no suspension point.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Lenient decoder for outbox sale payloads: keys in payloadJson that OfflineSalePayloadV1 does
    // not declare don't make decoding fail.
    private val json = Json { ignoreUnknownKeys = true }
    // Monitor shared by the periodic loop, syncNow and forceFullCatalogResync, so two cycles never
    // overlap. A caller that finds it held blocks its thread until the running cycle ends.
    private val cycleLock = Any()

    // UI state kept between emits: last summary, last error, end time of the last cycle, pending
    // contingency NFC-e, and auth state (auth_ok, auth_refreshing or auth_degraded). The error
    // counter only ever increments.
    private var uiLastSummary: String = "Nenhum ciclo concluido ainda."
    private var uiLastError: String? = null
    private var uiCycleEndedAt: Long = 0L
    private var uiContingenciaPendingCount: Int = 0
    private var uiAuthState: String = "auth_ok"
    private var uiRecentErrorsCount: Int = 0

    // Builds a snapshot from the arguments plus the ui* fields. Because of the safe call, nothing
    // is built or queried when uiPublisher is null. Otherwise progress is clamped to 0..1, and the
    // interval and pending outbox count are read fresh on every call.
    private fun emit(
        busy: Boolean,
        title: String,
        detail: String,
        indeterminate: Boolean,
        progress: Double,
    ) {
        uiPublisher?.publish(
            SyncUiSnapshot(
                busy = busy,
                phaseTitle = title,
                phaseDetail = detail,
                progressIndeterminate = indeterminate,
                progress = progress.coerceIn(0.0, 1.0),
                lastCycleSummary = uiLastSummary,
                lastError = uiLastError,
                intervalMs = effectiveSyncIntervalMs(),
                cycleEndedAtEpochMs = uiCycleEndedAt,
                contingenciaPendingCount = uiContingenciaPendingCount,
                authState = uiAuthState,
                pendingEventsCount = localStore.countPendingOutbox(),
                recentErrorsCount = uiRecentErrorsCount,
            )
        )
    }

    /**
     * Se o servidor rejeitou o JWT (HTTP 401), tenta renovar com o login salvo e retorna true para repetir a chamada.
     */
    private fun handleAuthFailureIfPossible(httpStatus: Int?): Boolean {
        // Any status other than 401, including null, returns false, so the caller keeps its
        // failure result without a retry.
        if (httpStatus != 401) return false
        // The refreshing state is published before the blocking login starts, so the UI shows it
        // while the login call runs.
        uiAuthState = "auth_refreshing"
        emit(
            busy = true,
            title = "Sessao ERP",
            detail = "Sessao expirada. Renovando token automaticamente...",
            indeterminate = true,
            progress = 0.16,
        )
        // The email comes from the working store. The encrypted password comes from the bootstrap
        // store when one exists and is decrypted against that same store's data directory.
        val email = localStore.getSyncMeta("login_last_email")?.trim().orEmpty()
        val credStore = PdvOfflineAppContext.bootstrapStore ?: localStore
        val encryptedPassword = credStore.getSyncMeta("login_password_cipher_v1").orEmpty()
        val password = LoginPasswordCipher.decrypt(encryptedPassword, credStore.dataDirectory).orEmpty()
        val base = PdvOfflineAppContext.erpBaseUrl.trim()
        // If the email, password or ERP base URL is missing, no login is attempted: the session is
        // marked degraded, an error is counted, and the caller does not retry.
        if (email.isBlank() || password.isBlank() || base.isBlank()) {
            uiAuthState = "auth_degraded"
            uiRecentErrorsCount++
            uiLastError = "Sessao ERP expirada (401). Nao foi possivel renovar automaticamente."
            return false
        }
        // Blocking login on the sync thread. Its result alone decides whether the caller repeats
        // its request once.
        val relog = AuthApiClient().login(base, email, password)
        return when (relog) {
            is LoginResult.Success -> {
                // The new token goes to the client for the retry. It is also saved, wrapped, under
                // api_jwt_token in the working store.
                erpSyncClient.updateToken(relog.token)
                localStore.setSyncMeta("api_jwt_token", LocalPayloadCipher.wrapJwt(relog.token, localStore.dataDirectory))
                uiAuthState = "auth_ok"
                true
            }

            is LoginResult.Failure -> {
                uiAuthState = "auth_degraded"
                uiRecentErrorsCount++
                uiLastError = "Sessao ERP expirada (401). Renovacao falhou: ${relog.message}"
                false
            }
        }
    }

    // Uses the interval from the stored PDV config, clamped to 1..60 minutes. Without it, the
    // constructor interval is rounded down to whole minutes with a floor of one. Example: a config
    // of 90 gives 60 min = 3,600,000 ms; no config and a 30 s interval gives 0, raised to 1 min =
    // 60,000 ms.
    private fun effectiveSyncIntervalMs(): Long {
        val snap = PdvConfigSnapshot.fromJsonOrNull(localStore.getSyncMeta("pdv_config_snapshot"))
        val mins = snap?.pdvOfflineSyncIntervalMinutes?.coerceIn(1, 60)
            ?: (interval.inWholeMilliseconds / 60_000L).toInt().coerceAtLeast(1)
        return mins * 60_000L
    }

    // Summary shown after a cycle. Its minute figure comes from effectiveSyncIntervalMs, so it
    // matches the delay the loop actually waits.
    private fun idleSummaryLine(catalogSize: Int, pendingAfter: Int): String {
        val min = (effectiveSyncIntervalMs() / 60_000L).coerceAtLeast(1L)
        return buildString {
            append("Ultimo ciclo terminou com $catalogSize produto(s) no catalogo local. ")
            append("Fila pendente: $pendingAfter evento(s). ")
            append("Ciclos automaticos a cada ~$min min; apos cada venda tambem enviamos a fila em segundo plano. ")
            append("Pode minimizar esta janela. Fechar encerra o PDV e a sincronizacao.")
        }
    }

    // Starts the periodic loop: announce an idle state, then repeatedly run a cycle and wait the
    // current interval until the scope is cancelled.
    fun start() {
        scope.launch {
            logger.info("SyncEngine iniciado com intervalo de {}", interval)
            emit(
                busy = false,
                title = "Pronto",
                detail = "Aguardando primeiro ciclo. Nao e necessario fazer nada; o primeiro ciclo comeca em instantes.",
                indeterminate = false,
                progress = 0.0,
            )
            while (isActive) {
                // runCycleInternal is a plain blocking function, so it can run inside
                // synchronized. delay is a suspension point and must stay outside the lock, which
                // also lets syncNow take the lock between cycles.
                synchronized(cycleLock) {
                    runCycleInternal()
                }
                // The interval is re-read every round, so a new value fetched during a cycle
                // already applies to the wait right after it.
                delay(effectiveSyncIntervalMs())
            }
        }
    }

    fun stop() {
        // A cycle already running still completes its blocking calls before the cancellation takes
        // effect.
        scope.cancel("SyncEngine encerrado")
    }

    /**
     * Executa um ciclo imediatamente, sem quebrar o intervalo periodico.
     * Usa lock interno para evitar sobreposicao com um ciclo automatico.
     */
    fun syncNow() {
        // Runs on the caller's thread and blocks it until any running cycle and then this one
        // finish.
        synchronized(cycleLock) {
            runCycleInternal()
        }
    }

    /**
     * Limpa o catalogo local, ps_* e cursor incremental, depois roda um ciclo que drena todos os lotes do servidor.
     */
    fun forceFullCatalogResync() {
        // Clearing and draining happen under one lock hold, so no periodic cycle can pull in
        // between with a half-cleared store.
        synchronized(cycleLock) {
            logger.info("Reimportacao completa do catalogo: DELETE catalog_products + ps_* + cursor 0")
            // Both catalog_products and all ps_* data are wiped, and the image cache is cleared,
            // before any page is pulled.
            localStore.clearAllCatalogProducts()
            localStore.clearAllPsCatalogData()
            PdvCatalogImageCache.clear()
            // With the saved cursor at "0", the first pull of the drain sends "0" as
            // lastSyncToken.
            localStore.setSyncMeta("catalog_last_sync_token", "0")
            runCycleInternal(forceCatalogDrain = true)
        }
    }

    /** @param forceCatalogDrain após [forceFullCatalogResync], permite muitos lotes no mesmo clique. */
    private fun runCycleInternal(forceCatalogDrain: Boolean = false) {
        // 0. Config PDV offline (JWT): renova snapshot fiscal/contingencia antes do push/pull.
        uiContingenciaPendingCount = 0
        // The per-kind counts are only logged; the push below works from the outbox itself.
        val pendingSnapshot = localStore.pendingSnapshot()
        logger.info(
            "Ciclo de sync: sales={}, cancellations={}, returns={}, exchanges={}, quotations={}",
            pendingSnapshot.sales, pendingSnapshot.cancellations, pendingSnapshot.returns, pendingSnapshot.exchanges, pendingSnapshot.quotations,
        )
        emit(true, "Sincronizando", "Iniciando ciclo com o ERP...", true, 0.05)

        // Config is fetched first so that tenant access, contingency rules and the sync interval
        // used later in this cycle come from the newest snapshot.
        var configFetch = erpSyncClient.fetchPdvConfig()
        // A 401 leads to one re-login and one repeat. A second failure falls through to the
        // Failure branch.
        if (configFetch is PdvConfigFetchResult.Failure && handleAuthFailureIfPossible(configFetch.httpStatus)) {
            configFetch = erpSyncClient.fetchPdvConfig()
        }
        when (val cfg = configFetch) {
            is PdvConfigFetchResult.Success -> {
                // Stored raw. effectiveSyncIntervalMs, reconcileImportStatuses and the contingency
                // step parse it again from sync meta.
                localStore.setSyncMeta("pdv_config_snapshot", cfg.jsonBody)
                PdvOfflineAppContext.applyTenantAccessFromConfig(cfg.jsonBody)
                // Written only when the config parses; an unparsable body leaves the previous flag
                // untouched.
                inferWorkspaceHasRepresentadasFromConfig(cfg.jsonBody)?.let { hasRep ->
                    localStore.setSyncMeta("workspace_has_representadas", if (hasRep) "1" else "0")
                }
                // Listeners are notified only after the snapshot, tenant access and representadas
                // flag are all stored.
                PdvOfflineAppContext.notifyConfigUpdated()
            }

            is PdvConfigFetchResult.Failure -> {
                // Failures other than 403 are counted and logged, and the cycle carries on with
                // whatever snapshot was stored earlier.
                uiRecentErrorsCount++
                logger.warn("Config PDV offline nao atualizada: {}", cfg.reason)
                // A 403 ends the cycle before push and pull. If the reason contains one of the
                // three codes, "mensalidade" or "bloquead", the tenant is marked blocked and the
                // title reads "Acesso suspenso"; otherwise it reads "Plano sem terminal".
                if (cfg.httpStatus == 403) {
                    val tenantBlockCodes = listOf("subscription_blocked", "account_temporarily_blocked", "account_disabled")
                    val looksLikeTenantBlock = tenantBlockCodes.any { cfg.reason.contains(it, ignoreCase = true) } ||
                        cfg.reason.contains("mensalidade", ignoreCase = true) ||
                        cfg.reason.contains("bloquead", ignoreCase = true)
                    if (looksLikeTenantBlock) {
                        // The code is the first listed code found in the reason, or empty when
                        // only the Portuguese words matched. Example: reason "HTTP 403:
                        // account_disabled" gives "account_disabled".
                        val code = tenantBlockCodes.firstOrNull { cfg.reason.contains(it, ignoreCase = true) }.orEmpty()
                        PdvOfflineAppContext.markTenantAccessBlocked(code, cfg.reason)
                    }
                    uiLastError = cfg.reason
                    uiLastSummary = cfg.reason
                    uiCycleEndedAt = System.currentTimeMillis()
                    emit(
                        busy = false,
                        title = if (looksLikeTenantBlock) "Acesso suspenso" else "Plano sem terminal",
                        detail = cfg.reason,
                        indeterminate = false,
                        progress = 1.0,
                    )
                    // onCycleComplete still runs on this early exit. An exception it throws is
                    // only logged, so the lock is released and the loop keeps going.
                    try {
                        onCycleComplete()
                    } catch (e: Exception) {
                        logger.warn("onCycleComplete falhou: {}", e.message)
                    }
                    return
                }
            }
        }

        // 1) Envia fila pendente de write-back online (sales/cancel/return/exchange + catalogo local-first).
        val pendingEvents = localStore.fetchPendingOutbox(limit = 100)
        // Set only when the push fails. It feeds the error text and skips the contingency step
        // later in this cycle.
        var pushFailureReason: String? = null
        if (pendingEvents.isEmpty()) {
            emit(
                true,
                "Sincronizando",
                "Nada na fila local para enviar. Conferindo atualizacoes de catalogo no servidor...",
                true,
                0.12,
            )
        } else {
            emit(true, "Enviando fila local", "Enviando ${pendingEvents.size} evento(s) pendente(s) para o ERP...", true, 0.10)
        }
        var pushResult = erpSyncClient.push(pendingEvents)
        if (pushResult is SyncPushResult.Failure && handleAuthFailureIfPossible(pushResult.httpStatus)) {
            pushResult = erpSyncClient.push(pendingEvents)
        }
        when (val push = pushResult) {
            is SyncPushResult.Success -> {
                // Only acked ids are touched; unacked events keep their current status. Acked
                // events whose types appear in requiresServerImportStatus move to server-received
                // for later status checks, and the rest are marked synced at once.
                val ackedEventIds = push.ackedEventIds.toSet()
                val ackedEvents = pendingEvents.filter { it.eventId in ackedEventIds }
                val trackedEvents = ackedEvents.filter { it.requiresServerImportStatus() }
                val syncedEventIds = ackedEvents.filterNot { it.requiresServerImportStatus() }.map { it.eventId }
                localStore.markSynced(syncedEventIds)
                // Acked catalog.* events are also matched to their PS mutation by outbox event id;
                // on failure below, the same lookup marks those mutations failed.
                localStore.markServerReceived(trackedEvents.map { it.eventId })
                // Reconciliar espelho catalog_* do SQLite (PS) com o ack do push.
                ackedEvents
                    .filter { it.eventType.startsWith("catalog.") }
                    .forEach { ev -> localStore.markPsMutationPushed(ev.eventId) }
            }

            is SyncPushResult.Failure -> {
                // Only the auth flag changes here; the re-login was already tried before the
                // retry.
                if (push.httpStatus == 401) {
                    uiAuthState = "auth_degraded"
                }
                uiRecentErrorsCount++
                pushFailureReason = push.reason
                // Every event in the batch is marked failed with the same reason, since the
                // failure result has no per-event list.
                localStore.markFailed(pendingEvents.map { it.eventId }, push.reason)
                // Catalogo local-first: marca mutation failed
                pendingEvents
                    .filter { it.eventType.startsWith("catalog.") }
                    .forEach { ev -> localStore.markPsMutationFailed(ev.eventId, push.reason) }
            }
        }

        // 1b) Reconcilia status de importacao de eventos que o servidor acusou recebimento.
        val awaitingImport = localStore.fetchAwaitingServerImport(limit = 100)
        // Runs whether or not the push worked, so events received in earlier cycles are still
        // checked; at most 100 per cycle.
        reconcileImportStatuses(awaitingImport)

        if (pushFailureReason != null) {
            uiLastError = "Fila local: $pushFailureReason"
            emit(
                true,
                "Sincronizando",
                "O envio da fila falhou; mesmo assim vamos buscar o catalogo no servidor.",
                true,
                0.18,
            )
        }

        // 2) Baixa catalogo incremental. Em caso de pushFailureReason, ainda tentamos pull para nao ficar sem catalogo.
        val pullOk = pullCatalogPages(maxPages = if (forceCatalogDrain) MAX_PULL_PAGES_FULL_RESYNC else MAX_PULL_PAGES_PER_CYCLE)
        // Counts are read after the pull, so the summary includes this cycle's upserts and
        // whatever is still left in the outbox.
        val catalogCount = localStore.countCatalogProducts()
        val pendingNow = localStore.countPendingOutbox()
        uiCycleEndedAt = System.currentTimeMillis()
        if (pullOk) {
            // When the pull worked, a push failure is still reported, with a note that the catalog
            // was updated. A fully clean cycle clears the error.
            uiLastError = if (pushFailureReason != null) "Fila local: $pushFailureReason (catalogo foi atualizado)." else null
            var summary = idleSummaryLine(catalogCount, pendingNow)
            // Contingency NFC-e is checked only when push and pull both succeeded, the config
            // allows contingency, and fiscal2026Available is set.
            if (pushFailureReason == null) {
                val snap = PdvConfigSnapshot.fromJsonOrNull(localStore.getSyncMeta("pdv_config_snapshot"))
                if (snap?.contingenciaPermitida() == true && snap.fiscal2026Available) {
                    val pend = erpSyncClient.fetchContingenciaPending(limit = 50)
                    if (pend is ContingenciaPendingResult.Success) {
                        // Example: with 3 pending and auto-reprocess on with limit 2, up to 2 are
                        // retransmitted and the list is fetched again. If 1 remains, the summary
                        // ends with "Ainda 1 na fila.".
                        var pendentes = pend.rows.size
                        if (pendentes > 0) {
                            summary += " Contingencia: $pendentes NFC-e pendente(s) (Saúde do PDV › Contingência NFC-e)."
                            // Clamped to 1..50, the same bound as the pending fetch's limit.
                            val autoLimite = snap.pdvOfflineContingenciaAutoLimite.coerceIn(1, 50)
                            if (snap.pdvOfflineContingenciaAutoReprocess) {
                                emit(
                                    true,
                                    "Contingencia SEFAZ",
                                    "Retransmitindo ate $autoLimite nota(s) em fila (automatico)...",
                                    true,
                                    0.92,
                                )
                                // Called with "all", the clamped limit and null. The summary adds
                                // the three counters, plus the message trimmed and cut to 120
                                // characters when it is not blank.
                                when (val repro = erpSyncClient.reprocessContingencia("all", autoLimite, null)) {
                                    is ContingenciaReprocessResult.Success -> {
                                        summary += " Auto-retransmitido: ${repro.autorizadas} autorizada(s), " +
                                            "${repro.rejeitadas} rejeitada(s), ${repro.falhas} falha(s)."
                                        if (repro.message.isNotBlank()) {
                                            summary += " ${repro.message.trim().take(120)}"
                                        }
                                        logger.info(
                                            "Contingencia auto-reprocess: autorizadas={} rejeitadas={} falhas={}",
                                            repro.autorizadas, repro.rejeitadas, repro.falhas,
                                        )
                                    }

                                    is ContingenciaReprocessResult.Failure -> {
                                        summary += " Auto-retransmissao: falha (${repro.reason.take(100)})."
                                        logger.warn("Contingencia auto-reprocess falhou: {}", repro.reason)
                                    }
                                }
                                // If this second fetch fails, the count from before the
                                // retransmission is kept.
                                val pend2 = erpSyncClient.fetchContingenciaPending(limit = 50)
                                if (pend2 is ContingenciaPendingResult.Success) {
                                    pendentes = pend2.rows.size
                                }
                            }
                            // Set only on this path; every other path leaves the zero assigned
                            // when the cycle starts.
                            uiContingenciaPendingCount = pendentes
                            if (pendentes > 0) {
                                summary += " Ainda $pendentes na fila."
                            }
                        }
                    }
                }
            }
            uiLastSummary = summary
        } else {
            // A failed pull counts as an error; pullCatalogPages has already put its reason in
            // uiLastError.
            uiRecentErrorsCount++
            uiContingenciaPendingCount = 0
            uiLastSummary = idleSummaryLine(catalogCount, pendingNow)
        }
        // A clean cycle with outbox events still pending gets "Aguardando importacao ERP", a clean
        // one with none gets "Em dia", and any push or pull failure gets "Atencao".
        val cycleTitle = when {
            pullOk && pushFailureReason == null && pendingNow > 0 -> "Aguardando importacao ERP"
            pullOk && pushFailureReason == null -> "Em dia"
            else -> "Atencao"
        }
        // The middle case checks only pullOk, so a cycle whose push failed but whose pull worked
        // shows the completed text under the "Atencao" title.
        val cycleDetail = when {
            pullOk && pushFailureReason == null && pendingNow > 0 ->
                "Eventos ja foram enviados e estao aguardando importacao final no ERP. " +
                    "Pode aguardar o proximo ciclo automatico ou clicar em \"Sincronizar agora\"."
            pullOk -> "Ciclo concluido. Pode aguardar o proximo automatico ou clicar em \"Sincronizar agora\"."
            else -> "O ultimo ciclo terminou com erro ao baixar o catalogo. Veja o aviso abaixo; tente de novo em instantes."
        }
        // The final emit with busy=false and progress 1.0 marks the end of the cycle for the UI.
        emit(false, cycleTitle, cycleDetail, false, 1.0)
        try {
            onCycleComplete()
        } catch (e: Exception) {
            logger.warn("onCycleComplete falhou: {}", e.message)
        }
    }

    /**
     * Avanca o cursor de catalogo ate `has_more == false`, cursor parado ou limite de paginas.
     *
     * @return false se algum GET falhar; true ao terminar ou ao atingir o limite de paginas.
     */
    private fun pullCatalogPages(maxPages: Int): Boolean {
        // Starts from the cursor saved by the last page of any earlier run; it is null when none
        // has been stored.
        var token: String? = localStore.getSyncMeta("catalog_last_sync_token")
        var page = 0
        // At least one page is requested, even when maxPages is zero or negative.
        val maxP = maxPages.coerceAtLeast(1)
        while (page < maxP) {
            // Progress before each request spreads pages over 0.20..0.95. Example with maxP 80:
            // page 1 shows 0.20 and page 41 shows 0.575.
            page++
            emit(
                true,
                "Baixando catalogo",
                "Contatando o servidor (lote $page, ate 200 itens por requisicao)...",
                false,
                0.20 + (0.75 * ((page - 1).coerceAtMost(maxP - 1).toDouble() / maxP)),
            )
            // The warehouse is re-read for every page; a missing or non-numeric value sends 0.
            val warehouseId = localStore.getSyncMeta("pdv_selected_warehouse_id")?.trim()?.toIntOrNull() ?: 0
            var pullPage = erpSyncClient.pull(lastSyncToken = token, limit = 200, warehouseId = warehouseId)
            // The retry reuses the same cursor, so no page is skipped after a re-login.
            if (pullPage is SyncPullResult.Failure && handleAuthFailureIfPossible(pullPage.httpStatus)) {
                pullPage = erpSyncClient.pull(lastSyncToken = token, limit = 200, warehouseId = warehouseId)
            }
            when (val pull = pullPage) {
                is SyncPullResult.Success -> {
                    pull.workspaceHasRepresentadas?.let { has ->
                        localStore.setSyncMeta("workspace_has_representadas", if (has) "1" else "0")
                    }
                    // Events are applied before the cursor is saved. If the run stops between the
                    // two, the next pull asks for this page again instead of losing it.
                    val pullStats = applyPullEvents(pull.events)
                    val tokenBeforePage = token
                    // The cursor is saved before the stall check, so the next cycle starts from
                    // the cursor returned for this page.
                    localStore.setSyncMeta("catalog_last_sync_token", pull.nextSyncToken)
                    val nextToken = pull.nextSyncToken
                    token = nextToken
                    // Cursor repetido com eventos: repetir a mesma pagina geraria pull infinito.
                    if (pull.hasMore && pull.events.isNotEmpty() && nextToken == tokenBeforePage) {
                        logger.warn(
                            "Pull do catalogo: cursor nao avancou ({} eventos, token inalterado). Encerrando ciclo.",
                            pull.events.size,
                        )
                        emit(
                            true,
                            "Baixando catalogo",
                            "Servidor nao avancou a paginacao; encerrando o ciclo com o que ja veio. Total no SQLite: ${localStore.countCatalogProducts()}.",
                            false,
                            0.95,
                        )
                        // A stall returns true, so the rest of the cycle runs as after a normal
                        // pull.
                        return true
                    }
                    val total = localStore.countCatalogProducts()
                    // Paging continues only while has_more is true and the page had events. An
                    // empty page ends the loop even when has_more is true.
                    val more = pull.hasMore && pull.events.isNotEmpty()
                    emit(
                        true,
                        "Baixando catalogo",
                        "Lote $page recebido (${pullStats.productUpserts} produto(s), ${pullStats.categoryUpserts} categoria(s), " +
                            "${pullStats.unitUpserts} unidade(s), ${pullStats.taxUpserts} imposto(s); " +
                            "${pullStats.deactivations} desativado(s)). Total no SQLite: $total. " +
                            if (more) "Ainda ha mais paginas neste ciclo..." else "Sem mais paginas novas neste ciclo.",
                        false,
                        0.20 + (0.75 * (page.coerceAtMost(maxP).toDouble() / maxP)),
                    )
                    if (!pull.hasMore || pull.events.isEmpty()) {
                        return true
                    }
                }

                is SyncPullResult.Failure -> {
                    logger.warn("Pull catalogo falhou: {}", pull.reason)
                    // A failure ends paging at once; pages already applied, and their saved
                    // cursor, are kept.
                    if (pull.httpStatus == 401) {
                        uiAuthState = "auth_degraded"
                    }
                    uiLastError = "Catalogo: ${pull.reason}"
                    return false
                }
            }
        }
        // Reached only when every allowed page still reported more data. The saved cursor lets the
        // next cycle carry on from there.
        emit(
            true,
            "Baixando catalogo",
            "Limite de $maxP lotes por ciclo atingido; no proximo ciclo continuamos de onde parou.",
            false,
            0.95,
        )
        return true
    }

    // Applies each event to the local store by its type and counts the effects. Events without a
    // readable id are skipped, and unknown types make no write and no count.
    private fun applyPullEvents(events: List<PullEvent>): PullApplyStats {
        var productUpserts = 0
        var categoryUpserts = 0
        var unitUpserts = 0
        var taxUpserts = 0
        var deactivations = 0

        for (event in events) {
            val payload = event.payload
            val id = payload.intIdField() ?: continue
            when (event.eventType) {
                "catalog.product.deactivate" -> {
                    // Product deactivation is the only type here that also updates
                    // catalog_products, besides the ps_* mirror.
                    localStore.deactivatePsProducts(listOf(id))
                    localStore.deactivateCatalogProducts(listOf(id))
                    deactivations++
                }

                "catalog.product.upsert" -> {
                    localStore.upsertPsProductFromPull(id, payload)
                    productUpserts++
                }

                "catalog.category.upsert" -> {
                    localStore.upsertPsCategoryFromPull(id, payload)
                    categoryUpserts++
                }

                "catalog.category.deactivate" -> {
                    localStore.deactivatePsCategories(listOf(id))
                    deactivations++
                }

                "catalog.unit.upsert" -> {
                    localStore.upsertPsUnitFromPull(id, payload)
                    unitUpserts++
                }

                "catalog.unit.deactivate" -> {
                    localStore.deactivatePsUnits(listOf(id))
                    deactivations++
                }

                "catalog.tax.upsert" -> {
                    localStore.upsertPsTaxFromPull(id, payload)
                    taxUpserts++
                }

                "catalog.tax.deactivate" -> {
                    localStore.deactivatePsTaxes(listOf(id))
                    deactivations++
                }
            }
        }

        return PullApplyStats(
            productUpserts = productUpserts,
            categoryUpserts = categoryUpserts,
            unitUpserts = unitUpserts,
            taxUpserts = taxUpserts,
            deactivations = deactivations,
        )
    }

    // Accepts a JSON number, or a string holding an integer, with surrounding spaces trimmed.
    // Example: 42 and " 42 " give 42; "abc", a null id or a missing key give null.
    private fun JsonObject.intIdField(): Int? {
        val primitive = this["id"]?.jsonPrimitive ?: return null
        return primitive.intOrNull ?: primitive.contentOrNull?.trim()?.toIntOrNull()
    }

    /**
     * Consulta `import_status` no ERP para eventos enviados com ack de push.
     * - `failed`: volta para `failed` no outbox local
     * - `imported` / `skipped`: marca como `synced` localmente
     *
     * @param ackedEvents Eventos que o servidor confirmou via `acked_event_ids`
     */
    private fun reconcileImportStatuses(ackedEvents: List<OutboxEvent>) {
        // Settles each received event from the ERP's import status; an empty list makes no
        // request.
        if (ackedEvents.isEmpty()) return

        // Consultar status de importacao no ERP
        val ackedIds = ackedEvents.map { it.eventId }
        // Read once before the loop. A missing or unreadable snapshot leaves NFC-e reinforcement
        // on, because only an explicit false turns it off.
        val configSnap = PdvConfigSnapshot.fromJsonOrNull(localStore.getSyncMeta("pdv_config_snapshot"))
        when (val statusResult = erpSyncClient.fetchImportStatuses(ackedIds)) {
            is SyncImportStatusResult.Failure -> {
                logger.warn("Status de importacao nao consultado: {}", statusResult.reason)
                // Nao marca como synced — evento fica em awaiting_server_import ate proxima consulta.
            }
            is SyncImportStatusResult.Success -> {
                // NFC-e data is saved for every returned state, whatever its import status, as
                // long as it carries a 44-digit access key.
                statusResult.states.forEach { persistNfceSnapshotFromServerState(it) }
                // Eventos com falha de importacao → marcar como failed localmente
                val failedEvents = statusResult.states.filter {
                    it.importStatus.equals("failed", ignoreCase = true)
                }
                if (failedEvents.isNotEmpty()) {
                    // All failed events share the error of the first failed state, or a fixed text
                    // when that error is blank. Example: errors "" and "x" give the fixed text for
                    // both.
                    val errorMsg = failedEvents.firstOrNull()?.importError
                        ?.takeIf { it.isNotBlank() }
                        ?: "falha de importacao no ERP"
                    localStore.markFailed(
                        eventIds = failedEvents.map { it.eventId },
                        reason = errorMsg,
                    )
                    failedEvents.forEach { state ->
                        localStore.markPsMutationFailed(state.eventId, errorMsg)
                    }
                    logger.warn("ERP retornou {} evento(s) com import_status=failed", failedEvents.size)
                }

                // Eventos importados com sucesso → marcar como synced localmente.
                statusResult.states.forEach { state ->
                    val isImported = state.importStatus.equals("imported", ignoreCase = true) ||
                        state.importStatus.equals("skipped", ignoreCase = true)
                    // Any other status leaves the event awaiting import, to be asked about again
                    // in a later cycle.
                    if (!isImported) return@forEach

                    // States whose ids are not in this batch are ignored.
                    val ev = ackedEvents.firstOrNull { it.eventId == state.eventId } ?: return@forEach
                    // The server's type wins; a blank one falls back to the local outbox type.
                    val effectiveType = state.eventType.ifBlank { ev.eventType }

                    if (effectiveType.startsWith("catalog.")) {
                        reconcileCatalogImportState(ev, state)
                        localStore.markSynced(listOf(state.eventId))
                        return@forEach
                    }

                    if (effectiveType != "sale.created") {
                        localStore.markSynced(listOf(state.eventId))
                        return@forEach
                    }
                    // A sale is simply marked synced when it has no POS id, its NFC-e is already
                    // settled, reinforcement is off, or its payload does not ask for automatic
                    // NFC-e. Only the remaining case calls emitNfceForPos.
                    if (state.importedPosId <= 0) {
                        localStore.markSynced(listOf(state.eventId))
                        return@forEach
                    }

                    val nfceStatus = state.nfceStatus.trim().lowercase()
                    // A failed NFC-e still lets the outbox event count as synced; the failure is
                    // only logged here.
                    if (nfceStatus in setOf("emitted", "skipped", "failed")) {
                        if (nfceStatus == "failed") {
                            logger.warn(
                                "Venda importada no ERP (pos_id={}) mas NFC-e falhou: {}",
                                state.importedPosId,
                                state.nfceError.ifBlank { "ver contingencia ou reemissao" },
                            )
                        }
                        localStore.markSynced(listOf(state.eventId))
                        return@forEach
                    }

                    val reforcoNfce = configSnap?.pdvOfflineEmitNfceAfterImport != false
                    if (!reforcoNfce || !salePayloadAllowsNfceEmitAfterImport(ev)) {
                        localStore.markSynced(listOf(state.eventId))
                        return@forEach
                    }

                    when (val emit = erpSyncClient.emitNfceForPos(state.importedPosId, state.eventId)) {
                        is EmitNfceForPosResult.Success -> {
                            if (!emit.skipped) {
                                logger.info(
                                    "NFC-e pos-import (reforco cliente): pos_id={} nfce_id={} — {}",
                                    state.importedPosId,
                                    emit.nfceId,
                                    emit.message,
                                )
                            }
                            // Saves NFC-e data from the emit response even when emission was
                            // skipped, provided a 44-digit key came back.
                            persistNfceSnapshotFromEmitResponse(state.eventId, state.importedPosId, emit)
                            localStore.markSynced(listOf(state.eventId))
                        }
                        is EmitNfceForPosResult.Failure -> {
                            logger.warn(
                                "NFC-e pos-import (reforco cliente) falhou: pos_id={} — {}",
                                state.importedPosId,
                                emit.reason,
                            )
                            // An emission failure marks the event failed, with a "NFC-e
                            // pos-import:" prefix, instead of synced.
                            localStore.markFailed(
                                listOf(state.eventId),
                                "NFC-e pos-import: ${emit.reason}",
                            )
                        }
                    }
                }
            }
        }
    }

    // Keeps only the digits of the access key and saves only when exactly 44 remain. A key written
    // with spaces or dots is accepted; an empty or shorter key is dropped.
    private fun persistNfceSnapshotFromServerState(state: SyncImportState) {
        val chave = state.nfceChaveAcesso.filter { it.isDigit() }
        if (chave.length != 44) return
        localStore.upsertNfceSnapshot(
            NfceLocalSnapshot(
                eventId = state.eventId,
                importedPosId = state.importedPosId,
                nfceId = state.nfceFiscalId,
                chaveAcesso = chave,
                numero = state.nfceNumero,
                serie = state.nfceSerie,
                protocolo = state.nfceProtocolo,
                qrcodeUrl = state.nfceQrcodeUrl,
                danfcePdfUrl = state.nfceDanfcePdfUrl,
            ),
        )
    }

    private fun persistNfceSnapshotFromEmitResponse(
        eventId: String,
        posId: Int,
        emit: EmitNfceForPosResult.Success,
    ) {
        // Same 44-digit rule as above. An nfceId that is null or not positive is stored as 0, and
        // missing text fields are stored as empty strings.
        val chave = emit.chaveAcesso?.trim().orEmpty().filter { it.isDigit() }
        if (chave.length != 44) return
        localStore.upsertNfceSnapshot(
            NfceLocalSnapshot(
                eventId = eventId,
                importedPosId = posId,
                nfceId = emit.nfceId?.takeIf { it > 0 } ?: 0,
                chaveAcesso = chave,
                numero = emit.numero.orEmpty(),
                serie = emit.serie.orEmpty(),
                protocolo = emit.protocolo.orEmpty(),
                qrcodeUrl = emit.qrcodeUrl.orEmpty(),
                danfcePdfUrl = emit.danfcePdfUrl.orEmpty(),
                ibscbsTotais = emit.ibscbsTotais.orEmpty(),
            ),
        )
    }

    /** Vincula mutation PS ao id remoto que o ERP confirmou no import_status. */
    private fun reconcileCatalogImportState(ev: OutboxEvent, state: SyncImportState) {
        // Does nothing when no pending PS mutation matches the event, or when the ERP returned no
        // positive id.
        val mutation = localStore.findPsPendingMutationByOutboxEventId(ev.eventId) ?: return
        val remoteId = resolvedCatalogRemoteId(state) ?: return
        localStore.reconcilePsRemoteId(mutation.entityType, mutation.offlineUuid, remoteId)
    }

    // Returns the first non-null positive id in the listed order. Example: mapped null, product 0,
    // category 7 gives 7.
    private fun resolvedCatalogRemoteId(state: SyncImportState): Int? = listOf(
        state.mappedRemoteId,
        state.importedProductId,
        state.importedCategoryId,
        state.importedUnitId,
        state.importedTaxId,
    ).firstOrNull { it != null && it > 0 }

    // Acked events of these types wait for an import status check; every other acked type is
    // marked synced right away.
    private fun OutboxEvent.requiresServerImportStatus(): Boolean {
        return eventType in setOf(
            "sale.created",
            "sale.canceled",
            "sale.returned",
            "sale.exchanged",
            "quotation.created_or_updated",
            "cashier.shift.opened",
            "cashier.shift.closed",
            "cashier.movement.created",
            "cashier.reducao_z.generated",
            "catalog.product.mutate",
            "catalog.category.mutate",
            "catalog.unit.mutate",
            "catalog.tax.mutate",
            "catalog.stock.adjust",
        )
    }

    /** Venda pede emissao automatica de NFC-e pos-import; payload ilegivel conta como sim. */
    private fun salePayloadAllowsNfceEmitAfterImport(ev: OutboxEvent): Boolean {
        // Only sale.created can ask for emission. Any exception while decoding with the lenient
        // json instance counts as yes.
        if (ev.eventType != "sale.created") return false
        val payload = try {
            json.decodeFromString<OfflineSalePayloadV1>(ev.payloadJson)
        } catch (e: Exception) {
            return true
        }
        return payload.nfceEmitirAutomatico
    }

    // Returns null when the config does not parse, so the caller keeps the old flag. Returns false
    // for no representadas or for only the single company fallback entry, and true otherwise; for
    // example, one non-fallback entry gives true.
    private fun inferWorkspaceHasRepresentadasFromConfig(jsonBody: String): Boolean? {
        val snap = PdvConfigSnapshot.fromJsonOrNull(jsonBody) ?: return null
        val onlyLegacyCompanyFallback = snap.representadas.size == 1 && snap.representadas.first().isCompanyFallback
        return !onlyLegacyCompanyFallback && snap.representadas.isNotEmpty()
    }

    // Per-page counts used only in the progress message; deactivations add up all four entity
    // kinds.
    private data class PullApplyStats(
        val productUpserts: Int = 0,
        val categoryUpserts: Int = 0,
        val unitUpserts: Int = 0,
        val taxUpserts: Int = 0,
        val deactivations: Int = 0,
    )
}
