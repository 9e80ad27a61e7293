/*
 * Models the outcome of loading the registered certificate: either `Ok`, holding its info and
 * signing material that may be null, or `Failure`, holding a `Code` and a message, so callers must
 * handle both branches.
 */
package br.com.torlevel.pdvoffline.fiscal

/** Resultado de carregar o certificado cadastrado. */
sealed class FiscalCertificateLoadResult {
    data class Ok(
        val info: FiscalCertificateInfo,
        /** Material para assinar; pode ser `null`. */
        val signingMaterial: FiscalSigningMaterial?,
    ) : FiscalCertificateLoadResult()

    data class Failure(
        val code: Code,
        val message: String,
    ) : FiscalCertificateLoadResult() {
        /**
         * Lists the reasons a load can fail, so callers can react to a category instead of parsing
         * `message`.
         */
        enum class Code {
            FILE_NOT_FOUND,
            FILE_UNREADABLE,
            EMPTY_PASSWORD,
            WRONG_PASSWORD,
            NO_PRIVATE_KEY,
            INVALID_KEYSTORE,
            UNEXPECTED,
        }
    }
}
