/*
 * Prepares a folder of XSD schemas under the data directory once and returns its path on every
 * call. A marker file written after extraction signals that the folder is ready. The first caller
 * that finds no marker takes a lock, checks again, and fills the folder from a zip bundled on the
 * classpath or, when there is none, from a downloaded zip. It then writes the marker. Zip entries
 * are flattened into that single folder by file name.
 */
package br.com.torlevel.pdvoffline.fiscal.sefaz

import org.slf4j.LoggerFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.time.Instant
import java.util.zip.ZipInputStream
import java.io.InputStream

/**
 * Schemas XSD do java-nfe: extraídos do zip embutido ou baixados na primeira utilização.
 */
object NfeSchemasDirectory {
    private const val SCHEMAS_ZIP_URL =
        "https://github.com/Samuel-Oliveira/Java_NFe/releases/download/4.00.51/schemas.zip"

    private val log = LoggerFactory.getLogger(NfeSchemasDirectory::class.java)

    fun resolve(dataDirectory: Path): Path {
        val target = dataDirectory.resolve("nfe-schemas")
        val marker = target.resolve(".schemas-ready")
        // This check runs outside the lock so calls on a ready folder skip synchronization. The
        // second check inside covers threads that waited while another thread extracted.
        if (Files.isRegularFile(marker)) {
            return target
        }
        synchronized(this) {
            if (Files.isRegularFile(marker)) {
                return target
            }
            Files.createDirectories(target)
            extractBundledOrDownload(target)
            // The marker is written last, so an extraction that throws leaves no marker and the
            // next call tries again.
            Files.writeString(marker, Instant.now().toString())
        }
        log.info("Schemas NFC-e prontos em {}", target.toAbsolutePath())
        return target
    }

    private fun extractBundledOrDownload(target: Path) {
        val bundled = javaClass.getResourceAsStream("/nfe-schemas-bundled.zip")
        if (bundled != null) {
            unzip(bundled, target)
            return
        }
        downloadAndUnzip(target)
    }

    private fun downloadAndUnzip(target: Path) {
        log.info("Baixando schemas java-nfe de {}", SCHEMAS_ZIP_URL)
        val client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
        val request = HttpRequest.newBuilder()
            .uri(URI.create(SCHEMAS_ZIP_URL))
            .timeout(Duration.ofMinutes(3))
            .GET()
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // A non-2xx status throws IllegalStateException, which propagates out of resolve without
        // writing the marker.
        if (response.statusCode() !in 200..299) {
            error(
                "Falha ao baixar schemas NFC-e (HTTP ${response.statusCode()}). " +
                    "Verifique internet ou copie schemas.zip para ${target.parent}.",
            )
        }
        response.body().use { unzip(it, target) }
    }

    private fun unzip(input: InputStream, target: Path) {
        ZipInputStream(input).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    // Directory parts are dropped, so entries a/x.xsd and b/x.xsd both land as
                    // x.xsd and the later one replaces the earlier.
                    val fileName = entry.name.substringAfterLast('/')
                    if (fileName.isNotBlank()) {
                        val out = target.resolve(fileName)
                        Files.copy(zis, out, StandardCopyOption.REPLACE_EXISTING)
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }
}
