/*
 * ERP stand-in (stubs/erp): a local replacement for the vendor's ERP, for development and tests.
 * Own code, written from the calls the PDV client makes (ErpSyncClient NFC-e calls,
 * LocalNfceEmissionService, SyncEngine); it is not the vendor's server and talks to no SEFAZ.
 *
 * This file: NFC-e (model 65) on the ERP side - number counter per series with leases, access keys
 * with check digit, the unsigned NFC-e 4.00 XML of an imported sale (element order of the
 * nfe_v4.00 schema as java-nfe's TNFe binds it), the ERP's own emission (recorded as authorized
 * with a generated protocol), local-sign confirmation and offline contingency.
 */
package br.com.torlevel.pdvoffline.stubs.erp

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class NfceNote(
    val id: Int,
    val serie: String,
    val numero: Int,
    val cNF: String,
    val dhEmi: OffsetDateTime,
    val doc: SaleDoc,
) {
    var posId = 0
    var tpEmis = 1
    var chave = ""
    /** prepared | emitted | rejected | contingency_pending | canceled | discarded */
    var status = "prepared"
    var protocolo = ""
    var leaseId: String? = null
    var unsignedXml = ""
    var signedXml = ""
    var qrCode = ""
    var mensagem = ""
    var tipoContingencia: String? = null
    var dhCont: OffsetDateTime? = null
    var xJust = ""
}

internal class NfceLease(
    val id: String,
    val serie: String,
    val numero: Int,
    val terminalId: String,
    val offlineSaleId: String?,
    val eventId: String?,
    val expiresAt: Instant,
) {
    /** active | released | used */
    var state = "active"
    var noteId: Int? = null
}

internal class ErpNfce(private val st: ErpState) {
    val notes = linkedMapOf<Int, NfceNote>()
    private val leases = linkedMapOf<String, NfceLease>()
    private val counters = hashMapOf<String, Int>()
    private var nextNoteId = 1
    private var protocolSeq = 1L

    private val cfg get() = st.seed.nfce
    private val company get() = st.seed.company
    val serie: String get() = cfg.serie.trim().ifEmpty { "1" }

    /** Next number the series will hand out (nfce_proximo_numero_erp). */
    fun nextNumber(serie: String = this.serie): Int = counters.getOrPut(serie) { cfg.next_number.coerceAtLeast(1) }

    private fun takeNumber(serie: String): Int {
        val n = nextNumber(serie)
        counters[serie] = n + 1
        return n
    }

    fun contingencyAllowed(): Boolean = cfg.contingencia_ativa || cfg.contingencia_auto

    // ------------------------------------------------------------ status fields for /sync/status

    private fun clientStatus(note: NfceNote): String = when (note.status) {
        "emitted" -> "emitted"
        "rejected" -> "failed"
        "contingency_pending" -> "contingency"
        "canceled" -> "canceled"
        else -> "pending"
    }

    fun putStatusFields(b: JsonObjectBuilder, note: NfceNote) {
        b.put("nfce_id", note.id)
        b.put("nfce_status", clientStatus(note))
        b.put("nfce_error", if (note.status == "rejected") note.mensagem else "")
        // The key is only given for notes that exist at SEFAZ or are printed in contingency.
        if (note.status in setOf("emitted", "contingency_pending", "canceled")) {
            b.put("nfce_chave_acesso", note.chave)
            b.put("nfce_numero", note.numero.toString())
            b.put("nfce_serie", note.serie)
            b.put("nfce_protocolo", note.protocolo)
            b.put("nfce_qrcode_url", note.qrCode)
            b.put("nfce_danfce_pdf_url", "")
        }
    }

    private fun putEmitFields(b: JsonObjectBuilder, note: NfceNote) {
        b.put("nfce_id", note.id)
        b.put("nfce_chave_acesso", note.chave)
        b.put("nfce_numero", note.numero.toString())
        b.put("nfce_serie", note.serie)
        b.put("nfce_protocolo", note.protocolo)
        b.put("nfce_qrcode_url", note.qrCode)
    }

    // ------------------------------------------------------------ hooks from the sale import

