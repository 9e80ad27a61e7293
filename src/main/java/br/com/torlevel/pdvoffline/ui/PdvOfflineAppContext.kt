/*
 * Keeps the PDV's process-wide state in one singleton: the current LocalStore and
 * PosOfflineService, the bootstrap store used at login, one cached store per tenant, the sync
 * engine, lazily built fiscal services and three listener lists. init must run first; bindTenant
 * then switches localStore and posService to a store in the company's folder, and
 * logoutClearSession switches them back to the bootstrap store. Each switch stops the running
 * SyncEngine and discards the fiscal services, so they are rebuilt against the new store. Access
 * block, config snapshot, JWT and session data live as sync-meta strings in whichever store is
 * current.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.auth.LocalPayloadCipher
import br.com.torlevel.pdvoffline.fiscal.FiscalCertificateService
import br.com.torlevel.pdvoffline.fiscal.FiscalLastEmissionEntry
import br.com.torlevel.pdvoffline.fiscal.FiscalLastEmissionStore
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.storage.clearAllPsCatalogData
import br.com.torlevel.pdvoffline.storage.TenantDataLayout
import br.com.torlevel.pdvoffline.sync.ErpSyncClient
import br.com.torlevel.pdvoffline.sync.SyncEngine
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Estado global do PDV Offline: store local, sync e listeners.
 */
object PdvOfflineAppContext {
    private val log: Logger = LoggerFactory.getLogger(PdvOfflineAppContext::class.java)

    const val TAB_HISTORICO = 2
    const val TAB_SAUDE = 3
    const val TAB_CONTINGENCIA = 3
    /**
     * Sync-meta keys read and written through the current LocalStore, so each tenant folder keeps
     * its own copy.
     */
    const val META_JWT_TOKEN = "api_jwt_token"
    const val META_PDV_CONFIG_JSON = "pdv_config_snapshot"
    const val META_TENANT_ACCESS_BLOCKED = "tenant_access_blocked"
    const val META_TENANT_ACCESS_MESSAGE = "tenant_access_message"
    const val META_TENANT_ACCESS_CODE = "tenant_access_code"
    const val META_CATALOG_LAST_SYNC_TOKEN = "catalog_last_sync_token"
    const val META_SESSION_ACCOUNT_KEY = "session_account_key"
    const val META_SESSION_COMPANY_ID = "session_company_id"
    const val META_SESSION_USER_ID = "session_user_id"

    /** Intervalo de sync da ultima config salva (1–60 minutos); 1 minuto sem config. */
    fun syncIntervalFromCachedConfigOrDefault(): Duration {
        // Before init the lateinit localStore is unset and reading it would throw, so the
        // one-minute default is returned instead.
        if (!isLocalStoreInitialized) {
            return 1.toDuration(DurationUnit.MINUTES)
        }
        val raw = localStore.getSyncMeta(META_PDV_CONFIG_JSON)
        val snap = PdvConfigSnapshot.fromJsonOrNull(raw)
        // The saved interval is clamped: 90 gives 60 and 0 gives 1, and a missing or unparseable
        // snapshot or a null field gives 1.
        val minutes = snap?.pdvOfflineSyncIntervalMinutes?.coerceIn(1, 60) ?: 1
        return minutes.toDuration(DurationUnit.MINUTES)
    }

    /**
     * Only the exact value "1" after trimming counts as blocked, so a missing key, "0" or an empty
     * string all mean not blocked.
     */
    fun isTenantAccessBlocked(): Boolean =
        localStore.getSyncMeta(META_TENANT_ACCESS_BLOCKED)?.trim() == "1"

    fun tenantAccessBlockMessage(): String {
        // A missing or blank stored message falls back to the fixed text below.
        val msg = localStore.getSyncMeta(META_TENANT_ACCESS_MESSAGE)?.trim().orEmpty()
        if (msg.isBlank()) return "Acesso suspenso. Regularize a mensalidade ou aguarde o desbloqueio no ERP."
        return msg
    }

    fun applyTenantAccessFromConfig(jsonBody: String) {
        // An unparseable or null body counts as not blocked, so it clears any block stored
        // earlier.
        val snap = PdvConfigSnapshot.fromJsonOrNull(jsonBody)
        if (snap?.accessBlocked == true) {
            localStore.setSyncMeta(META_TENANT_ACCESS_BLOCKED, "1")
            localStore.setSyncMeta(META_TENANT_ACCESS_CODE, snap.accessBlockCode)
            localStore.setSyncMeta(
                META_TENANT_ACCESS_MESSAGE,
                snap.accessBlockMessage.ifBlank { "Acesso suspenso pelo ERP." },
            )
        } else {
            // Clearing writes empty strings instead of removing the keys, and
            // tenantAccessBlockMessage then falls back to its default text.
            localStore.setSyncMeta(META_TENANT_ACCESS_BLOCKED, "0")
            localStore.setSyncMeta(META_TENANT_ACCESS_CODE, "")
            localStore.setSyncMeta(META_TENANT_ACCESS_MESSAGE, "")
        }
    }

