/*
 * Resolves the application version once, on first access. It first tries the "version" key of a
 * bundled properties resource, then the package manifest's implementation version, and otherwise
 * returns "unknown".
 */
package br.com.torlevel.pdvoffline

import java.util.Properties

/**
 * Versão do artefato, lida de version.properties ou do manifesto.
 */
object PdvOfflineBuildInfo {
    private const val VERSION_RESOURCE = "/br/com/torlevel/pdvoffline/version.properties"

    val version: String by lazy { resolveVersion() }

    private fun resolveVersion(): String {
        readFromResource()?.let { return it }
        val fromManifest =
            PdvOfflineBuildInfo::class.java.`package`?.implementationVersion
                ?.takeIf { it.isNotBlank() }
        return fromManifest ?: "unknown"
    }

    private fun readFromResource(): String? {
        val input = PdvOfflineBuildInfo::class.java.getResourceAsStream(VERSION_RESOURCE)
            ?: return null
        // The stream is closed by use, and a blank value becomes null so the manifest fallback is
        // tried.
        return input.use {
            Properties().apply { load(it) }.getProperty("version")?.trim()?.takeIf { value ->
                value.isNotEmpty()
            }
        }
    }
}
