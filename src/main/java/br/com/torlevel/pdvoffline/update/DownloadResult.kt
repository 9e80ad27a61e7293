/*
 * Holds either the path of a downloaded file or a text reason for the failure.
 */
package br.com.torlevel.pdvoffline.update

import java.nio.file.Path

sealed class DownloadResult {
    data class Success(val file: Path) : DownloadResult()
    data class Failure(val reason: String) : DownloadResult()
}