    /**
     * Stores the code and message as given, even when blank; tenantAccessBlockMessage supplies the
     * default text when it reads them.
     */
    fun markTenantAccessBlocked(code: String, message: String) {
        localStore.setSyncMeta(META_TENANT_ACCESS_BLOCKED, "1")
        localStore.setSyncMeta(META_TENANT_ACCESS_CODE, code)
        localStore.setSyncMeta(META_TENANT_ACCESS_MESSAGE, message)
    }

    /**
     * Reading this before init has assigned it throws UninitializedPropertyAccessException;
     * callers that may run earlier check isLocalStoreInitialized.
     */
    lateinit var localStore: LocalStore

    /** True quando [localStore] ja foi atribuido. */
    val isLocalStoreInitialized: Boolean
        get() = ::localStore.isInitialized
    lateinit var posService: PosOfflineService
    lateinit var erpBaseUrl: String
    /**
     * Kept until init replaces it; terminalDisplayName shows it when the config has no name.
     */
    var terminalId: String = "terminal-dev"

    /** Pasta raiz dos dados do PDV (onde ficam as subpastas por empresa). */
    var dataRoot: Path? = null
        /**
         * Set from the bootstrap store's directory in init; bindTenant fills it from localStore if
         * it is still null.
         */
        private set

    /** Base usada para ler sessao antes do tenant ser conhecido. */
    var bootstrapStore: LocalStore? = null
        private set

    /** 0 = nenhuma empresa vinculada. */
    @Volatile
    var activeCompanyId: Long = 0L
        /**
         * Holds the folder id chosen in bindTenant, which is the user id when the login has no
         * company id.
         */
        private set

    /**
     * One LocalStore per tenant id, so binding the same tenant again reuses the open instance;
     * init empties it.
     */
    private val tenantStores = ConcurrentHashMap<Long, LocalStore>()

    /** Ultima empresa cujo SQLite ficou aberto (pasta do tenant). */
    @Volatile
    var lastBoundCompanyId: Long = 0L
        /**
         * logoutClearSession does not reset this, so the next bindTenant can tell whether the same
         * company or a different one is logging in.
         */
        private set

    private val postSyncListeners = CopyOnWriteArrayList<() -> Unit>()

    private val configUpdatedListeners = CopyOnWriteArrayList<() -> Unit>()

    private val fiscalEmissionListeners = CopyOnWriteArrayList<(FiscalLastEmissionEntry) -> Unit>()

    /** Chamado apos cada sync concluido. */
    fun addPostSyncListener(listener: () -> Unit) {
        // addIfAbsent keeps a lambda from being registered twice; removal needs the same lambda
        // instance.
        postSyncListeners.addIfAbsent(listener)
    }

    fun removePostSyncListener(listener: () -> Unit) {
        postSyncListeners.remove(listener)
    }

    /** Chamado quando a config local do tenant muda. */
    fun addConfigUpdatedListener(listener: () -> Unit) {
        configUpdatedListeners.addIfAbsent(listener)
    }

    fun removeConfigUpdatedListener(listener: () -> Unit) {
        configUpdatedListeners.remove(listener)
    }

    fun notifyConfigUpdated() {
        if (isLocalStoreInitialized) {
            // The display name is refreshed before the listeners run, so they read the new name.
            applyTerminalDisplayNameFromConfig(localStore.getSyncMeta(META_PDV_CONFIG_JSON))
        }
        configUpdatedListeners.forEach { listener ->
            try {
                listener()
            } catch (e: Exception) {
                log.warn("configUpdated listener falhou: {}", e.message)
            }
        }
    }

    fun addFiscalEmissionListener(listener: (FiscalLastEmissionEntry) -> Unit) {
        fiscalEmissionListeners.addIfAbsent(listener)
    }

    fun removeFiscalEmissionListener(listener: (FiscalLastEmissionEntry) -> Unit) {
        fiscalEmissionListeners.remove(listener)
    }

