/*
 * SEFAZ stand-in (stubs/sefaz): a local replacement for the SEFAZ NFC-e web services, for
 * development and tests. Own code (see SefazStandIn.kt); it is not a SEFAZ server.
 *
 * This file: the checks made on each NFe of a lote - the enveloped XML signature against the
 * certificate in its KeyInfo, the access key in infNFe/@Id (check digit and the fields it is made
 * of) and the emitter's CNPJ against the certificate's (SubjectAltName otherName 2.16.76.1.3.3, or
 * the digits after ':' in the CN). The certificate chain is not checked: test certificates are
 * self-signed.
 */
package br.com.torlevel.pdvoffline.stubs.sefaz

import br.com.torlevel.pdvoffline.stubs.sefaz.SefazStandIn.Companion.NFE_NS
import br.com.torlevel.pdvoffline.stubs.sefaz.SefazStandIn.Companion.text
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import javax.xml.XMLConstants
import javax.xml.crypto.MarshalException
import javax.xml.crypto.dsig.Reference
import javax.xml.crypto.dsig.XMLSignature
import javax.xml.crypto.dsig.XMLSignatureException
import javax.xml.crypto.dsig.XMLSignatureFactory
import javax.xml.crypto.dsig.dom.DOMValidateContext
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

internal object SefazStandInChecks {
    private const val DSIG_NS = XMLSignature.XMLNS

    /** DER of the OID 2.16.76.1.3.3 (ICP-Brasil: CNPJ of the holder), read as ISO-8859-1 text. */
    private const val CNPJ_OID_DER = "\u0006\u0005\u0060\u004C\u0001\u0003\u0003"

    class SignatureResult(
        val rejection: Pair<String, String>?,
        val certificate: X509Certificate?,
        val digVal: String?,
    )

    /** A copy of the NFe as a document of its own, with the namespaces it uses declared on it. */
    fun standalone(nfe: Element): Element {
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().newDocument()
        val copy = doc.importNode(nfe, true) as Element
        doc.appendChild(copy)
        declareOwnNamespace(copy)
        val signatures = copy.getElementsByTagNameNS(DSIG_NS, "Signature")
        for (i in 0 until signatures.length) declareOwnNamespace(signatures.item(i) as Element)
        return copy
    }

