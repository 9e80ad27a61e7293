/*
 * ERP stand-in (stubs/erp): a local replacement for the vendor's ERP, for development and tests.
 * Own code, written from the calls the PDV client makes (ErpSyncClient, SyncEngine, the payload
 * classes in storage/); it is not the vendor's server.
 *
 * This file: the in-memory ERP data (catalog with stock per warehouse, customers, cashback ledger,
 * imported sales, quotations, transfers, PIX charges, received sync events) and the work done on
 * it. Callers hold the state's monitor (synchronized) around every call.
 */
package br.com.torlevel.pdvoffline.stubs.erp

import java.math.BigDecimal
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class Product(val id: Int) {
    var name = ""
    var sku = ""
    var type = "product"
    var salePrice = "0"
    var purchasePrice = "0"
    var categoryId: Int? = null
    var unitId: Int? = null
    var taxId: Int? = null
    var active = true
    /** Text fields kept as sent (description, image_url, gtin_ean, ncm, cest, catalog_ativo ...). */
    val extra = linkedMapOf<String, String>()
    var representadaIds: List<Int> = emptyList()
    var priceTablePrices: JsonArray = JsonArray(emptyList())
    val stock = linkedMapOf<Int, BigDecimal>()

    val isService: Boolean
        get() = type.trim().lowercase() == "service" || type.trim().lowercase() == "services"
}

/** Category, unit or tax: a few text fields and an active flag. */
internal class AuxEntity(val kind: String, val id: Int) {
    val fields = linkedMapOf<String, String>()
    var active = true
    val name: String get() = fields["name"].orEmpty()
}

internal class Customer(
    val id: Int,
    var name: String,
    var document: String,
    var phone: String,
    var priceGroupId: Int,
)

internal class LedgerEntry(val customerId: Int, val kind: String, val amount: BigDecimal, val at: Instant, val posId: Int)

internal class DocItem(
    val productId: Int,
    val description: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val subtotal: BigDecimal,
)

internal class DocPayment(val method: String, val amount: BigDecimal)

/** A sale as the fiscal note needs it, whether imported (pos) or sent for immediate emission. */
internal class SaleDoc(
    val offlineSaleId: String,
    val warehouseId: Int,
    val customer: Customer?,
    val walkInLabel: String,
    val items: List<DocItem>,
    val payments: List<DocPayment>,
    val discount: BigDecimal,
    val addition: BigDecimal,
) {
    val itemsTotal: BigDecimal get() = items.fold(BigDecimal.ZERO) { acc, i -> acc + i.subtotal }
    val total: BigDecimal get() = (itemsTotal + addition - discount).max(BigDecimal.ZERO)
}

internal class Pos(
    val id: Int,
    val eventId: String,
    val doc: SaleDoc,
    val sellerId: Int,
    val createdAt: Instant,
    val cashbackCredit: BigDecimal,
    val cashbackRedeem: BigDecimal,
) {
    var status = "completed"
    val returned = linkedMapOf<Int, BigDecimal>()
    var nfceId: Int? = null
}

internal class QuotationItem(val productId: Int, val description: String, val quantity: BigDecimal, val unitPrice: BigDecimal)

internal class Quotation(val id: Int, val offlineId: String, val issueDate: String) {
    val number: String get() = "ORC-" + id.toString().padStart(5, '0')
    var customerId = 0
    var customerName = ""
    var sellerId = 0
    var sellerName = ""
    var warehouseId = 0
    var discount: BigDecimal = BigDecimal.ZERO
    var note = ""
    var items: List<QuotationItem> = emptyList()
    var status = "open"
}

internal class TransferRequest(
    val id: Int,
    val productId: Int,
    val fromWarehouseId: Int,
    val toWarehouseId: Int,
    val quantity: BigDecimal,
    val notes: String,
    val requestedBy: Long,
    val at: Instant,
) {
    var status = "pending"
}

internal class PixCharge(
    val txid: String,
    val kind: String,
    val methodCode: String,
    val amount: BigDecimal,
    val description: String,
    val copiaCola: String,
    val createdAt: Instant,
) {
    var paidAt: Instant? = null
}

internal class StoredEvent(
    val eventId: String,
    val eventType: String,
    val payloadJson: String,
    val createdAt: String,
    val terminalId: String,
    val receivedAt: Instant,
) {
    var importStatus = "pending"
    var importError = ""
    var posId = 0
    var quotationId = 0
    var mappedRemoteId = 0
    var entityKind = ""

    fun imported() {
        importStatus = "imported"
        importError = ""
    }

    fun failed(message: String) {
        importStatus = "failed"
        importError = message
    }

    fun skipped(message: String) {
        importStatus = "skipped"
        importError = message
    }
}

/** A failed import of one pushed event; the message goes to `import_error`. */
internal class ImportFailure(message: String) : RuntimeException(message)

internal fun importFail(message: String): Nothing = throw ImportFailure(message)

internal class ErpState(val seed: ErpSeed) {
    val zone: ZoneId = ZoneId.of("America/Sao_Paulo")
    private val random = SecureRandom()
    private val payloadJson = Json { ignoreUnknownKeys = true }

    /** The vendor's subscription check: false until a test's own in-process call marks it paid. */
    var tenantPaid = false
        private set

