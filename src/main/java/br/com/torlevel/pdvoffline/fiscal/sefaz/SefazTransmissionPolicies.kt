/*
 * Decides whether a failed SEFAZ transmission should be retried through the server by classifying
 * a reason message and an optional exception as a business rejection or an infrastructure failure.
 * shouldTryServerFallback checks the business side first, so any rejection marker vetoes fallback
 * even when infrastructure words also appear. Messages are matched by lowercase substring, and
 * exceptions by type and class name.
 */
package br.com.torlevel.pdvoffline.fiscal.sefaz

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.http.HttpTimeoutException
import java.util.Locale

import javax.net.ssl.SSLException

/** Regras estáveis de fallback: só infraestrutura vai ao servidor; rejeição SEFAZ fica no terminal. */
object SefazTransmissionPolicies {

    /**
     * Lowercase substrings that mark a network or service failure; the reason text is lowercased
     * with Locale.ROOT before matching.
     */
    private val INFRA_KEYWORDS = listOf(
        "timeout", "timed out", "connection", "connect", "network", "unreachable",
        "refused", "reset", "socket", "ssl", "handshake", "unknownhost", "host desconhecido",
        "no route", "sem rota", "http ", "erro de rede", "falha ao baixar schemas", "schemas nfc-e",
        "webservice", "servico indisponivel", "serviço indisponivel", "sefaz indisponivel",
        "could not connect", "connection reset",
    )

    private val BUSINESS_KEYWORDS = listOf(
        "cstat 2", "cstat 3", "cstat 4", "cstat 5", "cstat 6", "cstat 7",
        "rejeicao", "rejeição", "rejeitad", "duplicidade",
        "denegad", "inutiliz", "assinatura difere", "digest", "schema", "xml invalido", "xml inválido",
        "nf-e nao autorizada", "nfc-e nao autorizada",
    )

    /**
     * Example: "Rejeicao: timeout na validacao" returns false because the rejection check runs
     * first, while "Connection refused" returns true.
     */
    fun shouldTryServerFallback(reason: String?, cause: Throwable? = null): Boolean {
        if (isBusinessRejection(reason, cause)) return false
        if (isInfrastructureFailure(reason, cause)) return true
        return cause != null && isInfrastructureThrowable(cause)
    }

    fun isInfrastructureFailure(reason: String?, cause: Throwable? = null): Boolean {
        if (cause != null && isInfrastructureThrowable(cause)) return true
        // A null or blank reason becomes an empty string, which never counts as infrastructure.
        val m = reason?.lowercase(Locale.ROOT)?.trim().orEmpty()
        if (m.isEmpty()) return false
        return INFRA_KEYWORDS.any { m.contains(it) }
    }

    fun isBusinessRejection(reason: String?, cause: Throwable? = null): Boolean {
        // The two infrastructure phrases are removed before matching so that a schema download
        // failure does not hit the "schema" business keyword.
        val m = reason?.lowercase(Locale.ROOT)?.trim().orEmpty()
            .replace("falha ao baixar schemas", "").replace("schemas nfc-e", "")
        if (m.isNotEmpty()) {
            if (BUSINESS_KEYWORDS.any { m.contains(it) }) return true
            // Catches codes written without a space, such as "cstat539", which the "cstat 5"
            // keyword misses.
            if (Regex("""cstat\s*[2-9]\d{2}""").containsMatchIn(m)) return true
        }
        val name = cause?.javaClass?.name?.lowercase(Locale.ROOT).orEmpty()
        // Uses the fully qualified class name, so a package segment containing "validacao" also
        // counts.
        if (name.contains("nfevalidacao") || name.contains("validacao")) return true
        return false
    }

    private fun isInfrastructureThrowable(cause: Throwable): Boolean {
        var c: Throwable? = cause
        // Walks the whole cause chain, so an IOException wrapped in an unrelated runtime exception
        // still counts.
        while (c != null) {
            when (c) {
                is UnknownHostException -> return true
                is ConnectException -> return true
                is SocketTimeoutException -> return true
                is HttpTimeoutException -> return true
                is IOException -> return true
                is SSLException -> return true
            }
            val name = c.javaClass.simpleName.lowercase(Locale.ROOT)
            if (name.contains("timeout") || name.contains("connect") || name.contains("socket")) {
                return true
            }
            c = c.cause
        }
        return false
    }
}
