/*
 * Sends an already signed NFC-e XML to SEFAZ and reports success or failure.
 */
package br.com.torlevel.pdvoffline.fiscal.sefaz

import br.com.torlevel.pdvoffline.fiscal.FiscalCertificateSettings

interface NfceSefazAuthorizer {
    fun authorizeSignedXml(
        signedXml: String,
        settings: FiscalCertificateSettings,
    ): SefazNfceAuthorizationResult
}
