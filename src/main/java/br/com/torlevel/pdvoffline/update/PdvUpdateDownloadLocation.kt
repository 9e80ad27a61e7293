package br.com.torlevel.pdvoffline.update

import java.nio.file.Files
import java.nio.file.Path

/**
 * Onde gravar o instalador do auto-update: pasta Downloads do usuário
 * (`USERPROFILE`, ou `user.home` na falta dele).
 *
 * Fallback: pasta temporária do sistema (`java.io.tmpdir`) quando Downloads não puder ser
 * resolvida ou criada.
 */
object PdvUpdateDownloadLocation {
    fun installerFileName(version: String): String {
        // Strips everything outside [0-9A-Za-z._-], e.g. " 1.2.3 beta" becomes
        // "TorleVelPDVOffline-1.2.3beta.exe".
        val safe = version.trim().replace(Regex("[^0-9A-Za-z._-]"), "").ifBlank { "update" }
        return "TorleVelPDVOffline-$safe.exe"
    }

    fun sanitizeInstallerFileName(raw: String): String {
        // Keeps only the last path element before stripping characters. The length check rejects a
        // bare ".exe".
        val base = Path.of(raw).fileName.toString().replace(Regex("[^0-9A-Za-z._-]"), "")
        return base.takeIf { it.endsWith(".exe", ignoreCase = true) && it.length > 4 }
            ?: "TorleVelPDVOffline-update.exe"
    }

    fun directory(): Path {
        val userProfile = System.getenv("USERPROFILE")
            ?: System.getProperty("user.home")
            ?: error("Nao foi possivel resolver o perfil do usuario para a pasta Downloads.")
        return Path.of(userProfile, "Downloads").also { dir ->
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(dir)
            }
        }
    }

    /**
     * Any failure resolving or creating Downloads falls back to a subfolder of tmpdir. Creating
     * that folder can still throw.
     */
    fun directoryOrFallback(): Path = runCatching { directory() }.getOrElse {
        Path.of(System.getProperty("java.io.tmpdir"), "TorleVelPDVOffline").also { dir ->
            Files.createDirectories(dir)
        }
    }
}
