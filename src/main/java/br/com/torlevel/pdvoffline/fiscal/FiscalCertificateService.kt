package br.com.torlevel.pdvoffline.fiscal

import br.com.torlevel.pdvoffline.storage.LocalStore

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Persists/loads certificate settings and provides a
 * [FiscalCertificateProvider] for the saved certificate.
 *
 * The certificate password is encrypted at rest via [FiscalCertificatePasswordCipher].
 */
class FiscalCertificateService(private val localStore: LocalStore) {

    fun loadSettings(): FiscalCertificateSettings {
        val certPath = (localStore.getSyncMeta(KEY_CERT_PATH) ?: "").trim()
        val rememberRaw = (localStore.getSyncMeta(KEY_REMEMBER_PASSWORD) ?: "").trim()
        // Only "1" or "true" in any case count as remembered; blank, "0" or any other text reads
        // as false.
        val rememberPassword = rememberRaw == "1" || rememberRaw.equals("true", ignoreCase = true)
        // Not trimmed, unlike the other fields, so the stored blob is handed back byte for byte.
        val cipher = localStore.getSyncMeta(KEY_PASSWORD_CIPHER) ?: ""
        val nfceSerie = (localStore.getSyncMeta(KEY_NFCE_SERIE) ?: "").trim()
        val nfceNextNumberRaw = (localStore.getSyncMeta(KEY_NFCE_NEXT_NUMBER) ?: "").trim()
        val cscId = (localStore.getSyncMeta(KEY_NFCE_CSC_ID) ?: "").trim()
        val cscValue = (localStore.getSyncMeta(KEY_NFCE_CSC_VALUE) ?: "").trim()
        // Blank falls back to the default from EMPTY; a non-blank value is kept untrimmed here,
        // while saveSettings trims before storing.
        val ambiente = (localStore.getSyncMeta(KEY_NFCE_AMBIENTE) ?: "")
            .ifBlank { FiscalCertificateSettings.EMPTY.ambiente }
        val uf = (localStore.getSyncMeta(KEY_NFCE_UF) ?: "").trim().uppercase()
        // Default true (server = plano B ligado). So "0" desativa o fallback.
        val allowServerFallbackRaw = (localStore.getSyncMeta(KEY_ALLOW_SERVER_SEFAZ_FALLBACK) ?: "").trim()
        // Blank or missing means enabled; only the exact text "0" turns the fallback off, matching
        // what saveSettings writes.
        val allowServerFallback = allowServerFallbackRaw != "0"
        return FiscalCertificateSettings(
            certificatePath = certPath,
            rememberPassword = rememberPassword,
            encryptedPasswordV1 = cipher,
            cscId = cscId,
            cscValue = cscValue,
            nfceSerie = nfceSerie,
            nfceNextNumber = nfceNextNumberRaw.toLongOrNull()?.coerceAtLeast(0L) ?: 0L,
            ambiente = ambiente,
            uf = uf,
            allowServerSefazFallback = allowServerFallback
        )
    }

    fun saveSettings(settings: FiscalCertificateSettings) {
        // Don't overwrite the cipher blob: persistPassword/forgetPassword own that field.
        localStore.setSyncMeta(KEY_CERT_PATH, settings.certificatePath.trim())
        localStore.setSyncMeta(KEY_REMEMBER_PASSWORD, if (settings.rememberPassword) "1" else "0")
        localStore.setSyncMeta(KEY_NFCE_CSC_ID, settings.cscId.trim())
        localStore.setSyncMeta(KEY_NFCE_CSC_VALUE, settings.cscValue.trim())
        localStore.setSyncMeta(KEY_NFCE_SERIE, settings.nfceSerie.trim())
        // Clamped again on save so a negative number never reaches the store.
        localStore.setSyncMeta(KEY_NFCE_NEXT_NUMBER, settings.nfceNextNumber.coerceAtLeast(0L).toString())
        localStore.setSyncMeta(KEY_NFCE_AMBIENTE, settings.ambiente.trim().ifBlank { "homologacao" })
        localStore.setSyncMeta(KEY_NFCE_UF, settings.uf.trim().uppercase())
        localStore.setSyncMeta(
            KEY_ALLOW_SERVER_SEFAZ_FALLBACK,
            if (settings.allowServerSefazFallback) "1" else "0"
        )
    }