    fun notifyFiscalEmissionRecorded(entry: FiscalLastEmissionEntry) {
        fiscalEmissionListeners.forEach { listener ->
            try {
                listener(entry)
            } catch (e: Exception) {
                log.warn("fiscalEmission listener falhou: {}", e.message)
            }
        }
    }

    private fun notifyPostSyncCompleted() {
        // The status cache is refreshed before the listeners run; SyncEngine calls this through
        // onCycleComplete after each cycle.
        WorkspaceStatusCache.refreshNow()
        postSyncListeners.forEach { listener ->
            try {
                listener()
            } catch (e: Exception) {
                log.warn("postSync listener falhou: {}", e.message)
            }
        }
    }

    fun init(
        localStore: LocalStore,
        posService: PosOfflineService,
        erpBaseUrl: String,
        terminalId: String,
    ) {
        // The old engine is stopped first so it does not keep syncing against the store being
        // replaced.
        stopSync()
        this.localStore = localStore
        this.posService = posService
        this.erpBaseUrl = erpBaseUrl
        this.terminalId = terminalId
        this.dataRoot = localStore.dataDirectory
        // The store passed in becomes both the current store and the bootstrap store, and any
        // tenant binding is dropped.
        this.bootstrapStore = localStore
        activeCompanyId = 0L
        lastBoundCompanyId = 0L
        tenantStores.clear()
        resetTenantBoundServices()
        applyTerminalDisplayNameFromConfig(localStore.getSyncMeta(META_PDV_CONFIG_JSON))
        // Migration runs against the bootstrap store, because no tenant is bound yet.
        migratePlainJwtTokenIfNeeded()
        WorkspaceStatusCache.start()
    }

    /**
     * Vincula o SQLite a pasta da empresa logada.
     * Sem `company_id`, usamos `user_id` como id de pasta apenas local (isolamento) — não é tenant ERP.
     */
    fun bindTenant(companyId: Long, userId: Long = 0L, email: String? = null) {
        // Example: companyId 0 and userId 7 use folder 7, companyId 12 uses 12 whatever the user,
        // and both 0 throw.
        val tenantId = when {
            companyId > 0L -> companyId
            userId > 0L -> userId
            else -> throw IllegalArgumentException(
                "Login sem company_id/user_id: recuse misturar o SQLite da instalacao.",
            )
        }
        val root = dataRoot ?: localStore.dataDirectory.also { dataRoot = it }
        if (bootstrapStore == null) {
            bootstrapStore = localStore
        }
        val tenantDir = TenantDataLayout.tenantDirectory(root, tenantId)
        // Fast path when already bound to the same folder: only the session meta is stamped again,
        // and sync keeps running.
        if (activeCompanyId == tenantId && isLocalStoreInitialized && localStore.dataDirectory == tenantDir) {
            stampSessionMeta(localStore, tenantId, userId, email)
            lastBoundCompanyId = tenantId
            return
        }
        when {
            // The branches choose only the log line: a different company, the same company after
            // logout, or the first binding since init.
            lastBoundCompanyId > 0L && lastBoundCompanyId != tenantId ->
                log.info(
                    "Trocando pasta local do PDV Offline da empresa {} para {}.",
                    lastBoundCompanyId,
                    tenantId,
                )
            lastBoundCompanyId == tenantId ->
                log.info("Reabrindo dados locais da mesma empresa {} (troca de operador).", tenantId)
            else ->
                log.info("Isolando dados locais do PDV Offline na empresa {}.", tenantId)
        }
        // Sync is stopped before the swap, so no cycle writes to the old store once the new one is
        // in place.
        stopSync()
        val tenantStore = tenantStores.getOrPut(tenantId) { LocalStore(tenantDir) }
        stampSessionMeta(tenantStore, tenantId, userId, email)
        // The bootstrap store remembers the last company and email so the login screen can read
        // them before a tenant is bound.
        bootstrapStore?.setSyncMeta("session_company_id", tenantId.toString())
        email?.takeIf { it.isNotBlank() }?.let {
            bootstrapStore?.setSyncMeta("login_last_email", it.trim())
        }
        // The store is swapped first, then the service and ids, and the fiscal services are reset
        // last so that their next access uses tenantStore.
        localStore = tenantStore
        posService = PosOfflineService(tenantStore)
        activeCompanyId = tenantId
        lastBoundCompanyId = tenantId
        resetTenantBoundServices()
        applyTerminalDisplayNameFromConfig(tenantStore.getSyncMeta(META_PDV_CONFIG_JSON))
        // Images cached for the previous tenant are dropped.
        PdvCatalogImageCache.clear()
        WorkspaceStatusCache.refreshNow()
    }

