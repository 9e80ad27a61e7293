/*
 * Loads a certificate from a keystore file and returns either a typed failure or an Ok result with
 * certificate details and, when asked, the signing key. Both public entry points run doLoad. It
 * checks the file, fetches the password, opens the keystore, picks the first key entry and reads
 * its chain. buildInfo then uses the companion helpers to read names, serial, validity, CNPJ and
 * thumbprint from the leaf certificate. The password array is used only within one doLoad call.
 */
package br.com.torlevel.pdvoffline.fiscal

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.Key
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.cert.X509Certificate
import java.util.Collections

/**
 * Provider de certificado A1: le do keystore (PKCS#12 by default),
 * extrai cadeia X.509 e chave privada, normaliza para o nosso dominio
 * ([FiscalCertificateInfo] / [FiscalSigningMaterial]). Toda excecao de IO/criptografia vira
 * [FiscalCertificateLoadResult.Failure] tipificado.
 *
 * A senha vem por [passwordSupplier] (lambda que devolve um [CharArray]). O
 * provider zera (`fill('\u0000')`) o array em memoria apos usar.
 *
 * Mensagens de erro nao incluem bytes, fingerprint ou nome do alias.
 */
class KeystoreFiscalCertificateProvider(
    private val filePath: Path,
    private val passwordSupplier: () -> CharArray,
    private val keystoreType: String = "PKCS12",
) : FiscalCertificateProvider {
    /**
     * Returns Ok with material built from the key entry alias, the private key and the X.509
     * chain, unless an earlier check fails first.
     */
    override fun loadSigningMaterial(): FiscalCertificateLoadResult = doLoad(includePrivateKey = true)

    /**
     * Runs the same checks and keystore opening as loadSigningMaterial, but never calls getKey,
     * and Ok carries null material.
     */
    override fun loadInfo(): FiscalCertificateLoadResult = doLoad(includePrivateKey = false)

    private fun doLoad(includePrivateKey: Boolean): FiscalCertificateLoadResult {
        if (!Files.exists(filePath)) {
            return FiscalCertificateLoadResult.Failure(
                code = FiscalCertificateLoadResult.Failure.Code.FILE_NOT_FOUND,
                message = "Arquivo do certificado nao encontrado: ${filePath.toAbsolutePath()}",
            )
        }
        // Reached only when the path exists; a directory or a file without read access ends here.
        if (!Files.isRegularFile(filePath) || !Files.isReadable(filePath)) {
            return FiscalCertificateLoadResult.Failure(
                code = FiscalCertificateLoadResult.Failure.Code.FILE_UNREADABLE,
                message = "Sem permissao de leitura no arquivo do certificado: ${filePath.toAbsolutePath()}",
            )
        }

        // The supplier is called once per load, so each call gets its own array, which the finally
        // block below zeroes.
        val password = try {
            passwordSupplier()
        } catch (e: Exception) {
            return FiscalCertificateLoadResult.Failure(
                code = FiscalCertificateLoadResult.Failure.Code.UNEXPECTED,
                message = "Falha ao obter senha do certificado: ${e.message ?: e.javaClass.simpleName}",
            )
        }
        if (password.isEmpty()) {
            return FiscalCertificateLoadResult.Failure(
                FiscalCertificateLoadResult.Failure.Code.EMPTY_PASSWORD,
                "A senha do certificado nao foi informada.",
            )
        }

        try {
            val keyStore = KeyStore.getInstance(keystoreType)
            try {
                // use closes the stream even when load throws; the IOException is classified just
                // below.
                Files.newInputStream(filePath).use { input -> keyStore.load(input, password) }
            } catch (e: IOException) {
                // A heuristic: the cause type, or a case-insensitive "password" or "mac" in the
                // message, counts as a wrong password; any other IOException becomes
                // INVALID_KEYSTORE.
                val isWrongPassword = e.cause is UnrecoverableKeyException ||
                    e.message?.contains("password", ignoreCase = true) == true ||
                    e.message?.contains("mac", ignoreCase = true) == true
                return if (isWrongPassword) {
                    FiscalCertificateLoadResult.Failure(
                        FiscalCertificateLoadResult.Failure.Code.WRONG_PASSWORD,
                        "Senha do certificado nao confere ou arquivo nao e PKCS#12 valido.",
                    )
                } else {
                    FiscalCertificateLoadResult.Failure(
                        FiscalCertificateLoadResult.Failure.Code.INVALID_KEYSTORE,
                        "Falha ao abrir keystore: ${e.message ?: e.javaClass.simpleName}",
                    )
                }
            }

            // Certificate-only entries are skipped; if there are several key entries, the first in
            // the keystore's alias enumeration wins.
            val alias = Collections.list(keyStore.aliases())
                .firstOrNull { keyStore.isKeyEntry(it) }
                ?: return FiscalCertificateLoadResult.Failure(
                    FiscalCertificateLoadResult.Failure.Code.NO_PRIVATE_KEY,
                    "O keystore nao contem entrada de chave privada (.pfx/.p12 esperado).",
                )

            val chain = keyStore.getCertificateChain(alias)
                ?: return FiscalCertificateLoadResult.Failure(
                    FiscalCertificateLoadResult.Failure.Code.NO_PRIVATE_KEY,
                    "Nao foi possivel obter a cadeia de certificados do keystore.",
                )
            // Non-X.509 certificates are dropped but order is kept, so the list still starts with
            // the leaf.
            val x509Chain = chain.filterIsInstance<X509Certificate>()
            if (x509Chain.isEmpty()) {
                return FiscalCertificateLoadResult.Failure(
                    FiscalCertificateLoadResult.Failure.Code.NO_PRIVATE_KEY,
                    "Cadeia de certificados ausente ou em formato nao suportado (esperado X.509).",
                )
            }
            val leaf = x509Chain.first()
            val info = buildInfo(leaf)
            // getKey can still fail here after load accepted the password, because the key entry
            // may be protected separately; that case maps to WRONG_PASSWORD.
            val material = if (includePrivateKey) {
                val key: Key? = try {
                    keyStore.getKey(alias, password)
                } catch (e: UnrecoverableKeyException) {
                    return FiscalCertificateLoadResult.Failure(
                        FiscalCertificateLoadResult.Failure.Code.WRONG_PASSWORD,
                        "Senha do certificado nao confere ao extrair chave privada.",
                    )
                }
                val privateKey = key as? PrivateKey
                    ?: return FiscalCertificateLoadResult.Failure(
                        FiscalCertificateLoadResult.Failure.Code.NO_PRIVATE_KEY,
                        "Entrada do keystore nao expoe chave privada (encontrado: ${key?.javaClass?.simpleName ?: "null"}).",
                    )
                FiscalSigningMaterial(alias, privateKey, x509Chain)
            } else {
                null
            }
            return FiscalCertificateLoadResult.Ok(info, material)
        } catch (e: Exception) {
            return FiscalCertificateLoadResult.Failure(
                FiscalCertificateLoadResult.Failure.Code.UNEXPECTED,
                "Erro inesperado ao carregar certificado: ${e.message ?: e.javaClass.simpleName}",
            )
        } finally {
            // Runs on every exit from the try, including the early returns inside it, so the array
            // is zeroed after both load and getKey have used it.
            java.util.Arrays.fill(password, '\u0000')
        }
    }

    private fun buildInfo(cert: X509Certificate): FiscalCertificateInfo {
        val subjectDn = cert.subjectX500Principal.name
        // Falls back to the whole DN when no CN attribute is found; the issuer below works the
        // same way.
        val subjectCn = extractRdn(subjectDn, "CN") ?: subjectDn
        val issuerDn = cert.issuerX500Principal.name
        val issuerCn = extractRdn(issuerDn, "CN") ?: issuerDn
        // The DN pattern is tried only when the CN holds fewer than 14 digits.
        val cnpj = extractCnpjFromCn(subjectCn) ?: extractCnpjFromDn(subjectDn)
        return FiscalCertificateInfo(
            subjectDn = subjectDn,
            subjectCommonName = subjectCn,
            issuerCommonName = issuerCn,
            serialNumberHex = cert.serialNumber.toString(16).uppercase(),
            notBefore = cert.notBefore.toInstant(),
            notAfter = cert.notAfter.toInstant(),
            cnpj = cnpj,
            sha1Thumbprint = sha1HexOf(cert.encoded),
        )
    }

    companion object {
        /**
         * Walks key=value pairs separated by unescaped commas, and a backslash keeps the next
         * character literally. Example: for "CN=A\, B,O=X" with key "o", it reads CN as "A, B",
         * moves past the comma and returns "X". Key matching ignores case, and the result is null
         * when no pair matches.
         */
        internal fun extractRdn(dn: String, key: String): String? {
            val target = key.uppercase()
            var i = 0
            while (i < dn.length) {
                val eq = dn.indexOf('=', i)
                // The scan stops with null when no '=' is left (indexOf gives -1) or the key is
                // empty.
                if (eq <= i) return null
                val k = dn.substring(i, eq).trim().uppercase()
                val sb = StringBuilder()
                var j = eq + 1
                while (j < dn.length) {
                    val ch = dn[j]
                    // A trailing backslash at the very end is kept as an ordinary character.
                    if (ch == '\\' && j + 1 < dn.length) {
                        sb.append(dn[j + 1])
                        j += 2
                        continue
                    }
                    if (ch == ',') break
                    sb.append(ch)
                    j++
                }
                val v = sb.toString().trim()
                if (k == target) return v
                i = j + 1
            }
            return null
        }

        /**
         * Keeps every digit in the CN and takes the last 14. "EMPRESA:12345678000190" gives
         * "12345678000190"; a CN with only 13 digits gives null.
         */
        internal fun extractCnpjFromCn(cn: String): String? =
            cn.filter { it.isDigit() }.takeIf { it.length >= 14 }?.takeLast(14)

        internal fun extractCnpjFromDn(dn: String): String? {
            // Matches SERIALNUMBER or CNPJ in any case, an optional ':' or '=', then 14 to 18
            // digits, dots, slashes or hyphens. "CNPJ=12.345.678/0001-90" yields 14 digits and is
            // returned; any count other than exactly 14 gives null.
            val rx = Regex("""(?i)(?:serialnumber|cnpj)\s*[:=]?\s*([0-9./-]{14,18})""")
            val m: MatchResult = rx.find(dn) ?: return null
            val digits = m.groupValues[1].filter { it.isDigit() }
            return digits.takeIf { it.length == 14 }
        }

        private fun sha1HexOf(bytes: ByteArray): String {
            val md = MessageDigest.getInstance("SHA-1")
            // SHA-1 digests are 20 bytes, so the result is 20 uppercase hex pairs joined by
            // colons.
            return md.digest(bytes).joinToString(":") { "%02X".format(it) }
        }
    }
}
