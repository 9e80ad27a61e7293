/*
 * Holds the NFC-e certificate and fiscal data as an immutable value with derived checks for
 * whether the certificate path and CSC are filled in. EMPTY supplies blank defaults in the
 * homologacao environment, and Keys gives one string key per field under which these values can be
 * stored and read back.
 */
package br.com.torlevel.pdvoffline.fiscal

/**
 * Configuracao do certificado e dos dados fiscais da NFC-e mantida em memoria.
 */
data class FiscalCertificateSettings(
    val certificatePath: String,
    val rememberPassword: Boolean,
    /** Senha do certificado ja cifrada. */
    val encryptedPasswordV1: String,
    val cscId: String,
    val cscValue: String,
    val nfceSerie: String,
    val nfceNextNumber: Long,
    /** "homologacao" ou "producao". */
    val ambiente: String,
    val uf: String,
    /** Permite recorrer ao SEFAZ via servidor. Default true. */
    val allowServerSefazFallback: Boolean = true
) {
    /**
     * A path made only of spaces counts as not configured.
     */
    val isCertificatePathConfigured: Boolean get() = certificatePath.isNotBlank()
    /**
     * Both the CSC id and value must be non-blank, so if either is blank the result is false.
     */
    val isCscConfigured: Boolean get() = cscId.isNotBlank() && cscValue.isNotBlank()

    /** tpAmb numerico: 1 = producao, 2 = homologacao. */
    fun tpAmb(): Int = if (ambiente.equals("producao", ignoreCase = true)) 1 else 2

    companion object {
        /**
         * Blank defaults with number 0 and homologacao, so tpAmb() on EMPTY returns 2 and both
         * configured checks are false.
         */
        val EMPTY = FiscalCertificateSettings(
            certificatePath = "",
            rememberPassword = false,
            encryptedPasswordV1 = "",
            cscId = "",
            cscValue = "",
            nfceSerie = "",
            nfceNextNumber = 0L,
            ambiente = "homologacao",
            uf = "",
            allowServerSefazFallback = true
        )
    }

    /**
     * Each constructor field has exactly one key here, so a field added to the class needs a
     * matching key.
     */
    object Keys {
        const val CERT_PATH = "fiscal_cert_path"
        const val CERT_REMEMBER_PASSWORD = "fiscal_cert_remember_password"
        const val CERT_PASSWORD_CIPHER_V1 = "fiscal_cert_password_cipher_v1"
        const val CSC_ID = "fiscal_nfce_csc_id"
        const val CSC_VALUE = "fiscal_nfce_csc_value"
        const val NFCE_SERIE = "fiscal_nfce_serie"
        const val NFCE_NEXT_NUMBER = "fiscal_nfce_next_number"
        const val NFCE_AMBIENTE = "fiscal_nfce_ambiente"
        const val NFCE_UF = "fiscal_nfce_uf"
        const val ALLOW_SERVER_SEFAZ_FALLBACK = "fiscal_allow_server_sefaz_fallback"
    }
}