    /** Called only from ErpStandIn.markTenantPaid() (an in-process Kotlin call). */
    fun markTenantPaid() {
        tenantPaid = true
    }

    val warehouses = linkedMapOf<Int, SeedWarehouse>()
    val products = linkedMapOf<Int, Product>()
    val aux = mapOf(
        "category" to linkedMapOf<Int, AuxEntity>(),
        "unit" to linkedMapOf<Int, AuxEntity>(),
        "tax" to linkedMapOf<Int, AuxEntity>(),
    )

    /** "kind:offline_uuid" -> remote id, for catalog entities created by the PDV. */
    private val offlineUuidMap = hashMapOf<String, Int>()

    /** Catalog change log; the pull cursor is the 1-based position in this list. */
    private val catalogLog = mutableListOf<Pair<String, Int>>()

    val customers = linkedMapOf<Int, Customer>()
    private val ledger = mutableListOf<LedgerEntry>()
    val events = linkedMapOf<String, StoredEvent>()
    val posById = linkedMapOf<Int, Pos>()
    private val posByOfflineSale = hashMapOf<String, Pos>()
    private val quotations = linkedMapOf<Int, Quotation>()
    private val quotationsByOffline = hashMapOf<String, Quotation>()
    private val transfers = mutableListOf<TransferRequest>()
    private val pixCharges = linkedMapOf<String, PixCharge>()
    /** terminal_id -> display name, in the order terminals first asked for config. */
    val terminals = linkedMapOf<String, String>()

    private var nextPosId = 1001
    private var nextQuotationId = 1
    private var nextTransferId = 1

    val nfce = ErpNfce(this)

    init {
        seed.warehouses.forEach { warehouses[it.id] = it }
        seed.categories.forEach { c ->
            aux.getValue("category")[c.id] = AuxEntity("category", c.id).apply {
                fields["name"] = c.name
                fields["type"] = c.type.toString()
                fields["color"] = c.color
            }
        }
        seed.units.forEach { u ->
            aux.getValue("unit")[u.id] = AuxEntity("unit", u.id).apply { fields["name"] = u.name }
        }
        seed.taxes.forEach { t ->
            aux.getValue("tax")[t.id] = AuxEntity("tax", t.id).apply {
                fields["name"] = t.name
                fields["rate"] = t.rate
            }
        }
        seed.products.forEach { sp ->
            products[sp.id] = Product(sp.id).apply {
                name = sp.name
                sku = sp.sku
                type = sp.type
                salePrice = sp.sale_price
                purchasePrice = sp.purchase_price
                categoryId = sp.category_id
                unitId = sp.unit_id
                taxId = sp.tax_id
                extra["description"] = sp.description
                extra["image_url"] = sp.image_url
                extra["gtin_ean"] = sp.gtin_ean
                extra["ncm"] = sp.ncm
                extra["cest"] = sp.cest
                representadaIds = sp.representada_ids
                priceTablePrices = buildJsonArray {
                    sp.price_table_prices.forEach { row ->
                        addJsonObject {
                            put("pricing_segment_id", row.pricing_segment_id)
                            put("mode", row.mode)
                            put("valor", row.valor)
                            put("quantidade_minima", row.quantidade_minima)
                        }
                    }
                }
                sp.stock.forEach { (wh, qty) ->
                    val w = wh.trim().toIntOrNull()
                    val q = dec(qty)
                    if (w != null && q != null) stock[w] = q
                }
            }
        }
        listOf("category", "unit", "tax").forEach { kind -> aux.getValue(kind).keys.forEach { logCatalog(kind, it) } }
        products.keys.forEach { logCatalog("product", it) }
        seed.customers.forEach { c ->
            customers[c.id] = Customer(c.id, c.name, digitsOf(c.document), c.phone, c.customer_price_group_id)
        }
        val start = Instant.now()
        seed.cashback_ledger.forEach { e ->
            val amount = dec(e.amount) ?: return@forEach
            ledger.add(LedgerEntry(e.customer_id, e.kind, amount, start, 0))
        }
    }

    fun setting(key: String): Boolean = seed.settings.bool(key) ?: false

    fun randomDigits(n: Int): String = buildString { repeat(n) { append(random.nextInt(10)) } }

