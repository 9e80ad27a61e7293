/*
 * Authorizes a signed NFC-e from this machine first. It falls back to the server only when the
 * caller allows it and the policy accepts the PC failure reason. The server call is passed as a
 * lambda, so it runs only on that fallback path.
 */
package br.com.torlevel.pdvoffline.fiscal.sefaz

import br.com.torlevel.pdvoffline.fiscal.FiscalCertificateSettings
import br.com.torlevel.pdvoffline.sync.LocalNfceTransmitResult
import org.slf4j.LoggerFactory

/**
 * Ordem: SEFAZ no PC (mesmo PFX do Fiscal) → fallback opcional no ERP (transmit-signed).
 */
object NfceLocalSefazTransmission {
    private val log = LoggerFactory.getLogger(NfceLocalSefazTransmission::class.java)

    fun transmit(
        signedXml: String,
        settings: FiscalCertificateSettings,
        pcAuthorizer: NfceSefazAuthorizer,
        serverTransmit: () -> LocalNfceTransmitResult,
        allowServerFallback: Boolean,
    ): NfceLocalTransmissionResult {
        when (val pc = pcAuthorizer.authorizeSignedXml(signedXml, settings)) {
            is SefazNfceAuthorizationResult.Success -> {
                return NfceLocalTransmissionResult.FromPc(pc)
            }
            is SefazNfceAuthorizationResult.Failure -> {
                // With fallback disabled, the PC reason is returned unchanged and the server
                // lambda is never invoked.
                if (!allowServerFallback) {
                    return NfceLocalTransmissionResult.Failure(pc.reason)
                }
                if (!SefazTransmissionPolicies.shouldTryServerFallback(pc.reason)) {
                    return NfceLocalTransmissionResult.Failure(pc.reason)
                }
                log.warn("SEFAZ no PC indisponivel ({}). Tentando transmit-signed no ERP (mesmo certificado no Fiscal 2026).", pc.reason)
                // When both routes fail, the two reasons are joined on separate lines. When the
                // server succeeds, the PC failure reason is kept alongside the server result.
                return when (val server = serverTransmit()) {
                    is LocalNfceTransmitResult.Success ->
                        NfceLocalTransmissionResult.FromServerFallback(server, pc.reason)
                    is LocalNfceTransmitResult.Failure ->
                        NfceLocalTransmissionResult.Failure(
                            "SEFAZ no PC: ${pc.reason}\nServidor: ${server.reason}",
                        )
                }
            }
        }
    }
}