    fun afterSaleImported(pos: Pos, payload: JsonObject) {
        // A note the ERP already emitted for this sale (emit-immediate) is linked, not emitted again.
        notes.values.lastOrNull { it.doc.offlineSaleId == pos.doc.offlineSaleId && it.status != "discarded" }?.let { note ->
            note.posId = pos.id
            pos.nfceId = note.id
            return
        }
        val automatic = cfg.emission_mode.equals("automatic", ignoreCase = true)
        val wants = payload.bool("nfceEmitirAutomatico") != false
        val localPath = payload.bool("nfceAutorizadaLocal") == true || !payload.str("nfceLeaseId").isNullOrEmpty()
        if (automatic && wants && !localPath) {
            val note = newNote(pos.doc, serie, takeNumber(serie), pos.id)
            pos.nfceId = note.id
            authorize(note)
        }
    }

    fun cancelForPos(pos: Pos, justificativa: String) {
        val note = pos.nfceId?.let { notes[it] } ?: return
        if (note.status == "emitted" || note.status == "contingency_pending") {
            note.status = "canceled"
            note.mensagem = justificativa.ifBlank { "Cancelamento da venda no PDV" }
        }
    }

    // ------------------------------------------------------------ routes

    fun reserve(terminalId: String, offlineSaleId: String?, eventId: String?): ApiReply {
        val now = Instant.now()
        // The same sale/event asking again gets its lease back instead of a second number.
        val existing = leases.values.lastOrNull { l ->
            l.state == "active" && l.expiresAt.isAfter(now) &&
                ((!eventId.isNullOrBlank() && l.eventId == eventId) ||
                    (!offlineSaleId.isNullOrBlank() && l.offlineSaleId == offlineSaleId))
        }
        val lease = existing ?: NfceLease(
            id = UUID.randomUUID().toString(),
            serie = serie,
            numero = takeNumber(serie),
            terminalId = terminalId,
            offlineSaleId = offlineSaleId?.takeIf { it.isNotBlank() },
            eventId = eventId?.takeIf { it.isNotBlank() },
            expiresAt = now.plus(cfg.lease_minutes.coerceAtLeast(1), ChronoUnit.MINUTES),
        ).also { leases[it.id] = it }
        return okReply {
            put("lease_id", lease.id)
            put("nfce_serie", lease.serie)
            put("nfce_numero", lease.numero)
            put("nfce_proximo_numero_erp", nextNumber(lease.serie))
            put("expires_at", lease.expiresAt.toString())
            put("message", "Numero ${lease.numero} reservado na serie ${lease.serie}.")
        }
    }

    fun release(leaseId: String, reason: String): ApiReply {
        val lease = leases[leaseId] ?: return failReply(404, "Reserva '$leaseId' nao encontrada.")
        if (lease.state == "used") return failReply(422, "Reserva ja utilizada por NFC-e autorizada; nao pode ser liberada.")
        if (lease.state == "active") {
            lease.state = "released"
            lease.noteId?.let { notes[it] }?.takeIf { it.status == "prepared" }?.let { note ->
                note.status = "discarded"
                note.mensagem = reason
                st.posById[note.posId]?.takeIf { it.nfceId == note.id }?.nfceId = null
            }
        }
        return okReply { put("message", "Reserva liberada (${reason.ifBlank { "sem motivo" }}). O numero ${lease.numero} nao sera reaproveitado.") }
    }

    private fun activeLease(leaseId: String): NfceLease {
        val lease = leases[leaseId] ?: refuse(404, "Reserva de numeracao '$leaseId' nao encontrada.")
        if (lease.state != "active") refuse(422, "Reserva de numeracao ${lease.numero} ja ${if (lease.state == "used") "utilizada" else "liberada"}.")
        if (!lease.expiresAt.isAfter(Instant.now())) refuse(422, "Reserva de numeracao ${lease.numero} expirada; reserve outro numero.")
        return lease
    }

    private fun posOrRefuse(posId: Int): Pos {
        val pos = st.posById[posId] ?: refuse(404, "Venda (pos_id $posId) nao encontrada no ERP.")
        if (pos.status == "canceled") refuse(422, "Venda $posId cancelada; NFC-e nao emitida.")
        return pos
    }

