/*
 * Turns already signed XML into a TEnviNFe batch. It accepts a complete enviNFe, an nfeProc
 * wrapper or a bare NFe, and for the last two it builds a one-note batch with fixed header values.
 */
package br.com.torlevel.pdvoffline.fiscal.sefaz

import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnviNFe
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe
import br.com.swconsultoria.nfe.util.XmlNfeUtil

/** Monta o envelope SEFAZ a partir do XML de nota já assinado. */
object SignedNfceXmlEnvelope {

    fun wrap(signedXml: String): TEnviNFe {
        val xml = signedXml.trim()
        return when {
            // This check runs first, so an enviNFe batch is kept as is even if it also contains
            // nfeProc text.
            xml.contains("<enviNFe", ignoreCase = true) ->
                XmlNfeUtil.xmlToObject(xml, TEnviNFe::class.java)
            xml.contains("<nfeProc", ignoreCase = true) -> {
                // The non-greedy match across lines takes the first NFe element; without a match,
                // the whole nfeProc text is parsed as an NFe.
                val nfeXml = Regex("<NFe[^>]*>.*?</NFe>", RegexOption.DOT_MATCHES_ALL)
                    .find(xml)?.value ?: xml
                val nfe: TNFe = XmlNfeUtil.xmlToObject(nfeXml, TNFe::class.java)
                TEnviNFe().apply {
                    versao = "4.00"
                    idLote = "1"
                    indSinc = "1"
                    getNFe().add(nfe)
                }
            }
            else -> {
                val nfe: TNFe = XmlNfeUtil.xmlToObject(xml, TNFe::class.java)
                TEnviNFe().apply {
                    versao = "4.00"
                    idLote = "1"
                    indSinc = "1"
                    getNFe().add(nfe)
                }
            }
        }
    }
}
