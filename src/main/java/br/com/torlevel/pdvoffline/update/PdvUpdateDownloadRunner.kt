/*
 * Runs each installer download on a new daemon thread. The URL, expected hash and a file name
 * built from latestVersion all come from the manifest. The result goes to onDone together with the
 * installer instance that produced it, so the caller can launch with that same instance.
 */
package br.com.torlevel.pdvoffline.update

import java.nio.file.Path

/**
 * Executa o download do instalador em thread de fundo e entrega o resultado junto com a
 * [PdvOfflineUpdateInstaller] usada no download.
 */
class PdvUpdateDownloadRunner(
    private val installerFactory: () -> PdvOfflineUpdateInstaller = { PdvOfflineUpdateInstaller() },
) {
    fun download(
        manifest: UpdateManifest,
        destinationDir: Path,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
        onDone: (DownloadResult, PdvOfflineUpdateInstaller) -> Unit,
    ) {
        Thread {
            val installer = installerFactory()
            val result = installer.download(
                installerUrl = manifest.installerUrl,
                destinationDir = destinationDir,
                expectedSha256 = manifest.installerSha256,
                preferredFileName = PdvUpdateDownloadLocation.installerFileName(manifest.latestVersion),
                onProgress = onProgress,
            )
            // onDone, like onProgress, runs on this background thread, not on the caller's thread.
            onDone(result, installer)
        }.apply {
            // A daemon thread does not keep the JVM alive, so exiting mid-download abandons the
            // transfer.
            isDaemon = true
            name = "pdv-update-download"
            start()
        }
    }
}