    fun prepareLocalSign(leaseId: String, posId: Int): ApiReply {
        val lease = activeLease(leaseId)
        val pos = posOrRefuse(posId)
        val current = pos.nfceId?.let { notes[it] }
        if (current != null && current.status in setOf("emitted", "contingency_pending")) {
            refuse(422, "Venda $posId ja possui NFC-e ${current.numero}/${current.serie} (chave ${current.chave}).")
        }
        val note = lease.noteId?.let { notes[it] }?.takeIf { it.status == "prepared" && it.posId == posId }
            ?: newNote(pos.doc, lease.serie, lease.numero, posId).also {
                it.leaseId = lease.id
                lease.noteId = it.id
                pos.nfceId = it.id
            }
        return okReply {
            put("nfce_id", note.id)
            put("nfce_numero", note.numero)
            put("nfce_serie", note.serie)
            put("chave_acesso", note.chave)
            put("unsigned_xml", note.unsignedXml)
        }
    }

    fun confirmLocal(posId: Int, nfceId: Int, leaseId: String, sefaz: JsonObject): ApiReply {
        val note = notes[nfceId] ?: return failReply(404, "NFC-e $nfceId nao encontrada.")
        if (note.posId != posId) return failReply(422, "NFC-e $nfceId nao pertence a venda $posId.")
        if (note.leaseId != null && note.leaseId != leaseId) return failReply(422, "Reserva informada nao corresponde a NFC-e $nfceId.")
        val autorizada = sefaz.bool("autorizada") ?: sefaz.bool("sucesso") ?: false
        val cStat = sefaz.str("cStat").orEmpty()
        val msg = sefaz.str("mensagem") ?: sefaz.str("xMotivo") ?: ""
        if (note.status == "emitted") {
            return okReply {
                put("autorizada", true)
                put("message", "NFC-e ${note.numero} ja confirmada.")
                put("nfce_qrcode_url", note.qrCode)
            }
        }
        if (autorizada) {
            val chave = digitsOf(sefaz.str("chave_acesso"))
            if (chave.length == 44 && chave != note.chave) {
                return failReply(422, "Chave informada ($chave) difere da chave da NFC-e $nfceId (${note.chave}).")
            }
            note.protocolo = sefaz.str("protocolo").orEmpty()
            note.status = "emitted"
            note.mensagem = listOf(cStat, msg).filter { it.isNotBlank() }.joinToString(" - ")
            note.leaseId?.let { leases[it] }?.state = "used"
            return okReply {
                put("autorizada", true)
                put("message", "Autorizacao da NFC-e ${note.numero} registrada no ERP.")
                put("nfce_qrcode_url", note.qrCode)
            }
        }
        note.status = "rejected"
        note.mensagem = listOf(cStat, msg).filter { it.isNotBlank() }.joinToString(" - ").ifBlank { "Rejeitada pela SEFAZ" }
        return okReply {
            put("autorizada", false)
            put("message", "Rejeicao registrada: ${note.mensagem}")
        }
    }

    fun transmitSigned(nfceId: Int, leaseId: String, signedXml: String): ApiReply {
        val note = notes[nfceId] ?: return failReply(404, "NFC-e $nfceId nao encontrada.")
        if (note.leaseId != null && note.leaseId != leaseId) return failReply(422, "Reserva informada nao corresponde a NFC-e $nfceId.")
        if (note.status == "emitted") {
            return okReply {
                put("autorizada", true)
                put("protocolo", note.protocolo)
                put("chave_acesso", note.chave)
                put("message", "NFC-e ja autorizada.")
            }
        }
        if (note.status !in setOf("prepared", "contingency_pending")) {
            return failReply(422, "NFC-e $nfceId em situacao '${note.status}' nao pode ser transmitida.")
        }
        // Only two text checks are made: the Id attribute carries this note's key, and some
        // Signature element is present. The signature is not verified, and the XML is checked
        // neither against the schema nor against unsignedXml. SEFAZ rejects a note whose signature
        // or schema fails. Here, any text that passes both checks goes straight to authorize().
        if (!signedXml.contains("Id=\"NFe${note.chave}\"")) {
            return failReply(422, "XML assinado nao corresponde a NFC-e $nfceId (chave ${note.chave}).")
        }
        if (!signedXml.contains("<Signature") && !signedXml.contains(":Signature")) {
            return failReply(422, "XML sem assinatura digital.")
        }
        note.signedXml = signedXml
        authorize(note)
        return okReply {
            put("autorizada", true)
            put("protocolo", note.protocolo)
            put("chave_acesso", note.chave)
            put("message", "Autorizado o uso da NF-e")
        }
    }

