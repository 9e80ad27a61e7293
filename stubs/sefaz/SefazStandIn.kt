/*
 * SEFAZ stand-in (stubs/sefaz): a local replacement for the SEFAZ NFC-e web services
 * NFeAutorizacao4 and NFeRetAutorizacao4 (SOAP 1.2), for development and tests. Own code, written
 * from what java-nfe 4.00.51 sends and parses; it is not a SEFAZ server and its protocols are worth
 * nothing outside this program. JDK HTTP server (com.sun.net.httpserver), state in memory,
 * listening on 127.0.0.1 only.
 *
 * This file: the HTTP/SOAP server, the authorization of an enviNFe (see SefazStandInChecks.kt for
 * the signature and access key checks), the receipt query, the in-process calls for tests, and
 * main().
 *
 * Start it: main(), port from the first argument or SEFAZ_STANDIN_PORT (unset = 8766, the port
 * stubs/WebServicesNfe.ini names; 0 = a free port). java-nfe finds it through
 * stubs/WebServicesNfe.ini put first on the program's classpath.
 */
package br.com.torlevel.pdvoffline.stubs.sefaz

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Keeps receipts and authorized keys only in this instance, so every caller of one instance sees
 * the same protocols and duplicates. Authorization runs each NFe through the checks in
 * SefazStandInChecks and either returns its protocol at once or files it under a new receipt for
 * the receipt query. Unlike the real services, it decides every lote in the same request, and a
 * later query always finds it finished.
 */
