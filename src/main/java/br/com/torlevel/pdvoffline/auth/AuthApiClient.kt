/*
 * Posts login credentials as JSON to the ERP's `/api/login` and turns the reply into a
 * `LoginResult`: success carries the token plus company and user ids, failure carries a message
 * for the user. `login` normalizes the base URL, sends the request, and parses the body leniently.
 * It then checks the HTTP status, then the JSON `status` field, then looks for a token at the top
 * level or under `data`. `loginFailureMessage` picks the error text, and network exceptions map to
 * fixed messages.
 */
package br.com.torlevel.pdvoffline.auth

import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Cliente mínimo para `/api/login` do ERP, obtendo o token JWT da sessão.
 */
class AuthApiClient {
    /**
     * One client is shared by every `login` call; its 15-second limit covers connecting only,
     * while each request sets its own 30-second overall timeout.
     */
    private val httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    fun login(baseUrl: String, email: String, password: String): LoginResult {
        // Removemos barras finais e o sufixo "/login" da URL base antes de completar o path.
        val trimmedBase = normalizeErpBaseUrl(baseUrl)
        val body =
            buildJsonObject {
                put("email", email)
                put("password", password)
                put("client", "pdv-offline")
                put("module_name", "Pos")
            }.toString()

        return try {
            val request =
                HttpRequest.newBuilder()
                    .uri(URI.create("$trimmedBase/api/login"))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("X-Pdv-Offline-Client", "1")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            val rawBody = response.body().orEmpty()
            val root =
                try {
                    // A non-JSON body, such as an HTML error page, or JSON that is not an object
                    // becomes null, so error handling can still fall back to the raw text.
                    json.parseToJsonElement(rawBody).jsonObject
                } catch (_: Throwable) {
                    null
                }
            // The HTTP code is checked before the JSON `status`, so any non-2xx reply fails even
            // if its body claims success.
            if (response.statusCode() !in 200..299) {
                return LoginResult.Failure(
                    loginFailureMessage(root, response.statusCode(), rawBody),
                )
            }
            // Accepts `status` as the number 1 or the string "1"; a missing or non-numeric value
            // becomes 0 and is rejected.
            val status =
                root?.get("status")?.jsonPrimitive?.let { p ->
                    p.intOrNull ?: p.contentOrNull?.toIntOrNull()
                } ?: 0
            if (status != 1) {
                return LoginResult.Failure(
                    loginFailureMessage(root, response.statusCode(), rawBody, "Login recusado."),
                )
            }
            // A top-level `token` wins; `data.token` is tried only when the top-level one is
            // absent or null.
            val token =
                root?.get("token")?.jsonPrimitive?.contentOrNull
                    ?: root?.get("data")?.jsonObject?.get("token")?.jsonPrimitive?.contentOrNull
            if (token.isNullOrBlank()) {
                return LoginResult.Failure("Resposta sem token JWT.")
            }
            // `root` is non-null here, because a token could only have been read from it.
            val identity =
                LoginSessionIdentity.fromLoginResponse(
                    token = token,
                    root = root,
                    email = email,
                )
            LoginResult.Success(
                token = token,
                companyId = identity.companyId,
                userId = identity.userId,
            )
        } catch (_: HttpTimeoutException) {
            // The specific timeout and connect handlers come before the general `Exception`, so
            // these cases get their own hints.
            LoginResult.Failure("Tempo esgotado ao conectar ao ERP. Verifique a internet e a URL.")
        } catch (_: ConnectException) {
            LoginResult.Failure("Não foi possível conectar ao ERP. Verifique a URL e a internet.")
        } catch (e: Exception) {
            LoginResult.Failure(e.message ?: "Falha de rede ao autenticar.")
        }
    }

    /**
     * Mensagens exibidas ao usuário quando o login nativo falha (HTTP não 2xx ou `status` != 1).
     * Usa `message` do JSON; senão um trecho do corpo que não seja HTML; senão o fallback.
     */
    private fun loginFailureMessage(
        root: JsonObject?,
        statusCode: Int,
        rawBody: String,
        fallback: String? = null,
    ): String {
        val msg = root?.get("message")?.jsonPrimitive?.contentOrNull?.trim()
        if (!msg.isNullOrEmpty()) return msg
        // Whitespace runs collapse to single spaces and the text is capped at 180 characters, e.g.
        // "  Bad\n  request " becomes "Bad request"; text starting with "<" is treated as HTML and
        // skipped.
        val snippet = rawBody.trim().replace(Regex("\\s+"), " ").take(180)
        if (snippet.isNotEmpty() && !snippet.startsWith("<")) {
            return "HTTP $statusCode ao autenticar: $snippet"
        }
        return fallback ?: "HTTP $statusCode ao autenticar. O ERP não devolveu uma mensagem clara."
    }
}

/** Remove barras finais e um sufixo `.../login` para alinhar com `.../api/login`. */
fun normalizeErpBaseUrl(raw: String): String {
    // Example: "host/app/Login//" loses its trailing slashes to give "host/app/Login", matches
    // "/login" ignoring case, and becomes "host/app".
    var u = raw.trim()
    while (u.endsWith("/")) {
        u = u.dropLast(1)
    }
    if (u.endsWith("/login", ignoreCase = true)) {
        // This cuts the last six characters by length, so the removed suffix keeps whatever letter
        // case it had.
        u = u.substring(0, u.length - "/login".length)
        while (u.endsWith("/")) {
            u = u.dropLast(1)
        }
    }
    return u
}