    fun markOfflineContingency(posId: Int, nfceId: Int, leaseId: String, reason: String): ApiReply {
        val note = notes[nfceId] ?: return failReply(404, "NFC-e $nfceId nao encontrada.")
        if (note.posId != posId) return failReply(422, "NFC-e $nfceId nao pertence a venda $posId.")
        if (note.leaseId != null && note.leaseId != leaseId) return failReply(422, "Reserva informada nao corresponde a NFC-e $nfceId.")
        if (!contingencyAllowed()) return failReply(422, "Contingencia NFC-e nao habilitada no ERP.")
        if (note.status == "contingency_pending") {
            return okReply {
                put("nfce_chave_acesso", note.chave)
                put("message", "NFC-e ${note.numero} ja esta em contingencia.")
            }
        }
        if (note.status != "prepared") return failReply(422, "NFC-e $nfceId em situacao '${note.status}' nao pode entrar em contingencia.")
        // Offline contingency (tpEmis 9) changes the access key and the XML.
        note.tpEmis = 9
        note.dhCont = OffsetDateTime.now(st.zone).truncatedTo(ChronoUnit.SECONDS)
        note.xJust = ("Contingencia offline: " + reason.trim()).take(256).padEnd(15, '.')
        note.tipoContingencia = cfg.tipo_contingencia.ifBlank { "offline" }
        note.mensagem = reason.take(500)
        note.status = "contingency_pending"
        buildXml(note)
        note.leaseId?.let { leases[it] }?.state = "used"
        return okReply {
            put("nfce_chave_acesso", note.chave)
            put("message", "NFC-e ${note.numero} emitida em contingencia offline; sera transmitida pelo ERP.")
        }
    }

    fun emitForPos(posId: Int): ApiReply {
        val pos = st.posById[posId] ?: return failReply(404, "Venda (pos_id $posId) nao encontrada no ERP.")
        if (pos.status == "canceled") {
            return okReply {
                put("skipped", true)
                put("message", "Venda $posId cancelada; NFC-e nao emitida.")
            }
        }
        val current = pos.nfceId?.let { notes[it] }
        if (current != null && current.status in setOf("emitted", "contingency_pending", "canceled")) {
            return okReply {
                put("skipped", true)
                put("message", "Venda $posId ja possui NFC-e ${current.numero}/${current.serie}.")
                putEmitFields(this, current)
            }
        }
        if (current != null && current.status == "prepared") {
            return okReply {
                put("skipped", true)
                put("message", "NFC-e ${current.numero} da venda $posId em emissao pelo terminal.")
            }
        }
        // A terminal that reserved a number for this sale emits it itself (local certificate).
        val now = Instant.now()
        leases.values.lastOrNull { l ->
            l.state == "active" && l.expiresAt.isAfter(now) && (l.eventId == pos.eventId || l.offlineSaleId == pos.doc.offlineSaleId)
        }?.let { l ->
            return okReply {
                put("skipped", true)
                put("message", "Numero ${l.numero} reservado pelo terminal para a venda $posId; NFC-e em emissao pelo terminal.")
            }
        }
        val note = newNote(pos.doc, serie, takeNumber(serie), pos.id)
        pos.nfceId = note.id
        authorize(note)
        return okReply {
            put("skipped", false)
            put("message", "NFC-e ${note.numero}/${note.serie} autorizada pelo ERP.")
            putEmitFields(this, note)
        }
    }

    fun emitImmediate(leaseId: String, salePayload: JsonObject): ApiReply {
        val lease = activeLease(leaseId)
        val doc = try {
            st.saleDocFrom(salePayload)
        } catch (f: ImportFailure) {
            return failReply(422, f.message.orEmpty())
        }
        notes.values.lastOrNull { it.doc.offlineSaleId == doc.offlineSaleId && it.status in setOf("emitted", "contingency_pending") }?.let { n ->
            return okReply {
                put("message", "NFC-e ${n.numero} ja emitida para esta venda.")
                putEmitFields(this, n)
            }
        }
        val pos = st.posById.values.lastOrNull { it.doc.offlineSaleId == doc.offlineSaleId && it.status != "canceled" }
        val note = newNote(doc, lease.serie, lease.numero, pos?.id ?: 0)
        note.leaseId = lease.id
        lease.noteId = note.id
        pos?.nfceId = note.id
        authorize(note)
        lease.state = "used"
        return okReply {
            put("message", "NFC-e ${note.numero}/${note.serie} autorizada pelo ERP.")
            putEmitFields(this, note)
        }
    }

