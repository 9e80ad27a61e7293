package br.com.torlevel.pdvoffline.update

import br.com.torlevel.pdvoffline.stubs.erp.ErpStandIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Update banner path: manifest from the ERP, then the runner downloads and checks the SHA-256 it names. */
class PdvUpdateDownloadTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Started when the test instance is built; with JUnit's default per-method lifecycle each test
     * gets its own server, which tearDown stops.
     */
    private val erp = ErpStandIn().start()

    @AfterEach
    fun tearDown() = erp.stop()

    private fun checkAndDownload(): DownloadResult {
        val manifest = (PdvOfflineUpdateClient(erp.baseUrl).checkForUpdate() as UpdateCheckResult.Success).manifest
        val done = CompletableFuture<DownloadResult>()
        PdvUpdateDownloadRunner().download(manifest, dir) { result, _ -> done.complete(result) }
        // Waits at most 30 seconds, so a runner that never calls back fails the test with a
        // TimeoutException instead of hanging it.
        return done.get(30, TimeUnit.SECONDS)
    }

    @Test
    fun `instalador publicado no manifesto passa no SHA-256 e fica na pasta`() {
        val file = (checkAndDownload() as DownloadResult.Success).file

        assertEquals(dir.resolve("TorleVelPDVOffline-1.0.1.exe"), file)
        val sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)).joinToString("") { "%02x".format(it) }
        val published = (PdvOfflineUpdateClient(erp.baseUrl).checkForUpdate() as UpdateCheckResult.Success).manifest
        assertEquals(published.installerSha256, sha)
    }

    @Test
    fun `hash diferente do arquivo baixado e recusado e nada fica na pasta`() {
        erp.publishInstallerSha256("0".repeat(64))

        val result = checkAndDownload()

        assertTrue(result is DownloadResult.Failure && result.reason.contains("SHA-256"), result.toString())
        assertEquals(emptyList<Path>(), Files.list(dir).use { it.toList() })

        // A manifest that omits the hash is refused too: nothing unverified is saved.
        erp.publishInstallerSha256("")
        val unverified = checkAndDownload()
        assertTrue(unverified is DownloadResult.Failure && unverified.reason.contains("SHA-256"), unverified.toString())
        assertEquals(emptyList<Path>(), Files.list(dir).use { it.toList() })
    }
}