class SefazStandIn(
    private val requestedPort: Int = DEFAULT_PORT,
    /** Answers every lote with 103 and a receipt, as a SEFAZ that does not honour indSinc=1 does. */
    private val alwaysAsynchronous: Boolean = false,
) {
    private class Receipt(val tpAmb: String, val cUF: String, val protNFe: List<String>)

    private val receipts = ConcurrentHashMap<String, Receipt>()
    private val authorizedKeys = ConcurrentHashMap<String, String>()
    private val sequence = AtomicLong(System.currentTimeMillis() % 10_000_000_000L)

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int
        get() = server?.address?.port ?: error("SEFAZ stand-in nao iniciado.")

    @Synchronized
    fun start(): SefazStandIn {
        check(server == null) { "SEFAZ stand-in ja iniciado." }
        // This listens over plain HTTP with no TLS, so no client certificate is asked for or
        // checked, unlike the real SEFAZ services, which are reached over HTTPS and demand the
        // emitter's certificate.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "sefaz-standin").apply { isDaemon = true } }
        s.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                runCatching { reply(ex, SOAP12, 500, fault(SOAP12, "Erro interno do stand-in: ${e.message}")) }
            } finally {
                ex.close()
            }
        }
        s.executor = pool
        s.start()
        server = s
        executor = pool
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Protocol number given to an access key, or null when the key was never authorized. */
    fun protocolFor(chNFe: String): String? = authorizedKeys[chNFe]

    private fun handle(ex: HttpExchange) {
        if (!ex.requestMethod.equals("POST", ignoreCase = true)) {
            ex.sendResponseHeaders(405, -1)
            return
        }
        // The JDK server undoes chunked transfer encoding here (axis2 sends chunked by default).
        val body = ex.requestBody.readAllBytes()
        val doc = try {
            parse(body)
        } catch (e: Exception) {
            return reply(ex, SOAP12, 400, fault(SOAP12, "XML da requisicao invalido: ${e.message}"))
        }
        val soapNs = doc.documentElement.namespaceURI.takeIf { it == SOAP11 } ?: SOAP12
        // The service is taken from the message, so any path in WebServicesNfe.ini reaches it; a
        // path naming the environment makes the stand-in check tpAmb against it.
        val path = ex.requestURI.path.lowercase()
        val endpointTpAmb = when {
            "/producao/" in path -> "1"
            "/homologacao/" in path -> "2"
            else -> null
        }
        val enviNFe = doc.getElementsByTagNameNS(NFE_NS, "enviNFe").item(0) as Element?
        val consReci = doc.getElementsByTagNameNS(NFE_NS, "consReciNFe").item(0) as Element?
        when {
            enviNFe != null -> reply(ex, soapNs, 200, result(soapNs, WSDL_AUTORIZACAO, authorize(enviNFe, endpointTpAmb)))
            consReci != null -> reply(ex, soapNs, 200, result(soapNs, WSDL_RET_AUTORIZACAO, receipt(consReci)))
            else -> reply(ex, soapNs, 500, fault(soapNs, "Servico nao atendido: esperado enviNFe ou consReciNFe."))
        }
    }

    private fun authorize(enviNFe: Element, endpointTpAmb: String?): String {
        val nfes = children(enviNFe, "NFe")
        val now = dhRecbto()
        if (nfes.isEmpty()) {
            return retEnviNFe(endpointTpAmb ?: "2", "35", "225", "Rejeicao: Falha no Schema XML do lote de NFe", now, "")
        }
        val results = nfes.map { authorizeOne(it, endpointTpAmb, now) }
        val tpAmb = results.first().tpAmb
        val cUF = results.first().cUF
        val sync = text(enviNFe, "indSinc") == "1" && nfes.size == 1 && !alwaysAsynchronous
        if (sync) {
            return retEnviNFe(tpAmb, cUF, "104", "Lote processado", now, results.first().protNFe)
        }
        val nRec = cUF + "1" + next(12)
        receipts[nRec] = Receipt(tpAmb, cUF, results.map { it.protNFe })
        // tMed is always 1 here, whereas the real service reports an average processing time that
        // varies.
        val infRec = "<infRec><nRec>$nRec</nRec><tMed>1</tMed></infRec>"
        return retEnviNFe(tpAmb, cUF, "103", "Lote recebido com sucesso", now, infRec)
    }

    private class Authorization(val tpAmb: String, val cUF: String, val protNFe: String)

    private fun authorizeOne(nfe: Element, endpointTpAmb: String?, now: String): Authorization {
        // Each NFe is checked as a document of its own: the SOAP envelope's namespace
        // declarations are not part of what the emitter signed.
        val own = SefazStandInChecks.standalone(nfe)
        val infNFe = children(own, "infNFe").firstOrNull()
        val id = infNFe?.getAttribute("Id").orEmpty()
        val chNFe = id.removePrefix("NFe")
        val tpAmb = infNFe?.let { text(it, "tpAmb") }.orEmpty().ifBlank { endpointTpAmb ?: "2" }
        val cUF = infNFe?.let { text(it, "cUF") }.orEmpty().ifBlank { "35" }
        if (infNFe == null || id.isBlank()) {
            return Authorization(tpAmb, cUF, protNFe(tpAmb, chNFe, now, null, null, "225", "Rejeicao: Falha no Schema XML da NFe"))
        }
        val signature = SefazStandInChecks.verifySignature(own, infNFe)
        val rejection = signature.rejection
            ?: SefazStandInChecks.keyRejection(chNFe, infNFe)
            ?: SefazStandInChecks.issuerRejection(signature, infNFe)
            ?: endpointTpAmb?.takeIf { it != tpAmb }?.let {
                "252" to "Rejeicao: Ambiente informado diverge do Ambiente de recebimento"
            }
        if (rejection != null) {
            return Authorization(tpAmb, cUF, protNFe(tpAmb, chNFe, now, null, signature.digVal, rejection.first, rejection.second))
        }
        val nProt = "1" + cUF.padStart(2, '0').takeLast(2) + now.substring(2, 4) + next(10)
        /**
         * Accepted keys are remembered only in memory. After a restart, a key the stub authorized
         * before is accepted again with a new protocol, whereas the real service keeps rejecting
         * it with 204.
         */
        val existing = authorizedKeys.putIfAbsent(chNFe, nProt)
        if (existing != null) {
            val prot = protNFe(tpAmb, chNFe, now, null, signature.digVal, "204", "Rejeicao: Duplicidade de NF-e [nProt:$existing]")
            return Authorization(tpAmb, cUF, prot)
        }
        return Authorization(tpAmb, cUF, protNFe(tpAmb, chNFe, now, nProt, signature.digVal, "100", "Autorizado o uso da NF-e"))
    }

    private fun receipt(consReci: Element): String {
        val nRec = text(consReci, "nRec").orEmpty()
        val tpAmb = text(consReci, "tpAmb").orEmpty().ifBlank { "2" }
        val stored = receipts[nRec]
        val head = "<retConsReciNFe xmlns=\"$NFE_NS\" versao=\"4.00\"><tpAmb>${stored?.tpAmb ?: esc(tpAmb)}</tpAmb>" +
            "<verAplic>$VER_APLIC</verAplic><nRec>${esc(nRec)}</nRec>"
        if (stored == null) {
            return head + "<cStat>106</cStat><xMotivo>Rejeicao: Lote nao localizado</xMotivo><cUF>35</cUF>" +
                "<dhRecbto>${dhRecbto()}</dhRecbto></retConsReciNFe>"
        }
        // A stored receipt always answers 104 with every protocol. The real service can still
        // answer 105 (lote em processamento) for a while, so the client's wait-and-retry path for
        // that status is never exercised against this stub.
        return head + "<cStat>104</cStat><xMotivo>Lote processado</xMotivo><cUF>${stored.cUF}</cUF>" +
            "<dhRecbto>${dhRecbto()}</dhRecbto>${stored.protNFe.joinToString("")}</retConsReciNFe>"
    }

    private fun retEnviNFe(tpAmb: String, cUF: String, cStat: String, xMotivo: String, now: String, tail: String): String =
        "<retEnviNFe xmlns=\"$NFE_NS\" versao=\"4.00\"><tpAmb>${esc(tpAmb)}</tpAmb><verAplic>$VER_APLIC</verAplic>" +
            "<cStat>$cStat</cStat><xMotivo>${esc(xMotivo)}</xMotivo><cUF>${esc(cUF)}</cUF><dhRecbto>$now</dhRecbto>" +
            "$tail</retEnviNFe>"

    private fun protNFe(tpAmb: String, chNFe: String, now: String, nProt: String?, digVal: String?, cStat: String, xMotivo: String): String =
        buildString {
            append("<protNFe versao=\"4.00\"><infProt")
            if (nProt != null) append(" Id=\"ID$nProt\"")
            append("><tpAmb>${esc(tpAmb)}</tpAmb><verAplic>$VER_APLIC</verAplic><chNFe>${esc(chNFe)}</chNFe>")
            append("<dhRecbto>$now</dhRecbto>")
            if (nProt != null) append("<nProt>$nProt</nProt>")
            if (digVal != null) append("<digVal>$digVal</digVal>")
            append("<cStat>$cStat</cStat><xMotivo>${esc(xMotivo)}</xMotivo></infProt></protNFe>")
        }

    private fun result(soapNs: String, wsdlNs: String, payload: String): String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"$soapNs\"><soap:Body>" +
            "<nfeResultMsg xmlns=\"$wsdlNs\">$payload</nfeResultMsg></soap:Body></soap:Envelope>"

    private fun fault(soapNs: String, reason: String): String {
        val inner = if (soapNs == SOAP11) {
            "<faultcode>soap:Client</faultcode><faultstring>${esc(reason)}</faultstring>"
        } else {
            "<soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>" +
                "<soap:Reason><soap:Text xml:lang=\"pt-BR\">${esc(reason)}</soap:Text></soap:Reason>"
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"$soapNs\"><soap:Body>" +
            "<soap:Fault>$inner</soap:Fault></soap:Body></soap:Envelope>"
    }

    private fun reply(ex: HttpExchange, soapNs: String, status: Int, xml: String) {
        val bytes = xml.toByteArray(StandardCharsets.UTF_8)
        val type = if (soapNs == SOAP11) "text/xml; charset=utf-8" else "application/soap+xml; charset=utf-8"
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun next(digits: Int): String {
        val limit = "1".padEnd(digits + 1, '0').toLong()
        return (sequence.incrementAndGet() % limit).toString().padStart(digits, '0')
    }

    private fun dhRecbto(): String =
        OffsetDateTime.now(ZONE).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    companion object {
        /** The port stubs/WebServicesNfe.ini names. */
        const val DEFAULT_PORT = 8766

        internal const val NFE_NS = "http://www.portalfiscal.inf.br/nfe"
        private const val SOAP12 = "http://www.w3.org/2003/05/soap-envelope"
        private const val SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/"
        private const val WSDL_AUTORIZACAO = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeAutorizacao4"
        private const val WSDL_RET_AUTORIZACAO = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeRetAutorizacao4"
        private const val VER_APLIC = "SEFAZ-STANDIN-1.0"
        private val ZONE: ZoneId = ZoneId.of("America/Sao_Paulo")

        internal fun parse(bytes: ByteArray): Document =
            DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }.newDocumentBuilder().parse(bytes.inputStream())

        internal fun children(parent: Element, localName: String): List<Element> {
            val out = ArrayList<Element>()
            var n = parent.firstChild
            while (n != null) {
                if (n is Element && n.localName == localName && n.namespaceURI == NFE_NS) out += n
                n = n.nextSibling
            }
            return out
        }

        /** Text of the first descendant named localName (NF-e namespace), or null. */
        internal fun text(parent: Element, localName: String): String? =
            parent.getElementsByTagNameNS(NFE_NS, localName).item(0)?.textContent?.trim()

        private fun esc(s: String): String =
            s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull()
        ?: System.getenv("SEFAZ_STANDIN_PORT")?.trim()?.toIntOrNull()
        ?: SefazStandIn.DEFAULT_PORT
    val standIn = SefazStandIn(port).start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println("SEFAZ stand-in (NFC-e NFeAutorizacao4 / NFeRetAutorizacao4) ouvindo em http://127.0.0.1:${standIn.port}/")
    println("O PDV chega a ele com stubs/ no inicio do classpath (stubs/WebServicesNfe.ini, porta ${SefazStandIn.DEFAULT_PORT}).")
    Thread.currentThread().join()
}