    private fun pendingContingency(tipo: String): List<NfceNote> =
        notes.values.filter { n ->
            n.status == "contingency_pending" &&
                (tipo.equals("all", ignoreCase = true) || n.tipoContingencia.equals(tipo, ignoreCase = true))
        }

    fun contingencyPending(tipo: String, limit: Int): ApiReply = okReply {
        putJsonArray("items") {
            pendingContingency(tipo).take(limit.coerceIn(1, 100)).forEach { n ->
                addJsonObject {
                    put("id", n.id)
                    put("numero", n.numero.toString())
                    put("serie", n.serie)
                    put("status", "pendente")
                    put("tipo_contingencia", n.tipoContingencia ?: "offline")
                    put("mensagem_sefaz", n.mensagem)
                    put("data_emissao", n.dhEmi.format(DH))
                    put("dest_nome", n.doc.customer?.name ?: n.doc.walkInLabel)
                    if (n.posId > 0) put("pos_number", n.posId)
                    put("valor_total", n.doc.total.money())
                }
            }
        }
    }

    fun reprocess(tipo: String, limite: Int, ids: List<Int>?): ApiReply {
        val chosen = pendingContingency(tipo)
            .filter { ids.isNullOrEmpty() || it.id in ids }
            .take(limite.coerceIn(1, 50))
        // Retransmission asks no SEFAZ: each chosen note is recorded as authorized, so rejeitadas
        // and falhas are always 0. A real resend of contingency notes can come back rejected.
        chosen.forEach { authorize(it) }
        return okReply {
            put("message", if (chosen.isEmpty()) "Nenhuma NFC-e pendente de contingencia." else "${chosen.size} NFC-e autorizada(s) na retransmissao.")
            put("autorizadas", chosen.size)
            put("rejeitadas", 0)
            put("falhas", 0)
        }
    }

    // ------------------------------------------------------------ notes, keys, XML

    private fun newNote(doc: SaleDoc, serie: String, numero: Int, posId: Int): NfceNote {
        var cNF = st.randomDigits(8)
        while (cNF == numero.toString().padStart(8, '0').takeLast(8)) cNF = st.randomDigits(8)
        val note = NfceNote(nextNoteId++, serie, numero, cNF, OffsetDateTime.now(st.zone).truncatedTo(ChronoUnit.SECONDS), doc)
        note.posId = posId
        notes[note.id] = note
        buildXml(note)
        return note
    }

    /** Records the note as authorized, with a generated protocol number. */
    private fun authorize(note: NfceNote) {
        val yy = note.dhEmi.format(DateTimeFormatter.ofPattern("yy"))
        // The protocol is "1", the two-digit UF code, the two-digit year of dhEmi and a ten-digit
        // counter. That counter lives only in this object and starts again at 1 with each new
        // ErpNfce. No SEFAZ is asked, so every note gets cStat 100 and none can be rejected here.
        // Under the NF-e standard, SEFAZ issues the protocol and may reject the note.
        note.protocolo = "1" + company.address.uf_code.padStart(2, '0') + yy + (protocolSeq++).toString().padStart(10, '0')
        note.status = "emitted"
        note.mensagem = "100 - Autorizado o uso da NF-e"
        note.leaseId?.let { leases[it] }?.state = "used"
    }

    private fun accessKey(note: NfceNote): String {
        val base = company.address.uf_code.padStart(2, '0') +
            note.dhEmi.format(DateTimeFormatter.ofPattern("yyMM")) +
            digitsOf(company.cnpj).padStart(14, '0') +
            "65" +
            (note.serie.toIntOrNull() ?: 1).toString().padStart(3, '0') +
            note.numero.toString().padStart(9, '0') +
            note.tpEmis.toString() +
            note.cNF
        return base + checkDigit(base)
    }

    private class Line(
        val item: DocItem,
        val product: Product,
        val vProd: BigDecimal,
        val vDesc: BigDecimal,
        val vOutro: BigDecimal,
    )

