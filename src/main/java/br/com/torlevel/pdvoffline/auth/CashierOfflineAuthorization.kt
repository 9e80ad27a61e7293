/*
 * Checks a supervisor's PIN or account password against a stored BCrypt hash and, on success,
 * signs a canonical text of a cash movement with HMAC-SHA256. authorize drives the flow: it
 * normalises the method, picks the matching hash, rejects a missing hash or empty credential,
 * verifies with checkBcrypt, then builds the pipe-joined message with a fresh nonce and signs it.
 * The canonicalize helpers keep the signed text stable across input spellings, and no state is
 * kept between calls.
 */
package br.com.torlevel.pdvoffline.auth

import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.mindrot.jbcrypt.BCrypt

/**
 * Caixa: valida PIN/senha do supervisor e gera proof HMAC sobre a mensagem canônica
 * da movimentação.
 */
object CashierOfflineAuthorization {
    const val METHOD_PIN = "pin"
    const val METHOD_PASSWORD = "password"

    data class Authorizer(
        val id: Int,
        val name: String,
        val hasPin: Boolean,
        /** BCrypt (PHP). */
        val pinHash: String,
        val passwordHash: String,
    )

    data class Proof(val authorizerId: Int, val method: String, val nonce: String, val hex: String)

    fun canonicalizeAmount(plain: String): String {
        /**
         * A comma is read as the decimal separator, so " 12,345 " becomes 12.345 and then "12.35"
         * under HALF_UP; unparseable input yields "0.00".
         */
        val n = plain.trim().replace(",", ".").toBigDecimalOrNull() ?: return "0.00"
        return n.setScale(2, RoundingMode.HALF_UP).toPlainString()
    }

    fun canonicalizeMovementType(raw: String): String =
        when (raw.trim().lowercase()) {
            "supply", "suprimento", "entrada" -> "supply"
            else -> "withdraw"
        }

    fun canonicalizeMethod(raw: String): String =
        if (raw.trim().equals(METHOD_PASSWORD, ignoreCase = true)) METHOD_PASSWORD else METHOD_PIN

    fun canonicalMessage(
        authorizerId: Int,
        movementType: String,
        amountCanonical: String,
        createdAt: String,
        nonce: String,
        method: String,
    ): String =
        listOf(
            authorizerId.toString(),
            canonicalizeMovementType(movementType),
            amountCanonical,
            createdAt,
            nonce,
            canonicalizeMethod(method),
        ).joinToString("|")

    fun hmacSha256Hex(key: String, message: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
        val raw = mac.doFinal(message.toByteArray(StandardCharsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return raw.joinToString("") { "%02x".format(it) }
    }

    fun checkBcrypt(plain: String, hash: String): Boolean {
        if (plain.isEmpty() || hash.isBlank()) return false
        // Prefixo $2y$ (PHP) é tratado como $2a$.
        val normalized = if (hash.startsWith("$2y$")) "$2a$" + hash.substring(4) else hash
        return try {
            BCrypt.checkpw(plain, normalized)
        } catch (e: Exception) {
            false
        }
    }

    data class Outcome(val ok: Boolean, val error: String? = null, val proof: Proof? = null)

    fun authorize(
        authorizer: Authorizer?,
        credential: String,
        methodRaw: String,
        movementType: String,
        amountCanonical: String,
        createdAt: String,
    ): Outcome {
        if (authorizer == null || authorizer.id <= 0) {
            return Outcome(false, "Selecione o supervisor.")
        }
        val method = canonicalizeMethod(methodRaw)
        val secret = if (method == METHOD_PASSWORD) authorizer.passwordHash else authorizer.pinHash
        /**
         * The stored hash is checked before the credential, so a supervisor without a configured
         * secret gets a setup message.
         */
        if (method == METHOD_PIN && secret.isBlank()) {
            return Outcome(false, "Este supervisor ainda nao configurou um PIN de autorizacao.")
        }
        if (method == METHOD_PASSWORD && secret.isBlank()) {
            return Outcome(false, "Senha da conta indisponivel para este supervisor.")
        }
        if (credential.isEmpty()) {
            return Outcome(false, if (method == METHOD_PASSWORD) "Informe a senha da conta do supervisor." else "Informe o PIN do supervisor.")
        }
        if (!checkBcrypt(credential, secret)) {
            return Outcome(false, if (method == METHOD_PASSWORD) "Senha da conta incorreta." else "PIN incorreto.")
        }
        val nonce = randomNonce()
        val message =
            canonicalMessage(authorizer.id, movementType, amountCanonical, createdAt, nonce, method)
        /**
         * The stored hash string itself is the HMAC key, so a holder of the same hash can
         * recompute the proof from the nonce and method in Proof.
         */
        val hex = hmacSha256Hex(secret, message)
        return Outcome(true, null, Proof(authorizer.id, method, nonce, hex))
    }

    private fun randomNonce(): String {
        val b = ByteArray(8)
        SecureRandom().nextBytes(b)
        // 8 random bytes give a 16-character nonce, new on every call.
        return b.joinToString("") { "%02x".format(it) }
    }
}
