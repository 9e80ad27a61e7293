/*
 * Encrypts the PFX password for storage on disk and decrypts it again. Each call uses a fresh
 * random salt and IV, and `deriveKey` produces a key from machine and user identifiers plus the
 * install secret. If the hostname, home directory, user name or install secret bytes change, the
 * key changes, the GCM tag check fails and `decrypt` returns null. Stored rows look like
 * `PREFIX_V1` followed by the Base64 of salt, IV and ciphertext.
 */
package br.com.torlevel.pdvoffline.fiscal

import br.com.torlevel.pdvoffline.auth.InstallSecretBytes
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Senha do PFX em disco: **AES-256-GCM** com chave via **PBKDF2-HMAC-SHA256**.
 *
 * Senha derivada: hostname/user/home + install secret do PDV, convertidos em [CharArray] para o KDF.
 */
object FiscalCertificatePasswordCipher {
    private const val AES = "AES"
    private const val TRANSFORM = "AES/GCM/NoPadding"
    private const val TAG_BITS = 128
    private const val IV_LEN = 12
    private const val SALT_LEN = 16
    private const val KDF = "PBKDF2WithHmacSHA256"
    /**
     * No stored row records this count, so changing it stops existing rows from decrypting.
     */
    private const val PBKDF2_ITERS = 310_000

    /** Sufixo fixo anexado ao salt de cada linha antes do PBKDF2. */
    private val KDF_SALT_VERSION = "ge-pdv-cert-pw|v1".toByteArray(StandardCharsets.UTF_8)

    /**
     * The 16-byte row salt plus the 17-byte UTF-8 suffix gives a 33-byte PBKDF2 salt.
     */
    private fun pbkdf2Salt(rowSalt: ByteArray): ByteArray {
        val out = ByteArray(rowSalt.size + KDF_SALT_VERSION.size)
        System.arraycopy(rowSalt, 0, out, 0, rowSalt.size)
        System.arraycopy(KDF_SALT_VERSION, 0, out, rowSalt.size, KDF_SALT_VERSION.size)
        return out
    }

    /** Linha gravada: prefixo + Base64 de [salt | iv | ciphertext+tag]. */
    const val PREFIX_V1 = "certpw:v1:"

    /**
     * The host falls back from COMPUTERNAME to HOSTNAME to "unknown-host", and home and user
     * default to empty strings.
     */
    private fun passwordCharsForPbkdf2(dataRoot: Path): CharArray {
        val install = InstallSecretBytes.getOrCreate(dataRoot)
        val host =
            System.getenv("COMPUTERNAME")
                ?: System.getenv("HOSTNAME")
                ?: "unknown-host"
        val home = System.getProperty("user.home", "")
        val user = System.getProperty("user.name", "")
        val core =
            "gestor-easy-pdv-offline|cert-pw|v1|$host|$home|$user|" +
                Base64.getEncoder().encodeToString(install)
        return core.toCharArray()
    }

    fun encrypt(
        plain: String,
        dataRoot: Path,
    ): String {
        // An empty password is stored as "" with no prefix, and `decrypt` reads that back as null
        // rather than "".
        if (plain.isEmpty()) return ""
        // A new salt and IV on every call make the same password encrypt differently each time,
        // and GCM must never reuse an IV with the same key.
        val rowSalt = ByteArray(SALT_LEN).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val keyBytes = deriveKey(rowSalt, dataRoot)
        val key = SecretKeySpec(keyBytes, AES)
        keyBytes.fill(0)
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        val ct = cipher.doFinal(plain.toByteArray(StandardCharsets.UTF_8))
        // For a 10-byte password the layout is 16 salt + 12 IV + 26 ciphertext (10 bytes plus the
        // 16-byte tag) = 54 bytes, which encodes to 72 Base64 chars.
        val out = ByteArray(rowSalt.size + iv.size + ct.size)
        System.arraycopy(rowSalt, 0, out, 0, rowSalt.size)
        System.arraycopy(iv, 0, out, rowSalt.size, iv.size)
        System.arraycopy(ct, 0, out, rowSalt.size + iv.size, ct.size)
        return PREFIX_V1 + Base64.getEncoder().encodeToString(out)
    }

    /**
     * @return senha em texto ou `null`
     */
    fun decrypt(
        stored: String?,
        dataRoot: Path,
    ): String? {
        // Null, blank, unprefixed, malformed, short, tampered or wrong-key input all yield null,
        // and surrounding whitespace is trimmed before the prefix check.
        if (stored == null || stored.isBlank()) return null
        val t = stored.trim()
        if (!t.startsWith(PREFIX_V1)) return null
        return try {
            val packed = Base64.getDecoder().decode(t.removePrefix(PREFIX_V1))
            // The minimum is 44 bytes (salt, IV and a 128-bit tag), so a payload with an empty
            // ciphertext body still passes this check.
            if (packed.size < SALT_LEN + IV_LEN + 16) return null
            val rowSalt = packed.copyOfRange(0, SALT_LEN)
            val iv = packed.copyOfRange(SALT_LEN, SALT_LEN + IV_LEN)
            val ct = packed.copyOfRange(SALT_LEN + IV_LEN, packed.size)
            val keyBytes = deriveKey(rowSalt, dataRoot)
            val key = SecretKeySpec(keyBytes, AES)
            keyBytes.fill(0)
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            // `doFinal` checks the GCM tag and throws on any mismatch, which the catch below turns
            // into null.
            String(cipher.doFinal(ct), StandardCharsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * This runs PBKDF2 for 310,000 iterations to produce 256 bits, an AES-256 key. The finally
     * block clears the password chars and salt even if `generateSecret` throws.
     */
    private fun deriveKey(
        rowSalt: ByteArray,
        dataRoot: Path,
    ): ByteArray {
        val factory = SecretKeyFactory.getInstance(KDF)
        val passChars = passwordCharsForPbkdf2(dataRoot)
        val pbSalt = pbkdf2Salt(rowSalt)
        try {
            val spec = PBEKeySpec(passChars, pbSalt, PBKDF2_ITERS, 256)
            return factory.generateSecret(spec).encoded
        } finally {
            passChars.fill('\u0000')
            pbSalt.fill(0)
        }
    }
}