    private fun lines(doc: SaleDoc): List<Line> {
        val base = doc.items.map { i ->
            val vProd = (i.quantity * i.unitPrice).setScale(2, RoundingMode.HALF_UP)
            val sub = i.subtotal.setScale(2, RoundingMode.HALF_UP)
            Triple(i, vProd, sub)
        }
        val weights = base.map { it.third }
        val discShares = apportion(doc.discount.setScale(2, RoundingMode.HALF_UP), weights)
        val addShares = apportion(doc.addition.setScale(2, RoundingMode.HALF_UP), weights)
        return base.mapIndexed { idx, (i, vProd, sub) ->
            Line(
                item = i,
                product = st.products.getValue(i.productId),
                vProd = vProd,
                vDesc = (vProd - sub).max(BigDecimal.ZERO) + discShares[idx],
                vOutro = (sub - vProd).max(BigDecimal.ZERO) + addShares[idx],
            )
        }
    }

    /** Splits [total] over the lines in proportion to [weights]; the last line takes the rounding rest. */
    private fun apportion(total: BigDecimal, weights: List<BigDecimal>): List<BigDecimal> {
        val zero = BigDecimal.ZERO.setScale(2)
        if (total.signum() == 0 || weights.isEmpty()) return weights.map { zero }
        val sum = weights.fold(BigDecimal.ZERO) { acc, w -> acc + w }
        if (sum.signum() <= 0) return weights.mapIndexed { i, _ -> if (i == weights.lastIndex) total else zero }
        val shares = weights.dropLast(1).map { w -> total.multiply(w).divide(sum, 2, RoundingMode.HALF_UP) }
        return shares + (total - shares.fold(BigDecimal.ZERO) { acc, s -> acc + s })
    }

    private fun tPag(method: String): Pair<String, String?> = when (method.trim().lowercase()) {
        "cash", "dinheiro", "money" -> "01" to null
        "credit_card", "credit", "credito", "crédito" -> "03" to null
        "debit_card", "debit", "debito", "débito" -> "04" to null
        "store_credit", "crediario", "crediário" -> "05" to null
        "voucher" -> "12" to null
        "boleto" -> "15" to null
        "pix" -> "17" to null
        "cashback" -> "19" to null
        "troca" -> "99" to "Credito de troca"
        else -> "99" to (st.seed.payment_method_labels[method] ?: method.ifBlank { "Outros" })
    }

