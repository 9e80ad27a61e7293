package br.com.torlevel.pdvoffline.update

/**
 * Política de auto-update:
 *  - a disponibilidade vem de PdvUpdateAvailability.availableIfNewer;
 *  - a flag de "adiado nesta sessão" é em memória e vale apenas enquanto
 *    o app está aberto;
 *  - consultas repetidas dentro de minIntervalMs reaproveitam o último
 *    resultado em vez de chamar check de novo, salvo quando force = true.
 */
class PdvUpdateWatch(
    private val check: () -> UpdateCheckResult,
    private val localVersion: () -> String,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val minIntervalMs: Long = 30_000L
) {
    // Once true it never goes back to false; only a new instance clears it, so evaluate returns
    // Dismissed until the app restarts.
    @Volatile
    var dismissedThisSession: Boolean = false
        private set

    /** Último manifest encontrado mais novo que a versão local. */
    @Volatile
    var lastAvailable: UpdateManifest? = null
        private set

    @Volatile
    private var lastCheckAtMs: Long = 0L

    fun dismiss() {
        dismissedThisSession = true
    }

    fun evaluate(force: Boolean = false): PdvUpdateWatchResult {
        if (dismissedThisSession) return PdvUpdateWatchResult.Dismissed

        val now = nowMs()
        // Zero means "never timed"; e.g. with minIntervalMs 30000, a call 10000 ms after a check
        // reuses lastAvailable.
        if (!force && lastCheckAtMs > 0L && now - lastCheckAtMs < minIntervalMs) {
            // Leitura barata do último resultado, sem chamar check de novo.
            return lastAvailable
                ?.let { PdvUpdateWatchResult.Available(it) }
                ?: PdvUpdateWatchResult.SkippedDebounce
        }
        // Stamped before calling check, so concurrent calls in the window hit the debounce instead
        // of repeating the query.
        lastCheckAtMs = now

        return when (val result = check()) {
            is UpdateCheckResult.Failure -> {
                lastCheckAtMs = 0L // não cronometra falha: tenta de novo na próxima avaliação
                PdvUpdateWatchResult.Failed(result.reason)
            }
            is UpdateCheckResult.Success -> {
                val available = PdvUpdateAvailability.availableIfNewer(localVersion(), result.manifest)

                if (available == null) {
                    // Cleared so the debounce path does not keep offering a manifest that is no
                    // longer newer.
                    lastAvailable = null
                    PdvUpdateWatchResult.UpToDate
                } else {
                    lastAvailable = available
                    PdvUpdateWatchResult.Available(available)
                }
            }
        }
    }
}