    fun persistPassword(password: CharArray) {
        val cipher = FiscalCertificatePasswordCipher.encrypt(String(password), localStore.dataDirectory)
        localStore.setSyncMeta(KEY_PASSWORD_CIPHER, cipher)
        // Storing a cipher also flips the remember flag, so the two fields stay in agreement.
        localStore.setSyncMeta(KEY_REMEMBER_PASSWORD, "1")
    }

    fun forgetPassword() {
        localStore.setSyncMeta(KEY_PASSWORD_CIPHER, "")
        localStore.setSyncMeta(KEY_REMEMBER_PASSWORD, "0")
    }

    /** Removes everything, including the saved path. */
    fun clearSettings() {
        // Order matters: saveSettings writes the remember flag from EMPTY, then forgetPassword
        // blanks the cipher and forces the flag to "0".
        saveSettings(FiscalCertificateSettings.EMPTY)
        forgetPassword()
    }

    /** Decrypts the stored password; null when the cipher yields none. */
    fun readRememberedPassword(): String? {
        val cipher = localStore.getSyncMeta(KEY_PASSWORD_CIPHER) ?: ""
        return FiscalCertificatePasswordCipher.decrypt(cipher, localStore.dataDirectory)
    }

    /**
     * Builds a [FiscalCertificateProvider] from currently saved settings.
     * The password comes from [externalPasswordSupplier] when it yields one,
     * otherwise from the remembered password, otherwise it is empty.
     */
    fun providerForActiveSettings(
        externalPasswordSupplier: (() -> CharArray?)? = null
    ): FiscalCertificateProvider? {
        val settings = loadSettings()
        if (settings.certificatePath.isBlank()) return null
        val path = Path.of(settings.certificatePath)
        // Evaluated lazily on each call, so a password remembered or supplied after the provider
        // is built is still picked up.
        val pwSupplier: () -> CharArray = {
            externalPasswordSupplier?.invoke()
                ?: readRememberedPassword()?.toCharArray()
                ?: CharArray(0)
        }
        return KeystoreFiscalCertificateProvider(path, pwSupplier)
    }

        /**
         * Validates a candidate certificate file at save time. Returns the parsed
         * info on success or a structured failure the UI can display without ever
         * revealing the password.
         */
        fun validateAndDescribe(filePath: Path, password: CharArray): FiscalCertificateStatus {
            if (password.isEmpty()) {
                return FiscalCertificateStatus.error(
                        FiscalCertificateLoadResult.Failure.Code.EMPTY_PASSWORD,
                        "Informe a senha do certificado para validar."
                )
            }
            // The provider gets a copy, because the caller's array is zeroed right after loadInfo
            // returns.
            val provider = KeystoreFiscalCertificateProvider(filePath, passwordSupplier = { password.copyOf() })
            val result = provider.loadInfo()
            // Wipe the caller's password array immediately.
            password.fill('\u0000')
            return when (result) {
                is FiscalCertificateLoadResult.Ok -> FiscalCertificateStatus.ok(result.info)
                is FiscalCertificateLoadResult.Failure -> FiscalCertificateStatus.error(result.code, result.message)
            }
        }