    /**
     * The user id is written only when positive, so an earlier value stays; the account key is
     * trimmed and lowercased, while login_last_email keeps the trimmed original case.
     */
    private fun stampSessionMeta(store: LocalStore, companyId: Long, userId: Long, email: String?) {
        store.setSyncMeta("session_company_id", companyId.toString())
        if (userId > 0L) {
            store.setSyncMeta("session_user_id", userId.toString())
        }
        val key = email?.trim()?.lowercase().orEmpty()
        if (key.isNotEmpty()) {
            store.setSyncMeta("session_account_key", key)
            store.setSyncMeta("login_last_email", email?.trim().orEmpty())
        }
    }

    private fun migratePlainJwtTokenIfNeeded() {
        val stored = localStore.getSyncMeta("api_jwt_token")?.trim().orEmpty()
        // Values shorter than 20 characters are treated as no token, and values already prefixed
        // "enc:v2:" are left alone; anything else is stored again through wrapJwt.
        if (stored.length < 20) return
        if (stored.startsWith("enc:v2:")) return
        localStore.setSyncMeta(
            "api_jwt_token",
            LocalPayloadCipher.wrapJwt(stored, localStore.dataDirectory),
        )
    }

    /**
     * Null until startOrRestartSync runs; stopSync sets it back to null.
     */
    private var syncEngine: SyncEngine? = null

    @Volatile private var fiscalCertificateServiceField: FiscalCertificateService? = null

    @Volatile private var fiscalLastEmissionStoreField: FiscalLastEmissionStore? = null

    /** Criado sob demanda para o store atual; descartado ao trocar de tenant. */
    val fiscalCertificateService: FiscalCertificateService
        get() {
            // Built on first access against whatever localStore is current then;
            // resetTenantBoundServices sets it back to null.
            var service = fiscalCertificateServiceField
            if (service == null) {
                service = FiscalCertificateService(localStore)
                fiscalCertificateServiceField = service
            }
            return service
        }

    val fiscalLastEmissionStore: FiscalLastEmissionStore
        get() {
            // Built the same way as fiscalCertificateService and discarded at the same points.
            var store = fiscalLastEmissionStoreField
            if (store == null) {
                store = FiscalLastEmissionStore(localStore)
                fiscalLastEmissionStoreField = store
            }
            return store
        }

    private fun resetTenantBoundServices() {
        fiscalCertificateServiceField = null
        fiscalLastEmissionStoreField = null
    }

    /** Nome exibido na barra superior: nome da config ou ID tecnico do terminal. */
    fun terminalDisplayName(): String {
        // The name from the config wins, then terminalId, and an em dash when both are blank.
        val saved = cachedDisplayName.trim()
        if (saved.isNotBlank()) return saved
        return terminalId.trim().ifBlank { "—" }
    }

    fun applyTerminalDisplayNameFromConfig(rawJson: String?) {
        // A null or unparseable config gives an empty name, so terminalDisplayName falls back to
        // terminalId.
        cachedDisplayName = PdvConfigSnapshot.fromJsonOrNull(rawJson)?.terminalDisplayName?.trim().orEmpty()
    }

    @Volatile
    private var cachedDisplayName: String = ""

    /**
     * Callbacks set by the UI; while they are null, nothing happens.
     */
    var selectMainTab: ((Int) -> Unit)? = null

    var requestReauth: (() -> Unit)? = null

    /**
     * Zera catalogo, fila, snapshots NFC-e, config local e JWT do store atual.
     */
    fun wipeCurrentStoreSensitiveState() {
        // Sync is stopped first so the engine does not write catalog or outbox rows while they are
        // being deleted.
        stopSync()
        localStore.clearAllCatalogProducts()
        localStore.clearAllPsCatalogData()
        localStore.clearAllOutboxEvents()
        localStore.clearAllNfceSnapshots()
        localStore.setSyncMeta(META_PDV_CONFIG_JSON, "")
        cachedDisplayName = ""
        localStore.setSyncMeta("catalog_last_sync_token", "0")
        localStore.setSyncMeta(META_PDV_WAREHOUSE_ID, "")
        localStore.setSyncMeta(META_JWT_TOKEN, "")
        // runCatching keeps a failure here from stopping the wipe; this access may build the
        // service first.
        runCatching { fiscalCertificateService.clearSettings() }
        PdvCatalogImageCache.clear()
    }

    fun requireSyncEngine(): SyncEngine =
        syncEngine ?: error("Motor de sync nao iniciado. Faca login primeiro.")

