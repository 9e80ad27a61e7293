/*
 * Signs the infNFe element of an NFC-e XML with an enveloped RSA-SHA256 XMLDSig, using the private
 * key and leaf certificate from the certificate provider. The result is the serialized signed
 * document. signInfNFe loads the signing material first, then parses the XML, locates infNFe,
 * builds and applies the signature, and serializes the document. Unavailable material, a missing
 * infNFe or Id, and exceptions raised from parsing onward all come back as Result.failure.
 */
package br.com.torlevel.pdvoffline.fiscal

import java.io.StringWriter

import javax.xml.crypto.dsig.CanonicalizationMethod
import javax.xml.crypto.dsig.DigestMethod
import javax.xml.crypto.dsig.SignatureMethod
import javax.xml.crypto.dsig.Transform
import javax.xml.crypto.dsig.XMLSignatureFactory
import javax.xml.crypto.dsig.dom.DOMSignContext
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec
import javax.xml.crypto.dsig.spec.TransformParameterSpec
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Assinatura XMLDSig (enveloped) do infNFe no XML completo; certificado via [FiscalCertificateProvider].
 */
object NfceXmlSigner {
    fun signInfNFe(unsignedXml: String, provider: FiscalCertificateProvider): Result<String> {
        // Any non-Ok load fails with the provider's message, or with a generic one when the result
        // is not a Failure. An Ok result with null material fails on its own message.
        val material = when (val r = provider.loadSigningMaterial()) {
            is FiscalCertificateLoadResult.Ok -> r.signingMaterial
            else -> {
                val message = (r as? FiscalCertificateLoadResult.Failure)?.message ?: "Certificado indisponivel"
                return Result.failure(IllegalStateException(message))
            }
        } ?: return Result.failure(IllegalStateException("Chave privada nao carregada"))
        return try {
            val document = parseXml(unsignedXml)
            val infNFe = findInfNFe(document)
                ?: return Result.failure(IllegalStateException("Elemento infNFe nao encontrado no XML"))
            val id = infNFe.getAttribute("Id").trim()
            if (id.isEmpty()) {
                return Result.failure(IllegalStateException("infNFe sem atributo Id"))
            }
            // Registers Id as a DOM ID attribute so the "#Id" same-document reference below can be
            // resolved to infNFe while signing.
            infNFe.setIdAttribute("Id", true)
            val factory = XMLSignatureFactory.getInstance("DOM")
            val digestMethod = factory.newDigestMethod(DigestMethod.SHA256, null)
            // The enveloped transform leaves the Signature element out of the digested content,
            // and inclusive canonicalization is applied after it.
            val transforms = listOf(
                factory.newTransform(
                    Transform.ENVELOPED,
                    (null as TransformParameterSpec?),
                ),
                factory.newTransform(
                    CanonicalizationMethod.INCLUSIVE,
                    (null as TransformParameterSpec?),
                ),
            )
            val reference = factory.newReference("#$id", digestMethod, transforms, null, null)
            val signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(
                    CanonicalizationMethod.INCLUSIVE,
                    (null as C14NMethodParameterSpec?),
                ),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                listOf(reference),
            )
            val kif = factory.keyInfoFactory
            // KeyInfo carries only the leaf certificate, with no chain.
            val x509Data = kif.newX509Data(listOf(material.leafCertificate()))
            val keyInfo = kif.newKeyInfo(listOf(x509Data))
            // The Signature element is appended as the last child of the document root, not inside
            // infNFe.
            val dsc = DOMSignContext(material.privateKey, document.documentElement)
            // An empty prefix writes the signature elements unprefixed, in the XMLDSig default
            // namespace.
            dsc.defaultNamespacePrefix = ""
            factory.newXMLSignature(signedInfo, keyInfo).sign(dsc)
            Result.success(documentToString(document))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun parseXml(xml: String) =
        DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Namespace awareness is what lets findInfNFe match on localName. With this feature
            // set, any DOCTYPE makes parsing throw.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }.newDocumentBuilder().parse(xml.toByteArray(Charsets.UTF_8).inputStream())

    private fun findInfNFe(document: Document): Element? {
        // Scans every element in document order and returns the first whose local name is infNFe,
        // whatever its namespace.
        val nodes = document.getElementsByTagName("*")
        for (i in 0 until nodes.length) {
            val node = nodes.item(i)
            if (node is Element && node.localName == "infNFe") return node
        }
        return null
    }

    private fun documentToString(document: Document): String {
        val transformer = TransformerFactory.newInstance().newTransformer()
        val out = StringWriter()
        transformer.transform(DOMSource(document), StreamResult(out))
        return out.toString()
    }
}
