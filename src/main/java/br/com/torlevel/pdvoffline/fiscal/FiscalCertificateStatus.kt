/*
 * Summarises a fiscal certificate's state for display: either loaded info or a failure code and
 * message. Companion factories build the success, error and empty cases. shortLabel turns the info
 * into one line with CN, formatted CNPJ, expiry date and a warning near or after expiry.
 */
package br.com.torlevel.pdvoffline.fiscal

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Status resumido do certificado fiscal.
 */
data class FiscalCertificateStatus(
    val info: FiscalCertificateInfo?,
    val errorCode: FiscalCertificateLoadResult.Failure.Code?,
    val errorMessage: String?
) {
    /**
     * True only when info is present and its own isUsable check passes, so error and EMPTY states
     * are never valid.
     */
    val isValid: Boolean get() = info != null && info.isUsable()

    fun shortLabel(): String {
        // Without info, the label is the stored error message, and EMPTY falls back to the fixed
        // "not configured" text.
        if (info == null) return errorMessage ?: "Certificado nao configurado."
        val cn = info.subjectCommonName.ifBlank { "(sem CN)" }
        val cnpjFmt = info.cnpj?.let { formatCnpj(it) }.orEmpty()
        val today = LocalDate.now()
        val validUntil = info.notAfter.atZone(ZoneId.systemDefault()).toLocalDate()
        // Whole calendar days in the system zone: expiry 10 days ahead gives 10, and a past date
        // gives a negative count.
        val daysLeft = ChronoUnit.DAYS.between(today, validUntil)
        // The expired check comes first, so an expired certificate shows EXPIRADO instead of a day
        // count. Otherwise 0 to 30 remaining days warns, and anything above 30 adds nothing.
        val warn = when {
            info.isExpired() -> " — EXPIRADO"
            daysLeft in 0..30 -> " — expira em $daysLeft dia(s)"
            else -> ""
        }
        // A missing CNPJ leaves out the whole CNPJ segment.
        val cnpjLabel = if (cnpjFmt.isNotBlank()) "  CNPJ: $cnpjFmt" else ""
        return "$cn$cnpjLabel  | valido ate $validUntil$warn"
    }

    companion object {
        val EMPTY = FiscalCertificateStatus(info = null, errorCode = null, errorMessage = null)

        fun ok(info: FiscalCertificateInfo): FiscalCertificateStatus =
            FiscalCertificateStatus(info = info, errorCode = null, errorMessage = null)

        fun error(
            code: FiscalCertificateLoadResult.Failure.Code,
            message: String
        ): FiscalCertificateStatus = FiscalCertificateStatus(
            info = null,
            errorCode = code,
            errorMessage = message
        )

        /**
         * Keeps only the digits, then masks exactly 14 of them. For example, "12345678000195"
         * becomes "12.345.678/0001-95". Any other digit count returns the input unchanged.
         */
        internal fun formatCnpj(digits: String): String {
            val clean = digits.filter { it.isDigit() }
            if (clean.length != 14) return digits
            return buildString {
                append(clean.substring(0, 2)).append('.')
                append(clean.substring(2, 5)).append('.')
                append(clean.substring(5, 8)).append('/')
                append(clean.substring(8, 12)).append('-')
                append(clean.substring(12))
            }
        }
    }
}
