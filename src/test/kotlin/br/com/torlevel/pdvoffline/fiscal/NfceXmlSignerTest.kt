/*
 * Signs a minimal NFC-e document with a throwaway A1 certificate from TestA1Certificates and
 * checks the result with the JDK's own XML signature API, so signing and verification share no
 * code. The verifies helper loads the same .pfx through the provider to get the public key. Each
 * test builds a fresh certificate in the JUnit temporary directory.
 */
package br.com.torlevel.pdvoffline.fiscal

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.nio.file.Path
import javax.xml.crypto.dsig.XMLSignature
import javax.xml.crypto.dsig.XMLSignatureFactory
import javax.xml.crypto.dsig.dom.DOMValidateContext
import javax.xml.parsers.DocumentBuilderFactory

class NfceXmlSignerTest {
    @TempDir
    lateinit var dir: Path

    private val unsigned =
        """<NFe xmlns="http://www.portalfiscal.inf.br/nfe"><infNFe versao="4.00" Id="NFe35261247281653000150650010000000011000000019">""" +
            """<ide><cUF>35</cUF><natOp>VENDA</natOp><mod>65</mod></ide><emit><CNPJ>47281653000150</CNPJ></emit></infNFe></NFe>"""

    /**
     * Namespace awareness is required, otherwise the getElementsByTagNameNS lookups in verifies
     * find nothing.
     */
    private fun parse(xml: String): Document =
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(xml.byteInputStream())

    /** Verifies the enveloped signature with the public key of the certificate in the .pfx. */
    private fun verifies(signedXml: String, provider: FiscalCertificateProvider): Boolean {
        val doc = parse(signedXml)
        (doc.getElementsByTagNameNS("http://www.portalfiscal.inf.br/nfe", "infNFe").item(0) as Element)
            .setIdAttribute("Id", true)
        val signature = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0)
        // The cast to Ok makes the helper throw, instead of returning false, when the certificate
        // cannot be loaded.
        val cert = ((provider.loadSigningMaterial() as FiscalCertificateLoadResult.Ok).signingMaterial!!).leafCertificate()
        val context = DOMValidateContext(cert.publicKey, signature)
        // validate checks both the digest of the referenced infNFe and the signature value, so any
        // change inside infNFe makes it return false.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)
    }

    @Test
    fun `XML assinado confere com javax xml crypto e adulterado nao`() {
        val pfx = TestA1Certificates.create(dir)
        val provider = KeystoreFiscalCertificateProvider(pfx, { TestA1Certificates.PASSWORD.toCharArray() })

        val signed = NfceXmlSigner.signInfNFe(unsigned, provider).getOrThrow()

        // The Reference must point at the infNFe Id, the same attribute verifies registers as an
        // ID.
        assertTrue(signed.contains("<Reference URI=\"#NFe35261247281653000150650010000000011000000019\">"), signed)
        assertTrue(verifies(signed, provider))
        // natOp lies inside the signed infNFe, so editing it must break the digest.
        assertFalse(verifies(signed.replace("<natOp>VENDA</natOp>", "<natOp>VENDA 2</natOp>"), provider))
    }

    @Test
    fun `senha errada nao assina`() {
        val pfx = TestA1Certificates.create(dir)
        // The password comes from a lambda, and a wrong one must surface as a failed Result rather
        // than a thrown exception.
        val provider = KeystoreFiscalCertificateProvider(pfx, { "errada".toCharArray() })
        assertTrue(NfceXmlSigner.signInfNFe(unsigned, provider).isFailure)
    }
}
