/*
 * Closed outcome set, so a `when` can match exhaustively: nothing to do, moved from oldPath to
 * newPath, or failed with a reason.
 */
package br.com.torlevel.pdvoffline.fiscal

import java.nio.file.Path

sealed class CertificateMigrationResult {
    object NotNeeded : CertificateMigrationResult()
    data class Migrated(val oldPath: Path, val newPath: Path) : CertificateMigrationResult()
    data class Failed(val reason: String) : CertificateMigrationResult()
}
