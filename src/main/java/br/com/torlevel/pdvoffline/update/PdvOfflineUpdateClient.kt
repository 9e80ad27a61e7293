/*
 * Fetches the Windows update manifest for a channel from the ERP over HTTP and turns it into an
 * UpdateCheckResult. checkForUpdate builds the URL and sends a blocking GET. It refuses a non-2xx
 * response, any status other than 1, and a blank latest version, and then fills an UpdateManifest,
 * with defaults for the optional fields. Any Exception thrown along the way, from the network or
 * from JSON parsing, is logged and returned as a Failure instead of being thrown to the caller.
 */
package br.com.torlevel.pdvoffline.update

import br.com.torlevel.pdvoffline.MINIMUM_JAVA_MAJOR
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

class PdvOfflineUpdateClient(
    private val baseUrl: String,
) {
    private val logger = LoggerFactory.getLogger(PdvOfflineUpdateClient::class.java)
    /**
     * The client limits only connection setup to 10 s, while each request also sets a 15 s overall
     * timeout.
     */
    private val httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    fun checkForUpdate(channel: String = "stable"): UpdateCheckResult {
        return try {
            val url = buildString {
                // Trailing slashes are trimmed so that a base URL ending in '/' does not give a
                // double slash, and the channel is appended exactly as given.
                append(baseUrl.trimEnd('/'))
                append("/api/pdv-offline/update/manifest")
                append("?platform=windows&channel=")
                append(channel)
            }
            val request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .GET()
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() !in 200..299) {
                return UpdateCheckResult.Failure("HTTP ${response.statusCode()} ao consultar atualizacoes.")
            }
            // jsonObject throws when the body is not a JSON object, and the catch below turns that
            // into a Failure.
            val root = json.parseToJsonElement(response.body()).jsonObject
            // The status may arrive as a number or as a numeric string.
            val status = root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 0
            // A missing or non-numeric status falls back to 0, so it is refused like any value
            // other than 1.
            if (status != 1) {
                return UpdateCheckResult.Failure("ERP recusou a consulta de atualizacao.")
            }

            val latestVersion = root["latest_version"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            if (latestVersion.isEmpty()) {
                return UpdateCheckResult.Failure("Manifesto de atualizacao sem versao publicada.")
            }

            // When installer is absent, url and sha256 become empty strings and the result is
            // still a Success.
            val installer = root["installer"]?.jsonObject
            UpdateCheckResult.Success(
                UpdateManifest(
                    latestVersion = latestVersion,
                    installerUrl = installer?.get("url")?.jsonPrimitive?.contentOrNull?.trim().orEmpty(),
                    installerSha256 = installer?.get("sha256")?.jsonPrimitive?.contentOrNull?.trim().orEmpty(),
                    forceUpdate = root["force_update"]?.jsonPrimitive?.booleanOrNull ?: false,
                    minimumJavaMajor = root["minimum_java_major"]?.jsonPrimitive?.intOrNull ?: MINIMUM_JAVA_MAJOR,
                    releaseNotes = root["release_notes"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty(),
                )
            )
        } catch (e: Exception) {
            logger.warn("Falha ao consultar atualizacao do PDV Offline: {}", e.message)
            // When the exception has no message, a fixed network-error text is used instead.
            UpdateCheckResult.Failure(e.message ?: "erro de rede ao consultar atualizacao")
        }
    }
}