    fun syncEngineOrNull(): SyncEngine? = syncEngine

    fun erpSyncClientOrNull(): ErpSyncClient? {
        // Reads the stored token, which may be encrypted or plain, and unwraps it with the current
        // store's directory.
        val stored = localStore.getSyncMeta("api_jwt_token")?.trim().orEmpty()
        val token =
            LocalPayloadCipher
                .unwrapJwtOrPlain(stored, localStore.dataDirectory)
                ?.trim()
                .orEmpty()
        // Uses the same 20-character limit as the migration: a shorter result means no client.
        if (token.length < 20) return null
        // Trailing slashes are removed from the base URL.
        return ErpSyncClient(baseUrl = erpBaseUrl.trimEnd('/'), jwtToken = token, terminalId = terminalId)
    }

    /**
     * The default interval is read from the cached config each time the function is called.
     */
    fun startOrRestartSync(token: String, interval: Duration = syncIntervalFromCachedConfigOrDefault()) {
        syncEngine?.stop()
        // The UI countdown is reset to the new interval before the engine starts.
        SyncUiState.resetInterval(interval.inWholeMilliseconds)
        val client =
            ErpSyncClient(
                baseUrl = erpBaseUrl.trimEnd('/'),
                jwtToken = token,
                terminalId = terminalId,
            )
        syncEngine =
            SyncEngine(
                localStore = localStore,
                erpSyncClient = client,
                interval = interval,
                uiPublisher = SyncUiState,
                onCycleComplete = { notifyPostSyncCompleted() },
            ).also { it.start() }
        // The token is saved encrypted in the current store after the engine starts, so
        // erpSyncClientOrNull can rebuild a client from it.
        localStore.setSyncMeta(
            "api_jwt_token",
            LocalPayloadCipher.wrapJwt(token, localStore.dataDirectory),
        )
    }

    fun resetTenantScopedStateIfAccountChanged(previousEmail: String?, currentEmail: String?) {
        val curr = currentEmail?.trim()?.lowercase().orEmpty()
        // Only a non-blank current email is written; the result depends on currentEmail alone.
        if (curr.isBlank()) return
        localStore.setSyncMeta("session_account_key", curr)
    }

    fun stopSync() {
        syncEngine?.stop()
        syncEngine = null
    }

    /**
     * Desconecta a empresa: apaga o JWT e volta para a base de login compartilhada.
     * Os dados da empresa continuam na pasta dela.
     */
    fun logoutClearSession() {
        stopSync()
        // The JWT is erased only when a real tenant is bound, and the bootstrap store keeps that
        // company id for the next login.
        if (isLocalStoreInitialized && activeCompanyId > 0L) {
            localStore.setSyncMeta("api_jwt_token", "")
            lastBoundCompanyId = activeCompanyId
            bootstrapStore?.setSyncMeta("session_company_id", activeCompanyId.toString())
        }
        PdvCatalogImageCache.clear()
        // Without a bootstrap store the current store stays in place and activeCompanyId keeps its
        // value.
        bootstrapStore?.let { baseline ->
            localStore = baseline
            posService = PosOfflineService(baseline)
            activeCompanyId = 0L
            resetTenantBoundServices()
            applyTerminalDisplayNameFromConfig(baseline.getSyncMeta(META_PDV_CONFIG_JSON))
        }
        WorkspaceStatusCache.refreshNow()
    }

    /** Um sync por vez apos a venda; pedidos extras enquanto a fila esta cheia sao descartados. */
    private val postSaleSyncExecutor =
        ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(1),
            ThreadFactory { runnable ->
            Thread(runnable, "pdv-post-sale-sync").apply { isDaemon = true }
        },
            ThreadPoolExecutor.DiscardPolicy(),
        )

    fun requestBackgroundSyncAfterSale() {
        // Does nothing while sync is stopped; the engine is captured now, so a queued task uses it
        // even if sync is restarted later.
        val engine = syncEngine ?: return
        // The executor's single thread and one-slot queue allow one running sync and one waiting;
        // DiscardPolicy silently drops further requests.
        postSaleSyncExecutor.execute {
            try {
                engine.syncNow()
            } catch (e: Exception) {
                log.warn("Sincronizacao pos-venda falhou: {}", e.message)
            }
        }
    }

    /**
     * Cleared together with the config and JWT in wipeCurrentStoreSensitiveState.
     */
    const val META_PDV_WAREHOUSE_ID = "pdv_selected_warehouse_id"
    const val META_WORKSPACE_HAS_REPRESENTADAS = "workspace_has_representadas"
}