    private fun buildXml(note: NfceNote) {
        note.chave = accessKey(note)
        val tpAmb = if (cfg.tp_amb == 1) 1 else 2
        val homolog = tpAmb == 2
        val addr = company.address
        val ls = lines(note.doc)
        val vProd = ls.fold(BigDecimal.ZERO) { acc, l -> acc + l.vProd }
        val vDesc = ls.fold(BigDecimal.ZERO) { acc, l -> acc + l.vDesc }
        val vOutro = ls.fold(BigDecimal.ZERO) { acc, l -> acc + l.vOutro }
        val vNF = (vProd - vDesc + vOutro).max(BigDecimal.ZERO)
        val x = Xml()
        x.open("NFe", "xmlns" to "http://www.portalfiscal.inf.br/nfe")
        x.open("infNFe", "versao" to "4.00", "Id" to "NFe${note.chave}")

        x.open("ide")
        x.el("cUF", addr.uf_code.padStart(2, '0'))
        x.el("cNF", note.cNF)
        x.el("natOp", "VENDA")
        x.el("mod", "65")
        x.el("serie", (note.serie.toIntOrNull() ?: 1).toString())
        x.el("nNF", note.numero.toString())
        x.el("dhEmi", note.dhEmi.format(DH))
        x.el("tpNF", "1")
        x.el("idDest", "1")
        x.el("cMunFG", addr.city_code)
        x.el("tpImp", "4")
        x.el("tpEmis", note.tpEmis.toString())
        x.el("cDV", note.chave.last().toString())
        x.el("tpAmb", tpAmb.toString())
        x.el("finNFe", "1")
        x.el("indFinal", "1")
        x.el("indPres", "1")
        x.el("procEmi", "0")
        x.el("verProc", "ErpStandIn 1.0")
        note.dhCont?.let { x.el("dhCont", it.format(DH)) }
        if (note.xJust.isNotBlank()) x.el("xJust", note.xJust)
        x.close("ide")

        x.open("emit")
        x.el("CNPJ", digitsOf(company.cnpj))
        x.el("xNome", company.name)
        if (company.fantasy_name.isNotBlank()) x.el("xFant", company.fantasy_name)
        x.open("enderEmit")
        x.el("xLgr", addr.street)
        x.el("nro", addr.number.ifBlank { "S/N" })
        x.el("xBairro", addr.district)
        x.el("cMun", addr.city_code)
        x.el("xMun", addr.city)
        x.el("UF", addr.uf)
        x.el("CEP", digitsOf(addr.cep))
        x.el("cPais", "1058")
        x.el("xPais", "BRASIL")
        if (addr.phone.isNotBlank()) x.el("fone", digitsOf(addr.phone))
        x.close("enderEmit")
        x.el("IE", digitsOf(company.ie))
        x.el("CRT", company.crt.toString())
        x.close("emit")

        val customer = note.doc.customer
        val doc = digitsOf(customer?.document)
        if (customer != null && (doc.length == 11 || doc.length == 14)) {
            x.open("dest")
            x.el(if (doc.length == 11) "CPF" else "CNPJ", doc)
            x.el("xNome", if (homolog) "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL" else customer.name.take(60))
            x.el("indIEDest", "9")
            x.close("dest")
        }

        ls.forEachIndexed { idx, l ->
            val p = l.product
            val gtin = p.extra["gtin_ean"].orEmpty().filter { it.isDigit() }
                .takeIf { it.length in setOf(8, 12, 13, 14) } ?: "SEM GTIN"
            val ncm = digitsOf(p.extra["ncm"]).takeIf { it.length == 8 } ?: "00000000"
            val cest = digitsOf(p.extra["cest"]).takeIf { it.length == 7 }
            val unit = st.unitName(p).take(6)
            val qty = l.item.quantity.setScale(4, RoundingMode.HALF_UP).toPlainString()
            val unitPrice = l.item.unitPrice.setScale(4, RoundingMode.HALF_UP).toPlainString()
            x.open("det", "nItem" to (idx + 1).toString())
            x.open("prod")
            x.el("cProd", p.sku.ifBlank { p.id.toString() }.take(60))
            x.el("cEAN", gtin)
            x.el(
                "xProd",
                if (homolog && idx == 0) "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL"
                else l.item.description.take(120),
            )
            x.el("NCM", ncm)
            cest?.let { x.el("CEST", it) }
            x.el("CFOP", "5102")
            x.el("uCom", unit)
            x.el("qCom", qty)
            x.el("vUnCom", unitPrice)
            x.el("vProd", l.vProd.money())
            x.el("cEANTrib", gtin)
            x.el("uTrib", unit)
            x.el("qTrib", qty)
            x.el("vUnTrib", unitPrice)
            if (l.vDesc.signum() > 0) x.el("vDesc", l.vDesc.money())
            if (l.vOutro.signum() > 0) x.el("vOutro", l.vOutro.money())
            x.el("indTot", "1")
            x.close("prod")
            x.open("imposto")
            x.open("ICMS")
            if (company.crt == 1 || company.crt == 2 || company.crt == 4) {
                x.open("ICMSSN102")
                x.el("orig", "0")
                x.el("CSOSN", "102")
                x.close("ICMSSN102")
            } else {
                x.open("ICMS40")
                x.el("orig", "0")
                x.el("CST", "41")
                x.close("ICMS40")
            }
            x.close("ICMS")
            x.open("PIS")
            x.open("PISOutr")
            x.el("CST", "99")
            x.el("vBC", "0.00")
            x.el("pPIS", "0.0000")
            x.el("vPIS", "0.00")
            x.close("PISOutr")
            x.close("PIS")
            x.open("COFINS")
            x.open("COFINSOutr")
            x.el("CST", "99")
            x.el("vBC", "0.00")
            x.el("pCOFINS", "0.0000")
            x.el("vCOFINS", "0.00")
            x.close("COFINSOutr")
            x.close("COFINS")
            x.close("imposto")
            x.close("det")
        }

        x.open("total")
        x.open("ICMSTot")
        listOf("vBC", "vICMS", "vICMSDeson", "vFCP", "vBCST", "vST", "vFCPST", "vFCPSTRet").forEach { x.el(it, "0.00") }
        x.el("vProd", vProd.money())
        x.el("vFrete", "0.00")
        x.el("vSeg", "0.00")
        x.el("vDesc", vDesc.money())
        listOf("vII", "vIPI", "vIPIDevol", "vPIS", "vCOFINS").forEach { x.el(it, "0.00") }
        x.el("vOutro", vOutro.money())
        x.el("vNF", vNF.money())
        x.close("ICMSTot")
        x.close("total")

        x.open("transp")
        x.el("modFrete", "9")
        x.close("transp")

        x.open("pag")
        val pays = note.doc.payments.filter { it.amount.signum() > 0 }.ifEmpty { listOf(DocPayment("cash", vNF)) }
        pays.forEach { pay ->
            val (code, label) = tPag(pay.method)
            x.open("detPag")
            x.el("tPag", code)
            if (code == "99") x.el("xPag", (label ?: "Outros").take(60))
            x.el("vPag", pay.amount.money())
            if (code in setOf("03", "04", "17")) {
                x.open("card")
                x.el("tpIntegra", "2")
                x.close("card")
            }
            x.close("detPag")
        }
        val troco = pays.fold(BigDecimal.ZERO) { acc, p -> acc + p.amount.setScale(2, RoundingMode.HALF_UP) } - vNF.setScale(2, RoundingMode.HALF_UP)
        if (troco.signum() > 0) x.el("vTroco", troco.money())
        x.close("pag")

        x.open("infAdic")
        val posRef = if (note.posId > 0) " - venda ERP ${note.posId}" else ""
        x.el("infCpl", "PDV offline - venda ${note.doc.offlineSaleId}$posRef")
        x.close("infAdic")
        x.close("infNFe")

        note.qrCode = qrCode(note, tpAmb, vNF, x.toString())
        x.open("infNFeSupl")
        x.el("qrCode", note.qrCode)
        x.el("urlChave", cfg.url_chave)
        x.close("infNFeSupl")
        x.close("NFe")
        note.unsignedXml = x.toString()
    }

