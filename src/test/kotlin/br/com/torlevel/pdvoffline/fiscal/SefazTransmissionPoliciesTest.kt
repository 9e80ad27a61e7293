/*
 * Pins down when a failed SEFAZ authorization on the PC may be retried through the server.
 * SefazTransmissionPolicies sorts a failure message, optionally with its exception, into
 * infrastructure, business rejection or neither, and the tests here allow the fallback only for
 * infrastructure. NfceLocalSefazTransmission.transmit calls the PC authorizer first. It invokes
 * the server lambda only when the caller's allow flag and the policy both agree, and otherwise
 * returns the PC failure.
 */
package br.com.torlevel.pdvoffline.fiscal

import br.com.swconsultoria.nfe.exception.NfeValidacaoException
import br.com.torlevel.pdvoffline.fiscal.sefaz.NfceLocalSefazTransmission
import br.com.torlevel.pdvoffline.fiscal.sefaz.NfceLocalTransmissionResult
import br.com.torlevel.pdvoffline.fiscal.sefaz.NfceSefazAuthorizer
import br.com.torlevel.pdvoffline.fiscal.sefaz.SefazNfceAuthorizationResult
import br.com.torlevel.pdvoffline.fiscal.sefaz.SefazTransmissionPolicies
import br.com.torlevel.pdvoffline.sync.LocalNfceTransmitResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException
import java.net.ConnectException

class SefazTransmissionPoliciesTest {
    @Test
    fun `so falha de infraestrutura vai ao servidor e rejeicao fica no terminal`() {
        // Infrastructure, by message or by cause (walked along the chain).
        assertTrue(SefazTransmissionPolicies.shouldTryServerFallback("Connection refused"))
        assertTrue(SefazTransmissionPolicies.shouldTryServerFallback("Read timed out"))
        // A null message still counts as infrastructure when a ConnectException sits in the cause
        // chain.
        assertTrue(SefazTransmissionPolicies.shouldTryServerFallback(null, RuntimeException("x", ConnectException())))
        // An empty message does not block the check, because the IOException alone decides.
        assertTrue(SefazTransmissionPolicies.shouldTryServerFallback("", IOException("falhou")))
        // Business rejection wins, even when the message also names a network term.
        assertFalse(SefazTransmissionPolicies.shouldTryServerFallback("297 - Rejeicao: Assinatura difere do calculado"))
        assertFalse(SefazTransmissionPolicies.shouldTryServerFallback("cStat539 connection reset"))
        assertFalse(SefazTransmissionPolicies.shouldTryServerFallback("Duplicidade de NF-e"))
        // A validation exception from the NF-e library is a business rejection, which rules out
        // the fallback.
        assertFalse(SefazTransmissionPolicies.shouldTryServerFallback(null, NfeValidacaoException("schema")))
        assertTrue(SefazTransmissionPolicies.isBusinessRejection(null, NfeValidacaoException("schema")))
        // Neither.
        assertFalse(SefazTransmissionPolicies.shouldTryServerFallback("erro desconhecido"))
        // With neither message nor cause there is nothing to classify, so the answer is no
        // fallback.
        assertFalse(SefazTransmissionPolicies.shouldTryServerFallback(null))
        assertFalse(SefazTransmissionPolicies.isInfrastructureFailure("   "))
    }

    /**
     * A fake PC authorizer that ignores the XML and settings and always fails with the given
     * reason.
     */
    private fun pcFails(reason: String) = object : NfceSefazAuthorizer {
        override fun authorizeSignedXml(signedXml: String, settings: FiscalCertificateSettings) =
            SefazNfceAuthorizationResult.Failure(reason)
    }

    @Test
    fun `transmissao so recorre ao servidor quando permitido e a politica aceita`() {
        var serverCalls = 0
        // The counter proves whether the server was called. The other values only need to form a
        // Success.
        val serverOk = { serverCalls++; LocalNfceTransmitResult.Success(true, "135", "3".repeat(44), "ok") }
        fun send(reason: String, allow: Boolean, server: () -> LocalNfceTransmitResult = serverOk) =
            NfceLocalSefazTransmission.transmit("<NFe/>", FiscalCertificateSettings.EMPTY, pcFails(reason), server, allow)

        // With the fallback disallowed, even an infrastructure error comes back unchanged as the
        // PC failure.
        assertEquals(NfceLocalTransmissionResult.Failure("Connection refused"), send("Connection refused", allow = false))
        // A business rejection is returned as is, even when the fallback is allowed.
        assertEquals(NfceLocalTransmissionResult.Failure("297 - Rejeicao"), send("297 - Rejeicao", allow = true))
        assertEquals(0, serverCalls)
        // An infrastructure failure with permission granted is the case that reaches the server.
        assertInstanceOf(NfceLocalTransmissionResult.FromServerFallback::class.java, send("Connection refused", allow = true))
        assertEquals(1, serverCalls)
        // When the server also fails, both reasons are joined by a newline under their own
        // prefixes. The failing lambda replaces serverOk, so the counter stays at one.
        assertEquals(
            NfceLocalTransmissionResult.Failure("SEFAZ no PC: Connection refused\nServidor: HTTP 422"),
            send("Connection refused", allow = true) { LocalNfceTransmitResult.Failure("HTTP 422") },
        )
    }
}
