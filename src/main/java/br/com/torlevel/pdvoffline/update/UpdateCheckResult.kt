/*
 * Outcome of one update check: either a fetched manifest or a failure reason.
 */
package br.com.torlevel.pdvoffline.update

sealed class UpdateCheckResult {
    data class Success(val manifest: UpdateManifest) : UpdateCheckResult()
    data class Failure(val reason: String) : UpdateCheckResult()
}