    /**
     * Moves a certificate configured inside [installDir] into the data directory,
     * since installer updates can remove or overwrite files there. The settings
     * are updated to the new location. If the configured file is already gone,
     * a failure asks the operator to select it again in the Fiscal tab.
     */
    fun migrateCertificateOutOfInstallDirIfNeeded(installDir: Path?): CertificateMigrationResult {
        if (installDir == null) return CertificateMigrationResult.NotNeeded
        val settings = loadSettings()
        if (!settings.isCertificatePathConfigured) return CertificateMigrationResult.NotNeeded
        val certPath = try {
            // Normalizing both sides lets a path with ".." segments still be recognized as inside
            // the install dir.
            Path.of(settings.certificatePath).toAbsolutePath().normalize()
        } catch (e: Exception) {
            return CertificateMigrationResult.Failed("Caminho do certificado invalido: ${e.message}")
        }
        val installDirNorm = try {
            installDir.toAbsolutePath().normalize()
        } catch (e: Exception) {
            // An install dir that cannot be resolved is treated as unrelated, not as an error.
            return CertificateMigrationResult.NotNeeded
        }
        // Path.startsWith compares whole name elements, so a sibling folder whose name merely
        // begins with the install dir's name does not match.
        if (!certPath.startsWith(installDirNorm)) return CertificateMigrationResult.NotNeeded
        // Path is under install dir but the file is missing: nothing left to copy.
        if (!Files.exists(certPath)) {
            return CertificateMigrationResult.Failed(
                "Certificado configurado dentro da pasta de instalacao nao foi encontrado ($certPath); " +
                    "provavelmente removido/sobrescrito por uma atualizacao. Selecione o arquivo novamente na aba Fiscal."
            )
        }
        return try {
            val destDir = localStore.dataDirectory.resolve(CERT_STORAGE_SUBDIR)
            Files.createDirectories(destDir)
            // Never overwrites an existing certificate in the data folder; a free name is picked
            // instead.
            val destPath = uniqueDestination(destDir, certPath.fileName.toString())
            Files.copy(certPath, destPath, StandardCopyOption.COPY_ATTRIBUTES)
            // Settings are saved only after the copy succeeds; the source file in the install dir
            // is left in place.
            saveSettings(settings.copy(certificatePath = destPath.toAbsolutePath().toString()))
            CertificateMigrationResult.Migrated(oldPath = certPath, newPath = destPath)
        } catch (e: Exception) {
            CertificateMigrationResult.Failed("Falha ao migrar certificado para pasta de dados: ${e.message}")
        }
    }

    private fun uniqueDestination(dir: Path, fileName: String): Path {
        var candidate = dir.resolve(fileName)
        if (!Files.exists(candidate)) return candidate
        // For "cert.pfx" a clash yields "cert-1.pfx", then "cert-2.pfx"; a name without a dot,
        // e.g. "cert", yields "cert-1".
        val base = fileName.substringBeforeLast('.', fileName)
        val ext = fileName.substringAfterLast('.', "")
        var i = 1
        // Counts up until an unused name is found; check and copy are separate steps, so the name
        // is not reserved.
        while (Files.exists(candidate)) {
            val newName = if (ext.isEmpty()) "$base-$i" else "$base-$i.$ext"
            candidate = dir.resolve(newName)
            i++
        }
        return candidate
    }

    companion object {
        /** Subfolder under [LocalStore.getDataDirectory] where certificates are stored. */
        const val CERT_STORAGE_SUBDIR = "certificados"

        private const val KEY_CERT_PATH = "fiscal_cert_path"
        private const val KEY_REMEMBER_PASSWORD = "fiscal_cert_remember_password"
        /**
         * The stored value is the encrypted blob; blank means no remembered password.
         */
        private const val KEY_PASSWORD_CIPHER = "fiscal_cert_password_cipher_v1"
        private const val KEY_NFCE_CSC_ID = "fiscal_nfce_csc_id"
        private const val KEY_NFCE_CSC_VALUE = "fiscal_nfce_csc_value"
        private const val KEY_NFCE_SERIE = "fiscal_nfce_serie"
        private const val KEY_NFCE_NEXT_NUMBER = "fiscal_nfce_next_number"
        private const val KEY_NFCE_AMBIENTE = "fiscal_nfce_ambiente"
        private const val KEY_NFCE_UF = "fiscal_nfce_uf"
        private const val KEY_ALLOW_SERVER_SEFAZ_FALLBACK = "fiscal_allow_server_sefaz_fallback"
    }
}
