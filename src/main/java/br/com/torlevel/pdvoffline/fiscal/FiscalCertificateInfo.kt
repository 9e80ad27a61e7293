package br.com.torlevel.pdvoffline.fiscal

import java.time.Instant

data class FiscalCertificateInfo(
    /** DN completo do titular do certificado. */
    val subjectDn: String,
    /** CN isolado do titular. */
    val subjectCommonName: String,
    val issuerCommonName: String,
    val serialNumberHex: String,
    val notBefore: Instant,
    val notAfter: Instant,
    /** CNPJ do titular, ou null. */
    val cnpj: String?,
    /** SHA-1 fingerprint do certificado. */
    val sha1Thumbprint: String
) {
    /**
     * The comparison is strict, so at exactly notAfter the certificate is not yet expired.
     */
    fun isExpired(now: Instant = Instant.now()): Boolean = now.isAfter(notAfter)
    fun isNotYetValid(now: Instant = Instant.now()): Boolean = now.isBefore(notBefore)
    /**
     * Usable over the inclusive window notBefore through notAfter. Pass a fixed `now` so all three
     * checks agree.
     */
    fun isUsable(now: Instant = Instant.now()): Boolean = !isExpired(now) && !isNotYetValid(now)
}
