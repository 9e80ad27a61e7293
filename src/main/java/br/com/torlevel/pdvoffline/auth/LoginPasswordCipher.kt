/*
 * Encrypts a stored login password and decrypts it in two formats, both AES-256-GCM. New values
 * carry "v2:". Each has its own random 16-byte salt, which is joined to a fixed version suffix to
 * salt 310,000 PBKDF2 rounds over machine data and the install secret from dataRoot. The salt, a
 * fresh 12-byte IV and the ciphertext are kept together in Base64. decrypt sends prefixed text to
 * decryptV2 and everything else to decryptLegacyV1, which uses a key hashed from host and home
 * alone. encrypt only writes v2, and every decryption failure becomes null.
 */
package br.com.torlevel.pdvoffline.auth

import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object LoginPasswordCipher {
    private const val AES = "AES"
    private const val TRANSFORM = "AES/GCM/NoPadding"
    private const val TAG_BITS = 128
    private const val IV_LEN = 12
    private const val SALT_LEN = 16

    private const val KDF = "PBKDF2WithHmacSHA256"
    private const val PBKDF2_ITERS_PASSWORD = 310_000
    /**
     * Sal público do PBKDF2 (cadeia exata).
     *
     * Este módulo sempre usa [KDF_SALT_VERSION] concatenado ao sal por linha.
     */
    private val KDF_SALT_VERSION = "ge-pdv-pw|v2".toByteArray(StandardCharsets.UTF_8)

    private const val PREFIX_V2 = "v2:"

    /**
     * Random row salt comes first, then the version bytes. Each stored value therefore gets its
     * own key, and the suffix keeps this derivation apart from other schemes.
     */
    private fun pbkdf2Salt(rowSalt: ByteArray): ByteArray = rowSalt + KDF_SALT_VERSION

    /** Compatibilidade com valores gravados com a versão anterior (SHA-256 do ambiente). */
    private fun legacySha256Key(): ByteArray {
        // Unlike the v2 input, this key leaves out the user name and the install secret. It is
        // only used to read values stored without a prefix.
        val host = System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME") ?: "unknown-host"
        val home = System.getProperty("user.home", "")
        val payload = "gestor-easy-pdv-offline|v1|$host|$home"
        return MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(StandardCharsets.UTF_8))
    }

    /** Senha mestra do PBKDF2: dados da máquina + segredo da instalação; o sal versionado entra em separado. */
    private fun passwordCharsForPbkdf2(dataRoot: Path): CharArray {
        // The fixed context text differs from the one LocalPayloadCipher uses, and so does the
        // salt. The two objects therefore derive different keys from the same dataRoot.
        val install = InstallSecretBytes.getOrCreate(dataRoot)
        val host = System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME") ?: "unknown-host"
        val home = System.getProperty("user.home", "")
        val user = System.getProperty("user.name", "")
        val core =
            "gestor-easy-pdv-offline|pw|v2|$host|$home|$user|${Base64.getEncoder().encodeToString(install)}"
        return core.toCharArray()
    }

    fun encrypt(plain: String, dataRoot: Path): String {
        if (plain.isEmpty()) return ""
        // A new salt on every call means encrypting the same password twice gives different
        // output, and each call runs the full 310,000-round derivation.
        val rowSalt = ByteArray(SALT_LEN).also { SecureRandom().nextBytes(it) }
        val factory = SecretKeyFactory.getInstance(KDF)
        val passChars = passwordCharsForPbkdf2(dataRoot)
        val pbSalt = pbkdf2Salt(rowSalt)
        val keyBytes = try {
            val spec = PBEKeySpec(passChars, pbSalt, PBKDF2_ITERS_PASSWORD, 256)
            factory.generateSecret(spec).encoded
        } finally {
            passChars.fill('\u0000')
            pbSalt.fill(0)
        }
        val key = SecretKeySpec(keyBytes, AES)
        keyBytes.fill(0)
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        val ct = cipher.doFinal(plain.toByteArray(StandardCharsets.UTF_8))
        // For example, a 10-byte password gives 16 + 12 + 10 + 16 = 54 bytes, which is 72 Base64
        // characters after "v2:".
        val combined = rowSalt + iv + ct
        return PREFIX_V2 + Base64.getEncoder().encodeToString(combined)
    }

    fun decrypt(stored: String?, dataRoot: Path): String? {
        if (stored.isNullOrBlank()) return null
        val s = stored.trim()
        return when {
            // Any other text, including text that is not ciphertext at all, goes to the legacy
            // path, which returns null when it cannot decode it.
            s.startsWith(PREFIX_V2) -> decryptV2(s.removePrefix(PREFIX_V2), dataRoot)
            else -> decryptLegacyV1(s)
        }
    }

    private fun decryptV2(b64: String, dataRoot: Path): String? {
        return try {
            val combined = Base64.getDecoder().decode(b64)
            // 44 bytes is the least that holds a salt, an IV and a tag. Shorter input returns null
            // from the function.
            if (combined.size < SALT_LEN + IV_LEN + 16) return null
            val rowSalt = combined.copyOfRange(0, SALT_LEN)
            val iv = combined.copyOfRange(SALT_LEN, SALT_LEN + IV_LEN)
            val ct = combined.copyOfRange(SALT_LEN + IV_LEN, combined.size)
            val factory = SecretKeyFactory.getInstance(KDF)
            val passChars = passwordCharsForPbkdf2(dataRoot)
            val pbSalt = pbkdf2Salt(rowSalt)
            val keyBytes = try {
                val spec = PBEKeySpec(passChars, pbSalt, PBKDF2_ITERS_PASSWORD, 256)
                factory.generateSecret(spec).encoded
            } finally {
                passChars.fill('\u0000')
                pbSalt.fill(0)
            }
            val key = SecretKeySpec(keyBytes, AES)
            keyBytes.fill(0)
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            String(cipher.doFinal(ct), StandardCharsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    private fun decryptLegacyV1(b64: String): String? {
        return try {
            val combined = Base64.getDecoder().decode(b64.trim())
            // Legacy values have no salt, so only an IV and a tag are needed, 28 bytes in all.
            if (combined.size < IV_LEN + 16) return null
            val iv = combined.copyOfRange(0, IV_LEN)
            val ct = combined.copyOfRange(IV_LEN, combined.size)
            val key = SecretKeySpec(legacySha256Key(), AES)
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            String(cipher.doFinal(ct), StandardCharsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }
}
