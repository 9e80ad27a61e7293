package br.com.torlevel.pdvoffline.sync

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

sealed class EmitNfceForPosResult {
    data class Success(
        val skipped: Boolean,
        val message: String,
        val nfceId: Int? = null,
        val chaveAcesso: String? = null,
        val nfceNumero: String? = null,
        val nfceSerie: String? = null,
        val nfceProtocolo: String? = null,
        val qrcodeUrl: String? = null,
        val danfcePdfUrl: String? = null,
        val ibscbsTotais: String? = null,
    ) : EmitNfceForPosResult()

    data class Failure(val message: String) : EmitNfceForPosResult()
}

class ErpSyncClient(
    private val baseUrl: String,
    private val terminalId: String,
    private val httpClient: HttpClient,
    private val json: Json,
    @Volatile private var authToken: String,
) {
    /**
     * Solicita ao ERP a emissao de NFC-e para a venda [posId]. Quando [eventId] e informado,
     * envia tambem event_id e terminal_id no corpo da requisicao.
     */
    fun emitNfceForPos(posId: Int, eventId: String? = null): EmitNfceForPosResult {
        if (posId <= 0) {
            return EmitNfceForPosResult.Failure("pos_id invalido")
        }
        return try {
            // A blank eventId is treated like null, so whitespace never reaches the server as an
            // event_id.
            val safeEventId = eventId?.takeIf { it.isNotBlank() }
            val jsonBody = buildJsonObject {
                // With no usable eventId the body is the empty object "{}". event_id and
                // terminal_id are sent together or not at all.
                if (!safeEventId.isNullOrBlank()) {
                    put("event_id", safeEventId)
                    put("terminal_id", terminalId)
                }
            }.toString()
            val uri = URI.create("${baseUrl.trimEnd('/')}/api/pdv-offline/pos/$posId/emit-nfce")
            val request = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(90))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $authToken")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            val body = response.body()
            // A body that is not a JSON object gives root = null instead of throwing, and the call
            // falls through to Failure with a summary of the raw body.
            val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            // status pode vir como numero ou como texto
            val st = root?.get("status")?.jsonPrimitive?.let { p ->
                p.intOrNull ?: p.contentOrNull?.toIntOrNull()
            }
            val skipped = root?.get("skipped")?.jsonPrimitive?.booleanOrNull ?: false
            val msg = root?.get("message")?.jsonPrimitive?.contentOrNull.orEmpty()
            val nfceId = root?.get("nfce_id")?.jsonPrimitive?.intOrNull
            // The nfce text fields are trimmed, and blank values become null, so Success never
            // carries an empty string for them.
            val chave = root?.get("nfce_chave_acesso")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            val numero = root?.get("nfce_numero")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            val serie = root?.get("nfce_serie")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            val protocolo = root?.get("nfce_protocolo")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            val qrcodeUrl = root?.get("nfce_qrcode_url")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            val danfceUrl = root?.get("nfce_danfce_pdf_url")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            val ibscbs = root?.get("nfce_ibscbs_totais")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            // Success depends only on a parseable object whose status is 1, in number or text
            // form. The HTTP status code is never checked, so a 2xx without status 1 is a Failure,
            // and a non-2xx with status 1 is a Success.
            if (root != null && st == 1) {
                EmitNfceForPosResult.Success(
                    skipped = skipped,
                    message = msg,
                    nfceId = nfceId,
                    chaveAcesso = chave,
                    nfceNumero = numero,
                    nfceSerie = serie,
                    nfceProtocolo = protocolo,
                    qrcodeUrl = qrcodeUrl,
                    danfcePdfUrl = danfceUrl,
                    ibscbsTotais = ibscbs,
                )
            } else {
                // The server's message is preferred. The raw body is summarized only when message
                // is missing or blank.
                val detail = msg.takeIf { it.isNotBlank() }
                    ?: summarizeApiErrorBody(body)
                EmitNfceForPosResult.Failure("HTTP ${response.statusCode()}: $detail")
            }
        } catch (e: Exception) {
            // Network, timeout, URI and interruption errors all become Failure, so this method
            // does not throw for them. "erro de rede" is used only when the exception has no
            // message.
            EmitNfceForPosResult.Failure(e.message ?: "erro de rede")
        }
    }
}
