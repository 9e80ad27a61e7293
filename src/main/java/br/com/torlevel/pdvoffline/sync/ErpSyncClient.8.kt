package br.com.torlevel.pdvoffline.sync

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Sends the NFC-e prepare, confirm, contingency and transmit requests to the sync API,
// and holds the JSON field readers and the HTTP post used by them.
class ErpSyncClient(
    private val baseUrl: String,
    private val json: Json,
) {
    private val httpClient: HttpClient = HttpClient.newHttpClient()

    /**
     * Volatile so that a token written from one thread is seen by requests sent from another.
     */
    @Volatile private var authToken: String = ""

    fun prepareNfceLocalSign(
        terminalId: String,
        leaseId: String,
        posId: Int,
    ): LocalNfcePrepareResult =
        try {
            val body =
                buildJsonObject {
                    put("terminal_id", JsonPrimitive(terminalId))
                    put("lease_id", JsonPrimitive(leaseId))
                    put("pos_id", JsonPrimitive(posId))
                }
            val resp = postJson(
                "/api/pdv-offline/sync/nfce/prepare-local-sign",
                body.toString(),
            )
            if (resp.status != 1) {
                return LocalNfcePrepareResult.Failure(resp.message ?: "prepare recusado")
            }
            val xml = stringField(resp.raw, "unsigned_xml").orEmpty()
            // Any XML shorter than 100 characters is rejected as empty; blank strings already come
            // back as null from stringField and then as "".
            if (xml.length < 100) {
                return LocalNfcePrepareResult.Failure("XML vazio na resposta")
            }
            // Missing ids and number fall back to 0 and missing text to "", so a Success can still
            // carry 0 or blank values.
            LocalNfcePrepareResult.Success(
                nfceId = intField(resp.raw, "nfce_id") ?: 0,
                posId = posId,
                numero = intField(resp.raw, "nfce_numero") ?: 0,
                serie = stringField(resp.raw, "nfce_serie").orEmpty(),
                chaveAcesso = stringField(resp.raw, "chave_acesso").orEmpty(),
                unsignedXml = xml,
            )
        } catch (e: Exception) {
            // Network, HTTP and parse errors all end here; if the exception has no message, a
            // fixed text is used.
            LocalNfcePrepareResult.Failure(e.message ?: "erro de rede")
        }

    fun confirmNfceLocalAuthorization(
        posId: Int,
        nfceId: Int,
        leaseId: String,
        autorizada: Boolean,
        protocolo: String,
        chaveAcesso: String,
        mensagem: String,
        cStat: String,
    ): NfceLocalConfirmResult =
        try {
            val sefaz =
                buildJsonObject {
                    put("autorizada", JsonPrimitive(autorizada))
                    // The same flag goes out as both "autorizada" and "sucesso", and the message
                    // as both "mensagem" and "xMotivo".
                    put("sucesso", JsonPrimitive(autorizada))
                    put("protocolo", JsonPrimitive(protocolo))
                    put("chave_acesso", JsonPrimitive(chaveAcesso))
                    put("mensagem", JsonPrimitive(mensagem))
                    put("cStat", JsonPrimitive(cStat))
                    put("xMotivo", JsonPrimitive(mensagem))
                }
            val body =
                buildJsonObject {
                    put("pos_id", JsonPrimitive(posId))
                    put("nfce_id", JsonPrimitive(nfceId))
                    put("lease_id", JsonPrimitive(leaseId))
                    put("sefaz_result", sefaz)
                }
            val resp = postJson("/api/pdv-offline/sync/nfce/confirm-local", body.toString())
            // A missing or non-boolean "autorizada" does not block ok; only an explicit false
            // does, so a status of 1 alone is enough.
            NfceLocalConfirmResult(
                ok = resp.status == 1 && (booleanField(resp.raw, "autorizada") != false),
                message = resp.message,
                qrcodeUrl = stringField(resp.raw, "nfce_qrcode_url"),
                danfcePdfUrl = stringField(resp.raw, "nfce_danfce_pdf_url"),
            )
        } catch (e: Exception) {
            NfceLocalConfirmResult(
                ok = false,
                message = e.message ?: "erro de rede",
            )
        }

    fun markNfceOfflineContingency(
        posId: Int,
        nfceId: Int,
        leaseId: String,
        reason: String,
    ): NfceOfflineContingencyResult =
        try {
            val body =
                buildJsonObject {
                    put("pos_id", JsonPrimitive(posId))
                    put("nfce_id", JsonPrimitive(nfceId))
                    put("lease_id", JsonPrimitive(leaseId))
                    // The reason is cut to its first 500 characters; a shorter reason is sent as
                    // is.
                    put("reason", JsonPrimitive(reason.take(500)))
                }
            val resp = postJson("/api/pdv-offline/sync/nfce/mark-offline-contingency", body.toString())
            if (resp.status != 1) {
                return NfceOfflineContingencyResult.Failure(
                    resp.message ?: "contingencia recusada",
                )
            }
            NfceOfflineContingencyResult.Success(
                chaveAcesso = stringField(resp.raw, "nfce_chave_acesso").orEmpty(),
                message = resp.message ?: stringField(resp.raw, "message"),
            )
        } catch (e: Exception) {
            NfceOfflineContingencyResult.Failure(
                e.message ?: "erro de rede",
            )
        }

    fun transmitSignedNfce(
        nfceId: Int,
        signedXml: String,
        leaseId: String,
    ): LocalNfceTransmitResult =
        try {
            val body =
                buildJsonObject {
                    put("nfce_id", JsonPrimitive(nfceId))
                    put("lease_id", JsonPrimitive(leaseId))
                    put("signed_xml", JsonPrimitive(signedXml))
                }
            val resp = postJson("/api/pdv-offline/sync/nfce/transmit-signed", body.toString())
            if (resp.status != 1) {
                return LocalNfceTransmitResult.Failure(resp.message ?: "SEFAZ recusou")
            }
            // Unlike confirm, a missing "autorizada" here counts as not authorized, since only an
            // explicit true passes.
            LocalNfceTransmitResult.Success(
                autorizada = booleanField(resp.raw, "autorizada") == true,
                protocolo = stringField(resp.raw, "protocolo"),
                chaveAcesso = stringField(resp.raw, "chave_acesso"),
                message = resp.message,
            )
        } catch (e: Exception) {
            LocalNfceTransmitResult.Failure(e.message ?: "erro de rede")
        }

    // Blank strings count as missing.
    private fun stringField( obj: JsonObject, name: String): String? =
        obj[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun intField( obj: JsonObject, name: String): Int? =
        obj[name]?.jsonPrimitive?.intOrNull

    private fun booleanField( obj: JsonObject, name: String): Boolean? =
        obj[name]?.jsonPrimitive?.booleanOrNull

    /**
     * Returns the first key whose value is a positive int, given as a number or as a trimmed
     * numeric string; zero, negative or unparseable values move on to the next key, and 0 means
     * none was found.
     */
    private fun parseOptionalInt(obj: JsonObject, vararg keys: String): Int {
        for (k in keys) {
            val prim = obj[k]?.jsonPrimitive ?: continue
            val v =
                prim.intOrNull ?: prim.contentOrNull?.trim()?.toIntOrNull()
            if (v != null && v > 0) {
                return v
            }
        }
        return 0
    }

    private fun postJson( path: String, jsonBody: String): ApiJsonResponse {
        // A trailing slash on baseUrl is dropped so that joining it with a path that starts with
        // "/" gives no double slash.
        val uri = URI.create(baseUrl.trimEnd('/') + path)
        val resp =
            httpClient.send(
                HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(90))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer $authToken")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .build(),
                HttpResponse.BodyHandlers.ofString(),
            )
        // Any non-2xx status throws here, so each public method turns it into its own failure
        // result through the catch; the message carries the code and a summary of the body.
        if (resp.statusCode() !in 200..299) {
            throw IllegalStateException(
                "HTTP ${resp.statusCode()}: ${summarizeApiErrorBody(resp.body())}",
            )
        }
        // A body that is not a JSON object throws here, and the caller's catch turns that into a
        // failure.
        val root = json.parseToJsonElement(resp.body()).jsonObject
        // The status may come as a JSON number or as a numeric string; anything else, or a missing
        // field, becomes 0, which every caller treats as not accepted (only 1 is success).
        val st =
            root["status"]?.jsonPrimitive?.intOrNull
                ?: root["status"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: 0
        val msg =
            root["message"]?.jsonPrimitive?.contentOrNull
        return ApiJsonResponse(status = st, message = msg, raw = root)
    }
}
