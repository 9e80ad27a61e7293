/*
 * Tests FiscalCertificateService over a LocalStore in a temp folder, with .pfx files made by
 * TestA1Certificates. validateAndDescribe reports wrong or empty passwords by code and describes
 * holder, CNPJ and expiry. Saved settings and a remembered password feed
 * providerForActiveSettings, and forgetPassword clears the password and the remember flag.
 */
package br.com.torlevel.pdvoffline.fiscal

import br.com.torlevel.pdvoffline.storage.LocalStore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Certificate validation as the Fiscal tab does it (FiscalCertificateService / KeystoreFiscalCertificateProvider). */
class FiscalCertificateServiceTest {
    @TempDir
    lateinit var dir: Path

    private fun service() = FiscalCertificateService(LocalStore(dir.resolve("data")))

    @Test
    fun `senha errada e recusada e a certa descreve titular CNPJ e validade`() {
        val pfx = TestA1Certificates.create(dir)
        val service = service()

        val wrong = service.validateAndDescribe(pfx, "errada".toCharArray())
        assertFalse(wrong.isValid)
        assertEquals(FiscalCertificateLoadResult.Failure.Code.WRONG_PASSWORD, wrong.errorCode)
        // An empty password gets its own code, distinct from a wrong one.
        assertEquals(FiscalCertificateLoadResult.Failure.Code.EMPTY_PASSWORD, service.validateAndDescribe(pfx, CharArray(0)).errorCode)

        val ok = service.validateAndDescribe(pfx, TestA1Certificates.PASSWORD.toCharArray())
        assertTrue(ok.isValid, ok.errorMessage)
        assertEquals(TestA1Certificates.CNPJ, ok.info!!.cnpj)
        // The short label begins with the subject name, followed by the CNPJ with its punctuation.
        assertTrue(ok.shortLabel().startsWith("LOJA DEMO COMERCIO DE UTILIDADES LTDA:47281653000150  CNPJ: 47.281.653/0001-50"), ok.shortLabel())
    }

    @Test
    fun `certificado vencido carrega mas nao e valido`() {
        val pfx = TestA1Certificates.create(dir, "vencido.pfx", expired = true)
        val status = service().validateAndDescribe(pfx, TestA1Certificates.PASSWORD.toCharArray())
        // An expired certificate still loads, so info is present, but isValid is false and the
        // label ends with EXPIRADO.
        assertFalse(status.isValid)
        assertTrue(status.info!!.isExpired())
        assertTrue(status.shortLabel().endsWith("EXPIRADO"), status.shortLabel())
    }

    @Test
    fun `senha lembrada serve ao provider das configuracoes salvas e esquecer apaga`() {
        val pfx = TestA1Certificates.create(dir)
        val service = service()
        // The UF is saved in lower case to check that loadSettings returns it in upper case.
        service.saveSettings(FiscalCertificateSettings.EMPTY.copy(certificatePath = pfx.toString(), rememberPassword = true, uf = "sp"))
        service.persistPassword(TestA1Certificates.PASSWORD.toCharArray())

        assertEquals(TestA1Certificates.PASSWORD, service.readRememberedPassword())
        assertEquals("SP", service.loadSettings().uf)
        // The provider reads the saved path and the remembered password, so loading needs no
        // password from the caller.
        assertInstanceOf(FiscalCertificateLoadResult.Ok::class.java, service.providerForActiveSettings()!!.loadSigningMaterial())

        service.forgetPassword()
        assertNull(service.readRememberedPassword())
        // Forgetting also turns rememberPassword off in the saved settings.
        assertFalse(service.loadSettings().rememberPassword)
    }
}
