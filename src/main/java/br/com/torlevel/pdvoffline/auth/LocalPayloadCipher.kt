/*
 * Encrypts and decrypts two kinds of text kept on disk, a JWT and outbox queue payloads, with
 * AES-256-GCM under one key that PBKDF2 derives on each call from machine and user environment
 * data plus the install secret bytes read from dataRoot. Each wrap writes a prefix, then Base64 of
 * a fresh 12-byte IV followed by the ciphertext and its 16-byte tag. Each unwrap strips the
 * prefix, splits at the IV length and reverses the steps. Text without the matching prefix comes
 * back trimmed and unchanged, while any decode or authentication failure gives null. Wrap and
 * unwrap must see the same dataRoot and environment.
 */
package br.com.torlevel.pdvoffline.auth

import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object LocalPayloadCipher {
    private const val AES = "AES"
    private const val TRANSFORM = "AES/GCM/NoPadding"
    private const val TAG_BITS = 128
    private const val IV_LEN = 12

    private const val KDF = "PBKDF2WithHmacSHA256"
    private const val PBKDF2_ITERS = 120_000
    private const val SALT_LEN = 16
    /** Sal fixo do KDF para wrap do JWT (prefixo enc:v2:). */
    private val KDF_SALT_JWT = "gestor-easy-pdv|jwt-wrap|v1".toByteArray(StandardCharsets.UTF_8)

    const val WRAPPED_PREFIX: String = "enc:v2:"

    /** Prefixo do payload da fila em disco quando criptografado local. */
    const val OUTBOX_PREFIX: String = "enc:db:v1:"

    /**
     * Host name comes from COMPUTERNAME, then HOSTNAME, then a fixed text. A changed host, home
     * directory or user account therefore changes the key, so earlier wrapped values then unwrap
     * to null.
     */
    private fun machinePepper(): String {
        val host = System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME") ?: "unknown-host"
        val home = System.getProperty("user.home", "")
        val user = System.getProperty("user.name", "")
        // Contexto fixo estável (trocar quebra os enc:v2: antigos).
        return "gestor-easy-pdv-offline|jwt|v1|$host|$home|$user"
    }

    /**
     * Runs 120,000 PBKDF2-HMAC-SHA256 rounds over the pepper joined to the Base64 install secret,
     * using the fixed salt, and yields 32 bytes. No key is cached, so every wrap and unwrap pays
     * for this. The JWT and outbox paths share this key; only their prefixes tell them apart.
     */
    private fun deriveAes256Key(dataRoot: Path): ByteArray {
        val install = InstallSecretBytes.getOrCreate(dataRoot)
        val pass = "${machinePepper()}|${Base64.getEncoder().encodeToString(install)}".toCharArray()
        val factory = SecretKeyFactory.getInstance(KDF)
        val spec = PBEKeySpec(pass, KDF_SALT_JWT, PBKDF2_ITERS, 256)
        return factory.generateSecret(spec).encoded
    }

    /** Protege o JWT em repouso. */
    fun wrapJwt(plainJwt: String, dataRoot: Path): String {
        // An empty JWT gives an empty string with no prefix. unwrapJwtOrPlain reads that as blank
        // and returns null.
        if (plainJwt.isEmpty()) return ""
        val keyBytes = deriveAes256Key(dataRoot)
        val key = SecretKeySpec(keyBytes, AES)
        // SecretKeySpec keeps its own copy of the bytes, so the derived array can be cleared right
        // away.
        keyBytes.fill(0)
        // The key stays the same for a given install and environment, so each call draws a new
        // random IV, because GCM must not repeat an IV under one key.
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        val ct = cipher.doFinal(plainJwt.toByteArray(StandardCharsets.UTF_8))
        // Layout is the IV followed by ciphertext with the tag. For example, a 300-byte JWT
        // becomes 12 + 300 + 16 = 328 bytes, which is 440 Base64 characters after the prefix.
        val combined = iv + ct
        return WRAPPED_PREFIX + Base64.getEncoder().encodeToString(combined)
    }

    /**
     * Desembrulha o JWT. Linhas antigas sem prefixo = JWT em claro.
     */
    fun unwrapJwtOrPlain(stored: String?, dataRoot: Path): String? {
        if (stored.isNullOrBlank()) return null
        val s = stored.trim()
        // Values without the prefix are treated as plaintext JWTs from before wrapping and are
        // returned trimmed.
        if (!s.startsWith(WRAPPED_PREFIX)) {
            return s
        }
        val b64 = s.removePrefix(WRAPPED_PREFIX)
        return try {
            val combined = Base64.getDecoder().decode(b64)
            // 28 bytes is the least that can hold an IV and a tag. This return exits the whole
            // function with null.
            if (combined.size < IV_LEN + 16) return null
            val iv = combined.copyOfRange(0, IV_LEN)
            val ct = combined.copyOfRange(IV_LEN, combined.size)
            val keyBytes = deriveAes256Key(dataRoot)
            val key = SecretKeySpec(keyBytes, AES)
            keyBytes.fill(0)
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            String(cipher.doFinal(ct), StandardCharsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    /** Criptografa o JSON do payload da fila antes de gravar em JSON em disco. */
    fun wrapOutboxPayload(plain: String, dataRoot: Path): String {
        // An empty payload is returned as is, but unwrapOutboxPayloadOrPlain turns a blank value
        // into null.
        if (plain.isEmpty()) return plain
        val keyBytes = deriveAes256Key(dataRoot)
        val key = SecretKeySpec(keyBytes, AES)
        keyBytes.fill(0)
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        val ct = cipher.doFinal(plain.toByteArray(StandardCharsets.UTF_8))
        return OUTBOX_PREFIX + Base64.getEncoder().encodeToString(iv + ct)
    }

    /**
     * Desembrulha payload da fila; entradas legadas (JSON em claro, sem prefixo) são lidas como estão.
     */
    fun unwrapOutboxPayloadOrPlain(stored: String?, dataRoot: Path): String? {
        if (stored.isNullOrBlank()) return null
        val s = stored.trim()
        // Queue entries written before encryption lack the prefix and are passed through trimmed.
        if (!s.startsWith(OUTBOX_PREFIX)) {
            return s
        }
        val b64 = s.removePrefix(OUTBOX_PREFIX)
        return try {
            val combined = Base64.getDecoder().decode(b64)
            if (combined.size < IV_LEN + 16) return null
            val iv = combined.copyOfRange(0, IV_LEN)
            val ct = combined.copyOfRange(IV_LEN, combined.size)
            val keyBytes = deriveAes256Key(dataRoot)
            val key = SecretKeySpec(keyBytes, AES)
            keyBytes.fill(0)
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            String(cipher.doFinal(ct), StandardCharsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }
}