    private fun declareOwnNamespace(el: Element) {
        val attr = if (el.prefix == null) "xmlns" else "xmlns:${el.prefix}"
        if (!el.hasAttribute(attr)) el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr, el.namespaceURI)
    }

    fun verifySignature(nfe: Element, infNFe: Element): SignatureResult {
        var signature: Element? = null
        var n = nfe.firstChild
        while (n != null && signature == null) {
            if (n is Element && n.localName == "Signature" && n.namespaceURI == DSIG_NS) signature = n
            n = n.nextSibling
        }
        if (signature == null) return reject("225", "Rejeicao: Falha no Schema XML da NFe (Signature ausente)")
        val certText = signature.getElementsByTagNameNS(DSIG_NS, "X509Certificate").item(0)?.textContent
            ?: return reject("290", "Rejeicao: Certificado Assinatura invalido")
        val cert = try {
            CertificateFactory.getInstance("X.509")
                .generateCertificate(Base64.getMimeDecoder().decode(certText.trim()).inputStream()) as X509Certificate
        } catch (e: Exception) {
            return reject("290", "Rejeicao: Certificado Assinatura invalido")
        }
        try {
            // Only the certificate's validity dates are checked here, against the current time.
            // Revocation is not looked up, unlike SEFAZ, which rejects an NFe signed with a
            // revoked certificate.
            cert.checkValidity()
        } catch (e: CertificateException) {
            return SignatureResult("291" to "Rejeicao: Certificado Assinatura Data Validade", cert, null)
        }
        infNFe.setIdAttributeNS(null, "Id", true)
        val ctx = DOMValidateContext(cert.publicKey, signature)
        // SEFAZ accepts RSA-SHA1 (the layout's algorithm), which the JDK's secure validation refuses.
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", false)
        val xmlSignature = try {
            XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx)
        } catch (e: MarshalException) {
            return reject("298", "Rejeicao: Assinatura difere do padrao do Sistema")
        }
        val reference = xmlSignature.signedInfo.references.singleOrNull() as Reference?
        if (reference == null || reference.uri != "#" + infNFe.getAttribute("Id")) {
            return reject("298", "Rejeicao: Assinatura difere do padrao do Sistema")
        }
        val valid = try {
            xmlSignature.validate(ctx)
        } catch (e: XMLSignatureException) {
            false
        }
        if (!valid) return SignatureResult("297" to "Rejeicao: Assinatura difere do calculado", cert, null)
        return SignatureResult(null, cert, Base64.getEncoder().encodeToString(reference.digestValue))
    }

    private fun reject(cStat: String, xMotivo: String) = SignatureResult(cStat to xMotivo, null, null)

    /** The access key must carry a valid check digit and be made of the fields of ide and emit. */
    fun keyRejection(chNFe: String, infNFe: Element): Pair<String, String>? {
        val mismatch = "502" to
            "Rejeicao: Erro na Chave de Acesso - Campo Id nao corresponde a concatenacao dos campos correspondentes"
        if (chNFe.length != 44 || !chNFe.all { it in '0'..'9' }) return mismatch
        if (checkDigit(chNFe.take(43)) != chNFe[43] - '0') {
            return "236" to "Rejeicao: Chave de Acesso com digito verificador invalido"
        }
        val ide = infNFe.getElementsByTagNameNS(NFE_NS, "ide").item(0) as Element? ?: return mismatch
        val emit = infNFe.getElementsByTagNameNS(NFE_NS, "emit").item(0) as Element? ?: return mismatch
        val dhEmi = text(ide, "dhEmi").orEmpty()
        val aamm = if (dhEmi.length >= 7) dhEmi.substring(2, 4) + dhEmi.substring(5, 7) else ""
        val fields = pad(text(ide, "cUF"), 2) + aamm + pad(text(emit, "CNPJ") ?: text(emit, "CPF"), 14) +
            pad(text(ide, "mod"), 2) + pad(text(ide, "serie"), 3) + pad(text(ide, "nNF"), 9) +
            pad(text(ide, "tpEmis"), 1) + pad(text(ide, "cNF"), 8) + pad(text(ide, "cDV"), 1)
        return if (fields == chNFe) null else mismatch
    }

    /** Modulo 11 with weights 2..9 from the right; remainders 0 and 1 give 0. */
    private fun checkDigit(first43: String): Int {
        var sum = 0
        first43.reversed().forEachIndexed { i, c -> sum += (c - '0') * (2 + i % 8) }
        val r = sum % 11
        return if (r < 2) 0 else 11 - r
    }

    private fun pad(value: String?, length: Int) = value.orEmpty().padStart(length, '0')

    fun issuerRejection(signature: SignatureResult, infNFe: Element): Pair<String, String>? {
        val cert = signature.certificate ?: return null
        val emit = infNFe.getElementsByTagNameNS(NFE_NS, "emit").item(0) as Element? ?: return null
        val emitCnpj = text(emit, "CNPJ") ?: return null
        val certCnpj = cnpjOf(cert) ?: return "292" to "Rejeicao: Certificado Assinatura sem CNPJ"
        if (emitCnpj.take(8) == certCnpj.take(8)) return null
        return "213" to "Rejeicao: CNPJ-Base do Emitente difere do CNPJ-Base do Certificado Digital"
    }

    private fun cnpjOf(cert: X509Certificate): String? {
        cert.subjectAlternativeNames?.forEach { entry ->
            val der = entry[1] as? ByteArray ?: return@forEach
            val text = String(der, Charsets.ISO_8859_1)
            val at = text.indexOf(CNPJ_OID_DER)
            if (entry[0] == 0 && at >= 0) {
                Regex("\\d{14}").find(text, at + CNPJ_OID_DER.length)?.let { return it.value }
            }
        }
        val cn = Regex("(?:^|,)CN=([^,]*)").find(cert.subjectX500Principal.name)?.groupValues?.get(1).orEmpty()
        return cn.filter { it.isDigit() }.takeIf { it.length >= 14 }?.takeLast(14)
    }
}
