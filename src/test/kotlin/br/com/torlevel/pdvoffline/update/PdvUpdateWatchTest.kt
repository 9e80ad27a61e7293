/*
 * Drives PdvUpdateWatch against an in-process ErpStandIn with the check, the installed version and
 * the clock injected. checks counts the real manifest fetches, and now is a clock in milliseconds
 * that the tests move by hand. The tests cover a newer manifest version being offered and its
 * installer downloading with a verified hash. They also cover a recent result being reused unless
 * forced, a dismissal that outlasts a forced check, and the up-to-date and ERP-down outcomes.
 */
package br.com.torlevel.pdvoffline.update

import br.com.torlevel.pdvoffline.PdvOfflineBuildInfo
import br.com.torlevel.pdvoffline.stubs.erp.ErpStandIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** "Sobre › Buscar atualização" and the update banner: manifest from the ERP, watch rules, verified download. */
class PdvUpdateWatchTest {
    @TempDir
    lateinit var dir: Path
    private val erp = ErpStandIn().start()
    private var checks = 0
    private var now = 1_000L

    @AfterEach
    fun tearDown() = erp.stop()

    /**
     * Property initializers run in declaration order, so this reads baseUrl only after erp above
     * has started; on a server that is not running, port throws.
     */
    private val base = erp.baseUrl

    private fun watch(local: String) = PdvUpdateWatch(
        check = { checks++; PdvOfflineUpdateClient(base).checkForUpdate() },
        localVersion = { local },
        nowMs = { now },
    )

    @Test
    fun `versao nova do manifesto e oferecida e o instalador baixa com SHA-256 conferido`() {
        val result = watch(PdvOfflineBuildInfo.version).evaluate()

        val manifest = (result as PdvUpdateWatchResult.Available).manifest
        assertEquals("1.0.1", manifest.latestVersion)
        val download = PdvOfflineUpdateInstaller().download(
            installerUrl = manifest.installerUrl,
            destinationDir = dir,
            expectedSha256 = manifest.installerSha256,
            preferredFileName = PdvUpdateDownloadLocation.installerFileName(manifest.latestVersion),
        )
        val file = (download as DownloadResult.Success).file
        val sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)).joinToString("") { "%02x".format(it) }
        assertEquals(manifest.installerSha256, sha)
        assertEquals("TorleVelPDVOffline-1.0.1.exe", file.fileName.toString())
    }

    @Test
    fun `consulta repetida no intervalo reaproveita o resultado e dispensar vale ate fechar`() {
        val w = watch("1.0.0")
        w.evaluate()
        // The clock moves 10 s ahead, yet the next evaluate still reuses the first result, so
        // checks stays at 1, while force = true makes a second fetch.
        now += 10_000L

        assertTrue(w.evaluate() is PdvUpdateWatchResult.Available)
        assertEquals(1, checks)
        assertTrue(w.evaluate(force = true) is PdvUpdateWatchResult.Available)
        assertEquals(2, checks)
        w.dismiss()
        assertEquals(PdvUpdateWatchResult.Dismissed, w.evaluate(force = true))
    }

    @Test
    fun `versao instalada igual ou maior fica em dia e ERP fora do ar e falha`() {
        assertEquals(PdvUpdateWatchResult.UpToDate, watch("1.0.1").evaluate())
        erp.stop()

        assertTrue(watch("1.0.0").evaluate() is PdvUpdateWatchResult.Failed)
    }
}
