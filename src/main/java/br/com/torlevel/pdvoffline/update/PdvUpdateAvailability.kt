package br.com.torlevel.pdvoffline.update

/** Regra de produto do card de atualização: só expõe upgrade quando o manifesto é estritamente mais novo. */
object PdvUpdateAvailability {
    /**
     * Needs a strictly newer version. An equal or older manifest gives null, so no upgrade is
     * offered.
     */
    fun availableIfNewer(localVersion: String, manifest: UpdateManifest): UpdateManifest? =
        manifest.takeIf { AppVersionComparator.isNewer(it.latestVersion, localVersion) }

    /**
     * A failed check is treated as no update available.
     */
    fun availableIfNewer(localVersion: String, result: UpdateCheckResult): UpdateManifest? =
        when (result) {
            is UpdateCheckResult.Success -> availableIfNewer(localVersion, result.manifest)
            is UpdateCheckResult.Failure -> null
        }
}