    /**
     * QR code text, version 2: online form for normal emission; the offline form (tpEmis 9) needs a
     * digest of the note, taken here over the unsigned infNFe since the signature is not known yet.
     */
    private fun qrCode(note: NfceNote, tpAmb: Int, vNF: BigDecimal, infNFeXml: String): String {
        val cscId = cfg.csc_id.trim().trimStart('0').ifEmpty { "0" }
        val params = if (note.tpEmis == 9) {
            val digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(infNFeXml.toByteArray()))
            val digVal = digest.toByteArray().joinToString("") { "%02x".format(it) }
            "${note.chave}|2|$tpAmb|${note.dhEmi.format(DateTimeFormatter.ofPattern("dd"))}|${vNF.money()}|$digVal|$cscId"
        } else {
            "${note.chave}|2|$tpAmb|$cscId"
        }
        val hash = MessageDigest.getInstance("SHA-1").digest((params + cfg.csc).toByteArray())
            .joinToString("") { "%02X".format(it) }
        return "${cfg.qrcode_url}?p=$params|$hash"
    }

    /** Small XML writer: elements in the order they are written, text escaped. */
    private class Xml {
        private val sb = StringBuilder()

        fun open(name: String, vararg attrs: Pair<String, String>) {
            sb.append('<').append(name)
            attrs.forEach { (k, v) -> sb.append(' ').append(k).append("=\"").append(esc(v)).append('"') }
            sb.append('>')
        }

        fun close(name: String) {
            sb.append("</").append(name).append('>')
        }

        fun el(name: String, value: String) {
            open(name)
            sb.append(esc(value))
            close(name)
        }

        override fun toString(): String = sb.toString()

        private fun esc(s: String): String =
            s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }

    companion object {
        val DH: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

        /** Module 11 check digit of the first 43 digits of an access key. */
        fun checkDigit(base: String): Int {
            var weight = 2
            var sum = 0
            for (i in base.length - 1 downTo 0) {
                sum += (base[i] - '0') * weight
                weight = if (weight == 9) 2 else weight + 1
            }
            val r = sum % 11
            return if (r < 2) 0 else 11 - r
        }
    }
}
