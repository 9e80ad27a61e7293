/*
 * Downloads an installer into a directory and later starts it on Windows. download streams the
 * HTTP body into a ".part" file and computes SHA-256 over the same bytes. Only after the digest
 * matches the expected value is that file renamed to its final name, so a partial or mismatched
 * download never appears under that name. launchInstaller checks that the file exists and ends in
 * .exe, then tries five start mechanisms in a fixed order and stops at the first that reports
 * success. openContainingFolder is independent of the other two and only shows the file's folder.
 */
package br.com.torlevel.pdvoffline.update

import java.awt.Desktop
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.TimeUnit

import org.slf4j.LoggerFactory

/**
 * Baixa e abre o instalador do PDV offline.
 *
 * `launchInstaller` tenta, em ordem:
 *  1) `Desktop.open()`;  2) `cmd /c start`;  3) PowerShell `Start-Process`;
 *  4) PowerShell `Start-Process -Verb RunAs` (UAC explicito);  5) `ProcessBuilder` direto.
 *
 * Nao valida assinatura do EXE. Valida esquema http/https da URL + extensao `.exe` + hash SHA-256
 * informado em `expectedSha256`.
 */
class PdvOfflineUpdateInstaller {
    /**
     * The connect timeout covers only opening the connection; the whole request gets its own
     * 15-minute limit where it is built.
     */
    private val logger = LoggerFactory.getLogger(PdvOfflineUpdateInstaller::class.java)

    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /**
     * Baixa o instalador pra [destinationDir] (o diretorio e criado se faltar). Exige e verifica o
     * SHA-256 [expectedSha256]. Retorna o [Path] final via [DownloadResult.Success],
     * ou a mensagem de erro via [DownloadResult.Failure]. [onProgress] recebe (bytesLidos, totalBytes)
     * pra atualizar a UI durante o transfer; totalBytes e -1 quando o servidor nao informa.
     */
    fun download(
        installerUrl: String,
        destinationDir: Path,
        expectedSha256: String = "",
        preferredFileName: String = "",
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): DownloadResult {
        if (!installerUrl.startsWith("https://") && !installerUrl.startsWith("http://")) {
            return DownloadResult.Failure("URL de instalador invalida (esperado http/https vindo do ERP).")
        }
        // Because the default is blank, a call that omits expectedSha256 always returns Failure
        // without downloading anything.
        if (expectedSha256.isBlank()) {
            return DownloadResult.Failure("Hash SHA-256 do instalador nao informado pelo ERP.")
        }
        return try {
            Files.createDirectories(destinationDir)
            val fromUrl = installerUrl.substringAfterLast('/').substringBefore('?').ifBlank {
                "TorleVelPDVOffline-update.exe"
            }
            // A non-blank preferredFileName wins over the URL-derived name.
            val rawName = preferredFileName.trim().ifBlank { fromUrl }
            // Sanitizing keeps only the last path segment and the characters 0-9, A-Z, a-z, '.',
            // '_' and '-'; a result that does not end in .exe falls back to the fixed default
            // name.
            val fileName = PdvUpdateDownloadLocation.sanitizeInstallerFileName(rawName)
            val tempFile = destinationDir.resolve("$fileName.part")
            val finalFile = destinationDir.resolve(fileName)
            // Removes any leftover partial file from an earlier interrupted run before writing a
            // fresh one.
            Files.deleteIfExists(tempFile)

            val request = HttpRequest.newBuilder()
                .uri(URI.create(installerUrl))
                .timeout(Duration.ofMinutes(15))
                .header("Accept", "application/octet-stream")
                .GET()
                .build()
            // send blocks until the status and headers arrive; the body is read afterwards as a
            // stream, so large installers are never held fully in memory.
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream())
            if (response.statusCode() !in 200..299) {
                return DownloadResult.Failure("HTTP ${response.statusCode()} ao baixar instalador.")
            }
            // The -1 sentinel is passed to onProgress unchanged, so callers must handle an unknown
            // total.
            val total = response.headers().firstValueAsLong("Content-Length")
                .let { if (it.isPresent) it.asLong else -1L }
            val digest = MessageDigest.getInstance("SHA-256")
            // Both streams are closed by use even if a read or write throws.
            response.body().use { input ->
                Files.newOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var readTotal = 0L
                    var read: Int
                    // Each pass handles at most 64 KiB. The same slice goes to the file and to the
                    // digest, so no second read is needed to hash it. A 200 KiB body read in full
                    // chunks reports 65536, 131072, 196608, then 204800. onProgress runs on the
                    // calling thread once per chunk.
                    while (input.read(buffer).also { read = it } != -1) {
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        readTotal += read
                        onProgress(readTotal, total)
                    }
                }
            }
            // Lowercase hex, two characters per byte, giving 64 characters. Negative bytes format
            // unsigned, e.g. -1 becomes "ff".
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // The expected value is trimmed and compared without case, so an uppercase published
            // hash still matches.
            if (!actual.equals(expectedSha256.trim(), ignoreCase = true)) {
                Files.deleteIfExists(tempFile)
                logger.error(
                    "Hash SHA-256 do instalador nao corresponde. esperado={} obtido={}",
                    expectedSha256,
                    actual,
                )
                return DownloadResult.Failure(
                    "O hash SHA-256 do instalador baixado nao corresponde ao publicado pelo ERP. " +
                        "Download descartado por seguranca.",
                )
            }
            // The rename happens only after verification; REPLACE_EXISTING overwrites an earlier
            // installer with the same name.
            Files.move(tempFile, finalFile, StandardCopyOption.REPLACE_EXISTING)
            DownloadResult.Success(finalFile)
        } catch (e: IOException) {
            // The catch-all below also turns non-IO errors into Failure, such as
            // IllegalArgumentException from URI.create on a malformed URL.
            DownloadResult.Failure(e.message ?: "erro de rede ao baixar atualizacao")
        } catch (e: Exception) {
            DownloadResult.Failure(e.message ?: "erro desconhecido ao baixar atualizacao")
        }
    }

    /**
     * Abre o instalador baixado. Tenta varios mecanismos ate um retornar sucesso (ou todos
     * falharem). Retorna `true` se a chamada ao mecanismo bem-sucedido for bem feita; `false`
     * so quando o arquivo sumiu / extensao errada / nada funcionou.
     */
    fun launchInstaller(installerFile: Path): Boolean {
        // The absolute, normalized path is what gets logged and handed to every child process.
        val file = installerFile.toAbsolutePath().normalize()
        // isRegularFile is false for both missing paths and directories.
        if (!Files.isRegularFile(file)) {
            logger.error("Instalador inexistente: {}", file)
            return false
        }
        val name = file.fileName.toString()
        if (!name.endsWith(".exe", ignoreCase = true)) {
            logger.error("Recusado launch de arquivo que nao e .exe: {}", name)
            return false
        }
        // The chain stops at the first true, so later mechanisms run only after every earlier one
        // has failed.
        if (tryDesktopOpen(file)) {
            logger.info("Instalador iniciado via Desktop.open: {}", file); return true
        }
        if (tryCmdStart(file)) {
            logger.info("Instalador iniciado via cmd start: {}", file); return true
        }
        if (tryPowerShellStart(file, runAsAdmin = false)) {
            logger.info("Instalador iniciado via PowerShell Start-Process: {}", file); return true
        }
        // The elevated attempt comes only after the plain PowerShell start has failed.
        if (tryPowerShellStart(file, runAsAdmin = true)) {
            logger.info("Instalador iniciado via PowerShell Start-Process -Verb RunAs: {}", file)
            return true
        }
        if (tryCreateProcess(file)) {
            logger.info("Instalador iniciado via ProcessBuilder: {}", file); return true
        }
        logger.error("Nao foi possivel iniciar o instalador: {}", file)
        return false
    }

    /**
     * Abre o Explorer na pasta que contem [installerFile]. Tenta varios
     * mecanismos (Desktop -> explorer.exe).
     */
    fun openContainingFolder(installerFile: Path): Boolean {
        val file = installerFile.toAbsolutePath().normalize()
        // A root path has no parent, so there is no folder to show.
        val dir = file.parent ?: return false
        return try {
            if (Desktop.isDesktopSupported()) {
                val desktop = Desktop.getDesktop()
                // Selecting the file needs it to exist; otherwise the folder itself is opened if
                // that action is supported.
                if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR) && Files.isRegularFile(file)) {
                    desktop.browseFileDirectory(file.toFile()); return true
                }
                if (desktop.isSupported(Desktop.Action.OPEN) && Files.isDirectory(dir)) {
                    desktop.open(dir.toFile()); return true
                }
            }
            // The fallback starts explorer without waiting, so true here means only that the
            // process was started.
            ProcessBuilder("explorer.exe", "/select,", file.toString())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            true
        } catch (e: Exception) {
            logger.error("Falha ao abrir pasta do instalador {}: {}", file, e.message)
            false
        }
    }

    private fun tryDesktopOpen(file: Path): Boolean {
        return try {
            if (!Desktop.isDesktopSupported()) return false
            val desktop = Desktop.getDesktop()
            if (!desktop.isSupported(Desktop.Action.OPEN)) return false
            // Success means only that open did not throw; the OS default handler for the file
            // decides what actually runs.
            desktop.open(file.toFile()); true
        } catch (e: Exception) {
            logger.warn("Desktop.open falhou para {}: {}", file, e.message); false
        }
    }

    private fun tryCmdStart(file: Path): Boolean {
        return try {
            // `cmd /c start "" "<caminho>"` — o `""` e o titulo da nova janela.
            val proc = ProcessBuilder("cmd.exe", "/c", "start", "", file.toString())
                .directory(file.parent?.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            // Success unless cmd exits non-zero within 2 seconds. Still running after the wait, or
            // exit 0, both count as started. An exit of 1 after 0.5 s returns false and moves on
            // to PowerShell.
            val exited = proc.waitFor(2, TimeUnit.SECONDS)
            if (exited && proc.exitValue() != 0) {
                logger.warn("cmd start exit={} para {}", proc.exitValue(), file); false
            } else true
        } catch (e: Exception) {
            logger.warn("cmd start falhou para {}: {}", file, e.message); false
        }
    }

    private fun tryPowerShellStart(file: Path, runAsAdmin: Boolean): Boolean {
        return try {
            // Single-quote escaping keeps the path literal for PowerShell, e.g. C:\a'b\setup.exe
            // becomes 'C:\a''b\setup.exe'.
            val path = psSingleQuote(file.toString())
            val cmd = if (runAsAdmin) "Start-Process -FilePath $path -Verb RunAs"
                      else "Start-Process -FilePath $path"
            val proc = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", cmd)
                .directory(file.parent?.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            // Same rule as the cmd attempt with a 3-second window: only a non-zero exit observed
            // in time counts as failure.
            val exited = proc.waitFor(3, TimeUnit.SECONDS)
            if (exited && proc.exitValue() != 0) {
                logger.warn("PowerShell Start-Process exit={} elevate={} para {}", proc.exitValue(), runAsAdmin, file)
                false
            } else true
        } catch (e: Exception) {
            logger.warn("PowerShell Start-Process falhou elevate={} para {}: {}", runAsAdmin, file, e.message)
            false
        }
    }

    private fun tryCreateProcess(file: Path): Boolean {
        return try {
            // The executable is started directly with no wait, so any start that does not throw
            // counts as success.
            ProcessBuilder(file.toString())
                .directory(file.parent?.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            true
        } catch (e: Exception) {
            logger.warn("ProcessBuilder (CreateProcess) falhou para {}: {}", file, e.message); false
        }
    }

    /** Escapa aspas simples pra string PowerShell entre aspas simples. */
    private fun psSingleQuote(value: String): String = "'" + value.replace("'", "''") + "'"
}
