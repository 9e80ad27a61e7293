package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.storage.LocalStore
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Resolve o id lógico do terminal com penalidade para clones de disco.
 *
 * Ordem de decisão:
 * 1. Valor explícito vindo do ambiente (sempre prioritário; grava o id e o fingerprint).
 * 2. Id gravado na instalação — se o fingerprint combina com a máquina atual, mantém o mesmo
 *    id. Se divergem, o disco foi clonado: rotaciona para um id novo.
 * 3. Heurística de instalação legada ([looksLikeExistingInstall]):
 *    - já tinha JWT/config/catálogo/outbox → instalação antiga, mantém [LEGACY_DEFAULT].
 *    - primeira execução real → gera `pdv-<host>-<sufixo>`, grava e mantém.
 */
object TerminalIdentity {
    const val LEGACY_DEFAULT = "terminal-dev"
    const val META_KEY = "terminal_id"
    const val META_MACHINE_FP = "terminal_machine_fp"

    fun resolve(
        envValue: String?,
        localStore: LocalStore,
        machineFingerprint: String = currentMachineFingerprint(),
    ): String {
        // A blank or whitespace-only environment value counts as absent.
        val fromEnv = envValue?.trim().orEmpty()
        if (fromEnv.isNotEmpty()) {
            localStore.setSyncMeta(META_KEY, fromEnv)
            persistFingerprint(localStore, machineFingerprint)
            return fromEnv
        }
        localStore.getSyncMeta(META_KEY)?.trim().orEmpty().let { stored ->
            if (stored.isNotEmpty()) {
                // A stored id wins over first-run detection, so a legacy install that has already
                // been given an id never falls back to the default.
                return keepOrRotateIfCloned(stored, localStore, machineFingerprint)
            }
        }
        // Installs that already hold data keep "terminal-dev" so their existing id does not
        // change; only a truly fresh install gets a generated id.
        val chosen = if (looksLikeExistingInstall(localStore)) {
            LEGACY_DEFAULT
        } else {
            generateUniqueId()
        }
        localStore.setSyncMeta(META_KEY, chosen)
        persistFingerprint(localStore, machineFingerprint)
        return chosen
    }

    fun keepOrRotateIfCloned(
        storedId: String,
        localStore: LocalStore,
        machineFingerprint: String,
    ): String {
        val storedFp = localStore.getSyncMeta(META_MACHINE_FP)?.trim().orEmpty()
        val currentFp = machineFingerprint.trim()
        // An empty current fingerprint (non-Windows hosts, or a failed registry read) keeps the
        // stored id, because there is nothing to compare against.
        if (currentFp.isEmpty()) return storedId
        if (storedFp.isEmpty()) {
            // Instalação pré-fingerprint: apenas registra (não rotaciona retroativamente).
            persistFingerprint(localStore, currentFp)
            return storedId
        }
        // A differing fingerprint means the disk now runs on another machine, so this copy gets a
        // new id and the original machine keeps its own.
        if (storedFp == currentFp) return storedId
        val rotated = generateUniqueId()
        localStore.setSyncMeta(META_KEY, rotated)
        persistFingerprint(localStore, currentFp)
        return rotated
    }

    fun looksLikeExistingInstall(localStore: LocalStore): Boolean {
        val keysToInspect = listOf(
            "api_jwt_token",
            "pdv_config_snapshot",
            "login_last_email",
            "session_account_key",
            "catalog_last_sync_token",
        )
        if (keysToInspect.any { !localStore.getSyncMeta(it).isNullOrBlank() }) return true
        val health = localStore.outboxHealthSnapshot()
        // Pending or failed outbox entries also mark an older install, even when no meta key is
        // set.
        if (health.pending > 0 || health.failed > 0) return true
        return false
    }

    fun generateUniqueId(): String {
        // Disallowed character runs collapse to "-", leading and trailing dashes are stripped, and
        // the name is capped at 24 characters.
        val host = (System.getenv("COMPUTERNAME")
            ?: System.getenv("HOSTNAME")
            ?: "caixa")
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifBlank { "caixa" }
            .take(24)
        // Example: host "CAIXA_01" gives "pdv-caixa-01-" plus the first 8 hex characters of a
        // random UUID.
        val suffix = UUID.randomUUID().toString().replace("-", "").take(8)
        return "pdv-$host-$suffix"
    }

    /** Fingerprint do host a partir do MachineGuid do Windows; vazio nos demais casos. */
    fun currentMachineFingerprint(): String {
        val machineGuid = readWindowsMachineGuid()
        if (machineGuid.isNotBlank()) return "win:$machineGuid"
        return ""
    }

    internal fun readWindowsMachineGuid(): String {
        val os = (System.getProperty("os.name") ?: "").lowercase()
        if (!os.contains("win")) return ""
        return try {
            val proc = ProcessBuilder(
                "reg",
                "query",
                "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                "/v",
                "MachineGuid",
            ).redirectErrorStream(true).start()
            // The wait is capped at 3 seconds so a stuck "reg" process cannot block resolve; on
            // timeout the process is killed and the fingerprint is empty.
            val ok = proc.waitFor(3, TimeUnit.SECONDS)
            if (!ok) {
                proc.destroyForcibly()
                return ""
            }
            val out = proc.inputStream.bufferedReader().use { it.readText() }
            // Only the hex-and-dash value after REG_SZ is captured; unexpected output yields an
            // empty string, which skips the clone check.
            Regex("MachineGuid\\s+REG_SZ\\s+([0-9a-fA-F-]+)")
                .find(out)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                .orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * An empty fingerprint is never written, so a later valid one is recorded as a first
     * registration rather than read as a clone.
     */
    private fun persistFingerprint(localStore: LocalStore, fingerprint: String) {
        val fp = fingerprint.trim()
        if (fp.isEmpty()) return
        localStore.setSyncMeta(META_MACHINE_FP, fp)
    }
}