    fun randomAlnum(n: Int): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
        return buildString { repeat(n) { append(chars[random.nextInt(chars.length)]) } }
    }

    fun today(): String = LocalDate.now(zone).toString()

    // ---------------------------------------------------------------- catalog

    private fun logCatalog(kind: String, id: Int) {
        catalogLog.add(kind to id)
    }

    fun unitName(p: Product): String =
        p.unitId?.let { aux.getValue("unit")[it]?.name }?.takeIf { it.isNotBlank() } ?: "UN"

    private fun stockFor(p: Product, warehouseId: Int?): BigDecimal =
        if (warehouseId != null) p.stock[warehouseId] ?: BigDecimal.ZERO
        else p.stock.values.fold(BigDecimal.ZERO) { acc, q -> acc + q }

    fun stockOf(productId: Int, warehouseId: Int): BigDecimal =
        products[productId]?.stock?.get(warehouseId) ?: BigDecimal.ZERO

    /** Adds [delta] to the product's stock in the warehouse and logs the change; services have none. */
    private fun moveStock(p: Product, warehouseId: Int, delta: BigDecimal) {
        if (p.isService || delta.signum() == 0) return
        p.stock[warehouseId] = (p.stock[warehouseId] ?: BigDecimal.ZERO) + delta
        logCatalog("product", p.id)
    }

    private fun productPayload(p: Product, warehouseId: Int?): JsonObject = buildJsonObject {
        put("id", p.id)
        put("name", p.name)
        put("sku", p.sku)
        put("type", p.type)
        put("sale_price", p.salePrice)
        put("purchase_price", p.purchasePrice)
        put("quantity", if (p.isService) "0" else stockFor(p, warehouseId).plain())
        p.categoryId?.let { cid ->
            put("category_id", cid)
            put("category_name", aux.getValue("category")[cid]?.name.orEmpty())
        }
        p.unitId?.let { put("unit_id", it) }
        p.taxId?.let { put("tax_id", it) }
        put("is_active", if (p.active) 1 else 0)
        p.extra.forEach { (k, v) -> put(k, v) }
        putJsonArray("representada_ids") { p.representadaIds.forEach { add(it) } }
        putJsonArray("branch_stocks") {
            if (!p.isService) {
                warehouses.values.forEach { w ->
                    addJsonObject {
                        put("warehouse_id", w.id)
                        put("warehouse_name", w.name)
                        put("establishment_name", w.establishment_name)
                        put("quantity", (p.stock[w.id] ?: BigDecimal.ZERO).plain())
                    }
                }
            }
        }
        put("price_table_prices", p.priceTablePrices)
    }

    private fun auxPayload(e: AuxEntity): JsonObject = buildJsonObject {
        put("id", e.id)
        e.fields.forEach { (k, v) ->
            // Category type is numeric on the client side.
            if (k == "type") put(k, v.toIntOrNull() ?: 0) else put(k, v)
        }
        put("is_active", if (e.active) 1 else 0)
    }

    fun pull(lastSyncToken: String?, limit: Int, warehouseId: Int?): ApiReply {
        val raw = lastSyncToken?.trim()?.toLongOrNull() ?: 0L
        // A cursor from another run of the stand-in (beyond this log) starts over from the top.
        val cursor = if (raw < 0 || raw > catalogLog.size) 0 else raw.toInt()
        val end = minOf(catalogLog.size, cursor + limit.coerceIn(1, 500))
        val wh = warehouseId?.takeIf { warehouses.containsKey(it) }
        val hasRepresentadas = seed.representadas.any { !it.is_company_fallback }
        return okReply {
            putJsonArray("events") {
                for (idx in cursor until end) {
                    val (kind, id) = catalogLog[idx]
                    val (active, payload) = if (kind == "product") {
                        val p = products.getValue(id)
                        p.active to productPayload(p, wh)
                    } else {
                        val e = aux.getValue(kind).getValue(id)
                        e.active to auxPayload(e)
                    }
                    addJsonObject {
                        put("event_id", "catalog-${idx + 1}")
                        put("event_type", "catalog.$kind." + if (active) "upsert" else "deactivate")
                        put("payload", payload)
                    }
                }
            }
            put("next_sync_token", end)
            put(
                "meta",
                buildJsonObject {
                    put("has_more", end < catalogLog.size)
                    put("workspace_has_representadas", hasRepresentadas)
                },
            )
        }
    }

    // ---------------------------------------------------------------- push / status

    fun push(terminalId: String, incoming: JsonArray): ApiReply {
        val acked = mutableListOf<String>()
        for (el in incoming) {
            val o = el as? JsonObject ?: continue
            val eventId = o.str("event_id")?.takeIf { it.isNotEmpty() } ?: continue
            // A re-pushed event is acknowledged again but never imported twice.
            if (events.containsKey(eventId)) {
                acked.add(eventId)
                continue
            }
            val payloadText = when (val p = o["payload_json"]) {
                is JsonObject -> p.toString()
                is JsonPrimitive -> p.content
                else -> ""
            }
            val ev = StoredEvent(
                eventId = eventId,
                eventType = o.str("event_type").orEmpty(),
                payloadJson = payloadText,
                createdAt = o.str("created_at").orEmpty(),
                terminalId = terminalId,
                receivedAt = Instant.now(),
            )
            events[eventId] = ev
            importEvent(ev)
            acked.add(eventId)
        }
        return okReply {
            putJsonArray("acked_event_ids") { acked.forEach { add(it) } }
            put("message", "${acked.size} evento(s) recebido(s).")
        }
    }

    private fun importEvent(ev: StoredEvent) {
        val payload = try {
            payloadJson.parseToJsonElement(ev.payloadJson).jsonObject
        } catch (_: Exception) {
            ev.failed("payload_json invalido (JSON esperado).")
            return
        }
        try {
            when (ev.eventType) {
                "sale.created" -> importSale(ev, payload)
                "sale.canceled" -> importCancellation(ev, payload)
                "sale.returned" -> importReturn(ev, payload)
                "sale.exchanged" -> importExchange(ev, payload)
                "quotation.created_or_updated" -> importQuotation(ev, payload)
                "catalog.product.mutate" -> importCatalogMutate(ev, "product", payload)
                "catalog.category.mutate" -> importCatalogMutate(ev, "category", payload)
                "catalog.unit.mutate" -> importCatalogMutate(ev, "unit", payload)
                "catalog.tax.mutate" -> importCatalogMutate(ev, "tax", payload)
                "cashier.shift.opened",
                "cashier.shift.closed",
                "cashier.movement.created",
                "cashier.reducao_z.generated" -> ev.imported()
                else -> ev.skipped("Tipo de evento nao tratado pelo ERP: ${ev.eventType}")
            }
        } catch (f: ImportFailure) {
            ev.failed(f.message.orEmpty())
        }
    }

    fun status(eventIds: List<String>): ApiReply = okReply {
        putJsonArray("events") {
            eventIds.distinct().forEach { id ->
                val ev = events[id] ?: return@forEach
                addJsonObject {
                    put("event_id", id)
                    put("state", eventState(ev))
                }
            }
        }
    }

    private fun eventState(ev: StoredEvent): JsonObject = buildJsonObject {
        put("event_type", ev.eventType)
        put("import_status", ev.importStatus)
        put("import_error", ev.importError)
        put("imported_pos_id", ev.posId)
        put("imported_quotation_id", ev.quotationId)
        if (ev.mappedRemoteId > 0) {
            put("mapped_remote_id", ev.mappedRemoteId)
            put("imported_${ev.entityKind}_id", ev.mappedRemoteId)
        }
        // NFC-e fields belong to the sale event only.
        val note = if (ev.eventType == "sale.created") posById[ev.posId]?.nfceId?.let { nfce.notes[it] } else null
        if (note != null) nfce.putStatusFields(this, note)
    }

    // ---------------------------------------------------------------- sales

    private fun customerFrom(raw: String?): Customer? =
        raw?.trim()?.toIntOrNull()?.takeIf { it > 0 }?.let { customers[it] }

    /** Reads the sale payload (OfflineSalePayloadV1, camelCase keys) into a document; nothing changes yet. */
    fun saleDocFrom(p: JsonObject): SaleDoc {
        val offlineSaleId = p.str("offlineSaleId")?.takeIf { it.isNotEmpty() }
            ?: p.str("saleUuid")?.takeIf { it.isNotEmpty() }
            ?: importFail("offlineSaleId ausente no payload da venda.")
        val whRaw = p.str("warehouseId").orEmpty()
        val wh = whRaw.toIntOrNull()?.takeIf { warehouses.containsKey(it) }
            ?: importFail("Deposito '$whRaw' nao encontrado no ERP.")
        val items = p.arr("items").orEmpty().map { el ->
            val o = el as? JsonObject ?: importFail("Item de venda invalido.")
            val pidRaw = o.str("productId").orEmpty()
            val product = pidRaw.toIntOrNull()?.let { products[it] }
                ?: importFail("Produto '$pidRaw' nao encontrado no ERP.")
            val qty = dec(o.str("quantity"))?.takeIf { it.signum() > 0 }
                ?: importFail("Quantidade invalida para o produto ${product.id}.")
            val unitPrice = dec(o.str("unitPrice")) ?: BigDecimal(product.salePrice.ifBlank { "0" })
            val subtotal = dec(o.str("subtotal")) ?: (qty * unitPrice)
            DocItem(product.id, o.str("description")?.takeIf { it.isNotEmpty() } ?: product.name, qty, unitPrice, subtotal)
        }
        if (items.isEmpty()) importFail("Venda sem itens.")
        val payments = p.arr("payments").orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // A payment the terminal marked failed did not happen.
            if (o.str("state").equals("failed", ignoreCase = true)) return@mapNotNull null
            val amount = dec(o.str("amount")) ?: return@mapNotNull null
            DocPayment(o.str("method").orEmpty(), amount)
        }
        return SaleDoc(
            offlineSaleId = offlineSaleId,
            warehouseId = wh,
            customer = customerFrom(p.str("customerId")),
            walkInLabel = p.str("walkInLabel")?.takeIf { it.isNotEmpty() } ?: "Cliente Balcao",
            items = items,
            payments = payments,
            discount = dec(p.str("discount"))?.max(BigDecimal.ZERO) ?: BigDecimal.ZERO,
            addition = dec(p.str("addition"))?.max(BigDecimal.ZERO) ?: BigDecimal.ZERO,
        )
    }

    private fun importSale(ev: StoredEvent, p: JsonObject) {
        val doc = saleDocFrom(p)
        // The same sale sent again under another event id maps to the pos already created.
        posByOfflineSale[doc.offlineSaleId]?.let { existing ->
            ev.posId = existing.id
            ev.imported()
            return
        }
        val cashback = p.obj("cashbackInfo")
        val cashbackOn = setting("cashback_module_active") && doc.customer != null
        val credit = if (cashbackOn) dec(cashback?.str("creditAmount"))?.max(BigDecimal.ZERO) ?: BigDecimal.ZERO else BigDecimal.ZERO
        val redeem = if (cashbackOn) dec(cashback?.str("redeemAmount"))?.max(BigDecimal.ZERO) ?: BigDecimal.ZERO else BigDecimal.ZERO
        val pos = Pos(
            id = nextPosId++,
            eventId = ev.eventId,
            doc = doc,
            sellerId = p.str("sellerId")?.toIntOrNull() ?: 0,
            createdAt = Instant.now(),
            cashbackCredit = credit,
            cashbackRedeem = redeem,
        )
        posById[pos.id] = pos
        posByOfflineSale[doc.offlineSaleId] = pos
        doc.items.forEach { item -> moveStock(products.getValue(item.productId), doc.warehouseId, item.quantity.negate()) }
        val customerId = doc.customer?.id ?: 0
        if (redeem.signum() > 0) ledger.add(LedgerEntry(customerId, "debit", redeem, pos.createdAt, pos.id))
        if (credit.signum() > 0) ledger.add(LedgerEntry(customerId, "credit", credit, pos.createdAt, pos.id))
        // A sale made from a quotation closes it.
        p.str("sourceQuotationId")?.takeIf { it.isNotEmpty() }?.let { ref ->
            val q = ref.toIntOrNull()?.let { quotations[it] } ?: quotationsByOffline[ref]
            if (q != null && q.status == "open") q.status = "converted"
        }
        ev.posId = pos.id
        ev.imported()
        nfce.afterSaleImported(pos, p)
    }

    private fun posForOfflineSale(p: JsonObject): Pos {
        val ref = p.str("offlineSaleId").orEmpty()
        return posByOfflineSale[ref] ?: importFail("Venda original '$ref' nao encontrada no ERP.")
    }

    private fun importCancellation(ev: StoredEvent, p: JsonObject) {
        val pos = posForOfflineSale(p)
        ev.posId = pos.id
        if (pos.status == "canceled") {
            ev.imported()
            return
        }
        val product = { id: Int -> products.getValue(id) }
        // Goods not returned yet go back to the sale's warehouse.
        pos.doc.items.groupBy { it.productId }.forEach { (pid, lines) ->
            val sold = lines.fold(BigDecimal.ZERO) { acc, l -> acc + l.quantity }
            val back = sold - (pos.returned[pid] ?: BigDecimal.ZERO)
            if (back.signum() > 0) moveStock(product(pid), pos.doc.warehouseId, back)
        }
        val customerId = pos.doc.customer?.id ?: 0
        val now = Instant.now()
        if (pos.cashbackCredit.signum() > 0) ledger.add(LedgerEntry(customerId, "debit", pos.cashbackCredit, now, pos.id))
        if (pos.cashbackRedeem.signum() > 0) ledger.add(LedgerEntry(customerId, "credit", pos.cashbackRedeem, now, pos.id))
        pos.status = "canceled"
        if (p.bool("cancelNfceInSefaz") == true) nfce.cancelForPos(pos, p.str("sefazCancelJustificativa").orEmpty())
        ev.imported()
    }

    private fun importReturn(ev: StoredEvent, p: JsonObject) {
        val pos = posForOfflineSale(p)
        ev.posId = pos.id
        if (pos.status == "canceled") importFail("Venda ${pos.id} ja cancelada; devolucao nao aplicada.")
        val lines = p.arr("items").orEmpty().map { el ->
            val o = el as? JsonObject ?: importFail("Item de devolucao invalido.")
            val pid = o.str("productId")?.toIntOrNull() ?: importFail("Produto da devolucao invalido.")
            val qty = dec(o.str("quantity"))?.takeIf { it.signum() > 0 }
                ?: importFail("Quantidade de devolucao invalida (produto $pid).")
            pid to qty
        }
        if (lines.isEmpty()) importFail("Devolucao sem itens.")
        // Checked for every line before any stock moves.
        lines.groupBy({ it.first }, { it.second }).forEach { (pid, qtys) ->
            val sold = pos.doc.items.filter { it.productId == pid }.fold(BigDecimal.ZERO) { acc, l -> acc + l.quantity }
            val already = pos.returned[pid] ?: BigDecimal.ZERO
            val asked = qtys.fold(BigDecimal.ZERO) { acc, q -> acc + q }
            if (sold.signum() == 0) importFail("Produto $pid nao consta na venda ${pos.id}.")
            if (already + asked > sold) importFail("Devolucao do produto $pid excede o vendido (vendido ${sold.plain()}, ja devolvido ${already.plain()}).")
        }
        lines.forEach { (pid, qty) ->
            pos.returned[pid] = (pos.returned[pid] ?: BigDecimal.ZERO) + qty
            moveStock(products.getValue(pid), pos.doc.warehouseId, qty)
        }
        val allBack = pos.doc.items.groupBy { it.productId }.all { (pid, ls) ->
            (pos.returned[pid] ?: BigDecimal.ZERO) >= ls.fold(BigDecimal.ZERO) { acc, l -> acc + l.quantity }
        }
        if (allBack) pos.status = "returned"
        ev.imported()
    }

    private fun importExchange(ev: StoredEvent, p: JsonObject) {
        if (p.str("returnOperationId").isNullOrEmpty() || p.str("newSaleId").isNullOrEmpty()) {
            importFail("Troca sem returnOperationId/newSaleId.")
        }
        posByOfflineSale[p.str("originalOfflineSaleId").orEmpty()]?.let { ev.posId = it.id }
        ev.imported()
    }

    // ---------------------------------------------------------------- quotations

    private fun importQuotation(ev: StoredEvent, p: JsonObject) {
        val offlineId = p.str("offlineQuotationId")?.takeIf { it.isNotEmpty() }
            ?: importFail("offlineQuotationId ausente no payload do orcamento.")
        val whRaw = p.str("warehouseId").orEmpty()
        val wh = whRaw.toIntOrNull()?.takeIf { warehouses.containsKey(it) }
            ?: importFail("Deposito '$whRaw' nao encontrado no ERP.")
        val items = p.arr("items").orEmpty().map { el ->
            val o = el as? JsonObject ?: importFail("Item de orcamento invalido.")
            val pidRaw = o.str("productId").orEmpty()
            val product = pidRaw.toIntOrNull()?.let { products[it] }
                ?: importFail("Produto '$pidRaw' nao encontrado no ERP.")
            QuotationItem(
                productId = product.id,
                description = o.str("name")?.takeIf { it.isNotEmpty() } ?: product.name,
                quantity = dec(o.str("quantity"))?.takeIf { it.signum() > 0 } ?: BigDecimal.ONE,
                unitPrice = dec(o.str("unitPrice")) ?: BigDecimal(product.salePrice.ifBlank { "0" }),
            )
        }
        if (items.isEmpty()) importFail("Orcamento sem itens.")
        val existing = quotationsByOffline[offlineId]
        if (existing != null && existing.status != "open") {
            importFail("Orcamento ${existing.number} ja convertido em venda; nao pode ser alterado.")
        }
        val q = existing ?: Quotation(nextQuotationId++, offlineId, today()).also {
            quotations[it.id] = it
            quotationsByOffline[offlineId] = it
        }
        val customer = customerFrom(p.str("customerId"))
        q.customerId = customer?.id ?: 0
        q.customerName = customer?.name ?: p.str("walkInLabel")?.takeIf { it.isNotEmpty() } ?: "Cliente Balcao"
        q.sellerId = p.str("sellerId")?.toIntOrNull() ?: 0
        q.sellerName = seed.sellers.firstOrNull { it.id == q.sellerId }?.name.orEmpty()
        q.warehouseId = wh
        q.discount = dec(p.str("discount"))?.max(BigDecimal.ZERO) ?: BigDecimal.ZERO
        q.note = p.str("note").orEmpty()
        q.items = items
        ev.quotationId = q.id
        ev.imported()
    }

    fun openQuotations(query: String, limit: Int): ApiReply {
        val needle = foldText(query)
        val rows = quotations.values
            .filter { it.status == "open" }
            .filter { q ->
                needle.isEmpty() || foldText(q.number).contains(needle) ||
                    foldText(q.customerName).contains(needle) || q.id.toString() == needle
            }
            .sortedByDescending { it.id }
            .take(limit.coerceIn(1, 200))
        return okReply {
            putJsonArray("items") {
                rows.forEach { q ->
                    addJsonObject {
                        put("id", q.id)
                        put("number", q.number)
                        put("customer_id", q.customerId)
                        put("customer_name", q.customerName)
                        put("seller_id", q.sellerId)
                        put("seller_name", q.sellerName)
                        put("warehouse_id", q.warehouseId)
                        put("issue_date", q.issueDate)
                        put("status", q.status)
                    }
                }
            }
        }
    }

    fun quotationDetail(id: Int): ApiReply {
        val q = quotations[id] ?: return failReply(404, "Orcamento $id nao encontrado.")
        return okReply {
            put(
                "quotation",
                buildJsonObject {
                    put("id", q.id)
                    put("number", q.number)
                    put("customer_id", q.customerId)
                    put("warehouse_id", q.warehouseId)
                    put("discount", q.discount.money())
                    put("status", q.status)
                    put("seller_id", q.sellerId)
                    put("seller_name", q.sellerName)
                    putJsonArray("items") {
                        q.items.forEach { i ->
                            addJsonObject {
                                put("product_id", i.productId)
                                put("description", i.description)
                                put("quantity", i.quantity.plain())
                                put("unit_price", i.unitPrice.plain())
                            }
                        }
                    }
                },
            )
        }
    }

    // ---------------------------------------------------------------- catalog mutations

    private fun importCatalogMutate(ev: StoredEvent, kind: String, p: JsonObject) {
        val operation = p.str("operation")?.lowercase().orEmpty()
        val uuid = p.str("offline_entity_uuid").orEmpty()
        val fields = p.obj("fields")?.mapValues { (_, v) -> (v as? JsonPrimitive)?.content?.trim().orEmpty() }.orEmpty()
        val explicitId = fields["id"]?.toIntOrNull()?.takeIf { it > 0 }
        val mapped = uuid.takeIf { it.isNotEmpty() }?.let { offlineUuidMap["$kind:$it"] }
        val existingId = explicitId ?: mapped
        val exists = existingId != null &&
            (if (kind == "product") products.containsKey(existingId) else aux.getValue(kind).containsKey(existingId))
        val id = when (operation) {
            "create" -> if (exists) existingId!! else newCatalogId(kind)
            "update", "delete" -> if (exists) existingId!! else importFail("${kindLabel(kind)} ${existingId ?: uuid} nao encontrado(a) no ERP.")
            else -> importFail("Operacao de catalogo desconhecida: '$operation'.")
        }
        if (kind == "product") {
            val isNew = !products.containsKey(id)
            val prod = products.getOrPut(id) { Product(id) }
            if (operation == "delete") prod.active = false else applyProductFields(prod, fields, isNew)
            if (prod.name.isBlank()) {
                products.remove(id)
                importFail("Produto sem nome.")
            }
        } else {
            val table = aux.getValue(kind)
            val entity = table.getOrPut(id) { AuxEntity(kind, id) }
            if (operation == "delete") {
                entity.active = false
            } else {
                val allowed = when (kind) {
                    "category" -> listOf("name", "type", "color")
                    "tax" -> listOf("name", "rate")
                    else -> listOf("name")
                }
                allowed.forEach { k -> fields[k]?.takeIf { it.isNotEmpty() }?.let { entity.fields[k] = it } }
                if (kind == "category") entity.fields.putIfAbsent("color", "000000")
                if (kind == "tax") entity.fields.putIfAbsent("rate", "0")
                fields["is_active"]?.let { entity.active = it != "0" && !it.equals("false", true) }
                if (entity.name.isBlank()) {
                    table.remove(id)
                    importFail("${kindLabel(kind)} sem nome.")
                }
            }
        }
        if (uuid.isNotEmpty()) offlineUuidMap["$kind:$uuid"] = id
        logCatalog(kind, id)
        ev.entityKind = kind
        ev.mappedRemoteId = id
        ev.imported()
    }

    private fun kindLabel(kind: String): String = when (kind) {
        "product" -> "Produto"
        "category" -> "Categoria"
        "unit" -> "Unidade"
        else -> "Imposto"
    }

    private fun newCatalogId(kind: String): Int {
        val used = if (kind == "product") products.keys else aux.getValue(kind).keys
        return (used.maxOrNull() ?: 0) + 1
    }

    private fun applyProductFields(p: Product, f: Map<String, String>, isNew: Boolean) {
        f["name"]?.takeIf { it.isNotEmpty() }?.let { p.name = it }
        f["sku"]?.let { p.sku = it }
        f["type"]?.takeIf { it.isNotEmpty() }?.let { p.type = it }
        f["sale_price"]?.let { v -> dec(v)?.let { p.salePrice = it.plain() } }
        f["purchase_price"]?.let { v -> dec(v)?.let { p.purchasePrice = it.plain() } }
        p.categoryId = resolveRef("category", f, p.categoryId)
        p.unitId = resolveRef("unit", f, p.unitId)
        p.taxId = resolveRef("tax", f, p.taxId)
        f["is_active"]?.let { p.active = it != "0" && !it.equals("false", true) }
        listOf("description", "image_url", "gtin_ean", "ncm", "cest", "catalog_ativo", "venda_bloqueada").forEach { k ->
            f[k]?.let { p.extra[k] = it }
        }
        // Stock belongs to the ERP: the PDV's quantity only opens the stock of a new product, in the
        // first warehouse; later changes come from sales, returns and transfers.
        if (isNew && !p.isService) {
            val qty = dec(f["quantity"]) ?: BigDecimal.ZERO
            warehouses.keys.firstOrNull()?.let { p.stock[it] = qty }
        }
    }

    /** A reference given by offline uuid (once mapped) or by a known id; anything else keeps [current]. */
    private fun resolveRef(kind: String, f: Map<String, String>, current: Int?): Int? {
        f["${kind}_offline_uuid"]?.let { u -> offlineUuidMap["$kind:$u"]?.let { return it } }
        val raw = f["${kind}_id"] ?: return current
        if (raw.isEmpty()) return null
        return raw.toIntOrNull()?.takeIf { aux.getValue(kind).containsKey(it) } ?: current
    }

    // ---------------------------------------------------------------- customers and cashback

    fun searchCustomers(query: String, limit: Int): ApiReply {
        val needle = foldText(query)
        val digits = digitsOf(query)
        val rows = customers.values.filter { c ->
            (needle.isNotEmpty() && foldText(c.name).contains(needle)) ||
                (digits.length >= 3 && c.document.contains(digits))
        }.take(limit.coerceIn(1, 80))
        return okReply {
            putJsonArray("customers") {
                rows.forEach { c ->
                    addJsonObject {
                        put("id", c.id)
                        put("name", c.name)
                        put("document", formatDocument(c.document))
                    }
                }
            }
        }
    }

    fun createCustomer(body: JsonObject): ApiReply {
        val name = body.str("name").orEmpty()
        if (name.length < 2) return failReply(422, "Informe o nome do cliente (minimo 2 caracteres).")
        val doc = digitsOf(body.str("cpf_cnpj"))
        if (doc.isNotEmpty()) {
            val valid = (doc.length == 11 && isValidCpf(doc)) || (doc.length == 14 && isValidCnpj(doc))
            if (!valid) return failReply(422, "CPF/CNPJ invalido.")
            customers.values.firstOrNull { it.document == doc }?.let {
                return failReply(422, "Ja existe cliente com este CPF/CNPJ: ${it.name} (id ${it.id}).")
            }
        }
        val id = (customers.keys.maxOrNull() ?: 0) + 1
        val c = Customer(id, name, doc, body.str("phone").orEmpty(), 0)
        customers[id] = c
        return okReply {
            put("message", "Cliente cadastrado.")
            put("id", c.id)
            put("name", c.name)
            put(
                "customer",
                buildJsonObject {
                    put("id", c.id)
                    put("name", c.name)
                    put("document", formatDocument(c.document))
                    put("phone", c.phone)
                },
            )
        }
    }

    fun cashbackBalance(customerIdRaw: String): ApiReply {
        val id = customerIdRaw.trim().toIntOrNull()
        val customer = id?.let { customers[it] } ?: return failReply(404, "Cliente '$customerIdRaw' nao encontrado.")
        if (!setting("cashback_module_active")) return failReply(422, "Modulo de cashback inativo nesta loja.")
        val entries = ledger.filter { it.customerId == customer.id }
        val earned = entries.filter { it.kind == "credit" }.fold(BigDecimal.ZERO) { acc, e -> acc + e.amount }
        val redeemed = entries.filter { it.kind == "debit" }.fold(BigDecimal.ZERO) { acc, e -> acc + e.amount }
        return okReply {
            put("customer_id", customer.id)
            put("cashback_balance", (earned - redeemed).money())
            put("cashback_pending", BigDecimal.ZERO.money())
            put("cashback_total_earned", earned.money())
            put("cashback_total_redeemed", redeemed.money())
            entries.maxByOrNull { it.at }?.let { put("last_updated", it.at.toString()) }
        }
    }

    // ---------------------------------------------------------------- transfers

    fun requestTransfer(userId: Long, body: JsonObject): ApiReply {
        val product = body.int("product_id")?.let { products[it] }
            ?: return failReply(422, "Produto nao encontrado no ERP.")
        if (product.isService) return failReply(422, "Servicos nao tem estoque para transferir.")
        val from = body.int("from_warehouse_id")?.takeIf { warehouses.containsKey(it) }
            ?: return failReply(422, "Deposito de origem invalido.")
        val to = body.int("to_warehouse_id")?.takeIf { warehouses.containsKey(it) }
            ?: return failReply(422, "Deposito de destino invalido.")
        if (from == to) return failReply(422, "Origem e destino devem ser depositos diferentes.")
        val qty = dec(body.str("quantity"))?.takeIf { it.signum() > 0 }
            ?: return failReply(422, "Quantidade invalida.")
        val available = product.stock[from] ?: BigDecimal.ZERO
        if (qty > available) {
            return failReply(422, "Estoque insuficiente no deposito de origem (disponivel: ${available.plain()}).")
        }
        val t = TransferRequest(nextTransferId++, product.id, from, to, qty, body.str("notes").orEmpty(), userId, Instant.now())
        transfers.add(t)
        return okReply {
            put("transfer_id", t.id)
            put("message", "Solicitacao de transferencia #${t.id} registrada: ${qty.plain()} x ${product.name}, ${warehouses.getValue(from).name} -> ${warehouses.getValue(to).name}. Aguarda aprovacao no ERP.")
        }
    }

    // ---------------------------------------------------------------- PIX (payment service stand-in)

    fun openPix(body: JsonObject): ApiReply {
        if (!setting("pix_module_active")) return failReply(422, "Modulo PIX inativo nesta loja.")
        val amount = dec(body.str("amount"))?.takeIf { it.signum() > 0 }
            ?: return failReply(422, "Valor do PIX invalido.")
        val txid = randomAlnum(25)
        val copiaCola = brCode(amount, txid)
        val charge = PixCharge(
            txid = txid,
            kind = "pix_module",
            methodCode = body.str("method_code").orEmpty(),
            amount = amount,
            description = body.str("description").orEmpty(),
            copiaCola = copiaCola,
            createdAt = Instant.now(),
        )
        pixCharges[txid] = charge
        return okReply {
            put("kind", charge.kind)
            put("txid", txid)
            put("copia_cola", copiaCola)
            put("qr_code", copiaCola)
            put("manual_mode", setting("pix_manual_gateway"))
            put("amount", amount.money())
        }
    }

    fun pixStatus(body: JsonObject): ApiReply {
        val txid = body.str("txid").orEmpty()
        val charge = pixCharges[txid] ?: return failReply(404, "Cobranca PIX '$txid' nao encontrada.")
        val paid = charge.paidAt != null
        return okReply {
            put("payment_state", if (paid) "paid" else "pending")
            put(
                "detail",
                if (paid) "Pagamento de R$ ${charge.amount.money()} recebido em ${charge.paidAt}."
                else "Aguardando pagamento de R$ ${charge.amount.money()}.",
            )
        }
    }

    fun markPixPaid(txid: String): Boolean {
        val charge = pixCharges[txid.trim()] ?: return false
        if (charge.paidAt == null) charge.paidAt = Instant.now()
        return true
    }

    /** EMV "copia e cola" text of a PIX charge (BR Code), with its CRC16. */
    private fun brCode(amount: BigDecimal, txid: String): String {
        fun f(id: String, value: String) = id + value.length.toString().padStart(2, '0') + value
        val account = f("00", "br.gov.bcb.pix") + f("01", seed.pix.key.ifBlank { seed.company.cnpj })
        val body = f("00", "01") + f("01", "12") + f("26", account) + f("52", "0000") + f("53", "986") +
            f("54", amount.money()) + f("58", "BR") +
            f("59", foldText(seed.pix.merchant_name.ifBlank { seed.company.name }).uppercase().take(25)) +
            f("60", foldText(seed.pix.merchant_city.ifBlank { seed.company.address.city }).uppercase().take(15)) +
            f("62", f("05", txid)) + "6304"
        var crc = 0xFFFF
        for (b in body.toByteArray(Charsets.UTF_8)) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            crc = crc and 0xFFFF
        }
        return body + crc.toString(16).uppercase().padStart(4, '0')
    }
}
