/*
 * Drives ProductServiceBridge the way the products page does: flat JSON strings go in, and JSON
 * replies carrying an ok flag come back. Every accepted save or delete queues a catalog.*.mutate
 * event in the LocalStore outbox, with references between records given by offline uuid.
 * syncEngine starts an ErpStandIn server, marks the tenant paid, logs in, and returns a SyncEngine
 * that tests run by hand. After a sync, tests read the server ids and pending_sync flags back
 * through the bridge and through PdvWebBridge's sales search. tearDown stops the server, if one
 * was started, and the status cache.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.auth.AuthApiClient
import br.com.torlevel.pdvoffline.auth.LoginResult
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.service.ProductOfflineService
import br.com.torlevel.pdvoffline.storage.CatalogMutatePayloadV1
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.stubs.erp.ErpStandIn
import br.com.torlevel.pdvoffline.sync.ErpSyncClient
import br.com.torlevel.pdvoffline.sync.SyncEngine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

/** The "Produtos e Serviços" page's calls, with the flat string-valued JSON the page sends. */
class ProductServiceBridgeTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var store: LocalStore
    private lateinit var posService: PosOfflineService
    private lateinit var bridge: ProductServiceBridge
    /**
     * This stays null until syncEngine starts a server, so tearDown only stops one that exists.
     */
    private var standIn: ErpStandIn? = null
    /**
     * ignoreUnknownKeys lets replies and payloads carry fields that the test does not decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @BeforeEach
    fun setUp() {
        store = LocalStore(dir)
        posService = PosOfflineService(store)
        PdvOfflineAppContext.init(store, posService, "http://127.0.0.1:9", "terminal-teste")
        // The bridge and the sales-side PdvWebBridge share this one store, so catalog saves are
        // visible to sales search.
        bridge = ProductServiceBridge(store, ProductOfflineService(store))
    }

    @AfterEach
    fun tearDown() {
        standIn?.stop()
        stopWorkspaceStatusCache()
    }

    private fun obj(text: String): JsonObject = json.parseToJsonElement(text).jsonObject

    private fun JsonObject.str(key: String): String = getValue(key).jsonPrimitive.content

    private fun JsonObject.int(key: String): Int = getValue(key).jsonPrimitive.int

    /**
     * Asserts that ok is true, comparing the primitive's content with "true", and passes the full
     * reply as the failure message.
     */
    private fun ok(reply: String): JsonObject = obj(reply).also { assertEquals("true", it.str("ok"), reply) }

    private fun product(uuid: String): JsonObject = ok(bridge.getProduct(uuid)).getValue("product").jsonObject

    private fun rows(reply: String): List<JsonObject> = json.parseToJsonElement(reply).jsonArray.map { it.jsonObject }

    /**
     * A new PdvWebBridge is created for each search and called with an empty second argument and
     * false.
     */
    private fun salesSearch(query: String): List<JsonObject> =
        rows(PdvWebBridge(store, posService).searchProducts(query, "", false))

    private fun pendingMutations(): List<Pair<String, CatalogMutatePayloadV1>> =
        store.fetchPendingOutbox().map { it.eventType to json.decodeFromString(CatalogMutatePayloadV1.serializer(), it.payloadJson) }

    /** Login and a sync engine the way PdvOfflineAppContext wires them, but run by hand (no timer). */
    private fun syncEngine(): SyncEngine {
        val erp = ErpStandIn().start().also { standIn = it }
        erp.markTenantPaid()
        val login = AuthApiClient().login(erp.baseUrl, ErpStandIn.DEMO_EMAIL, ErpStandIn.DEMO_PASSWORD)
        assertTrue(login is LoginResult.Success, login.toString())
        val client = ErpSyncClient(baseUrl = erp.baseUrl, jwtToken = (login as LoginResult.Success).token, terminalId = "terminal-teste")
        // The 5-minute interval never comes into play, because tests call syncNow directly.
        return SyncEngine(localStore = store, erpSyncClient = client, interval = 5.minutes)
    }

    /** The page's saveProduct form: every field as a string, references by offline uuid (no server id yet). */
    private fun pageProductJson(name: String, sku: String, category: String = "", unit: String = "", tax: String = "") =
        """{"offlineUuid":"","id":"","name":"$name","sku":"$sku","type":"product","sale_price":"7.50",""" +
            """"purchase_price":"3.20","quantity":"5","is_active":"1","description":"Barra 90 g","image_url":"",""" +
            """"gtin_ean":"7891000000017","ncm":"34011190","cest":"","catalog_ativo":"1","venda_bloqueada":"0",""" +
            """"category_id":"","category_offline_uuid":"$category","unit_id":"","unit_offline_uuid":"$unit",""" +
            """"tax_id":"","tax_offline_uuid":"$tax"}"""

    @Test
    fun `cadastro pela pagina vai ao ERP, volta vinculado com ids remotos e aparece na busca de vendas`() {
        // Each save replies with the offlineUuid it assigned, which the product then references.
        val cat = ok(bridge.saveCategory("""{"offlineUuid":"","id":"","name":"Higiene","type":"0","color":"3366ff"}""")).str("offlineUuid")
        val unit = ok(bridge.saveUnit("""{"offlineUuid":"","id":"","name":"CX"}""")).str("offlineUuid")
        val tax = ok(bridge.saveTax("""{"offlineUuid":"","id":"","name":"ICMS 18","rate":"18"}""")).str("offlineUuid")
        val saved = ok(bridge.saveProduct(pageProductJson("Sabonete Kb", "SAB-KB", cat, unit, tax)))
        assertEquals("create", saved.str("operation"))
        val uuid = saved.str("offlineUuid")

        val queued = pendingMutations()
        // The queue keeps the order of the saves.
        assertEquals(
            listOf("catalog.category.mutate", "catalog.unit.mutate", "catalog.tax.mutate", "catalog.product.mutate"),
            queued.map { it.first },
        )
        val productEvent = queued.last().second
        assertEquals("create", productEvent.operation)
        assertEquals(uuid, productEvent.offline_entity_uuid)
        // Only the three offline uuid references and sale_price are checked; the price travels as
        // the text "7.50".
        assertEquals(mapOf("category_offline_uuid" to cat, "unit_offline_uuid" to unit, "tax_offline_uuid" to tax, "sale_price" to "7.50"),
            productEvent.fields.filterKeys { it.endsWith("_offline_uuid") || it == "sale_price" })
        // Until a sync runs, the product row is marked pending_sync 1, and all four saves count as
        // pending mutations.
        assertEquals(1, product(uuid).int("pending_sync"))
        assertEquals(4, ok(bridge.getModuleStatus()).int("pendingMutations"))

        syncEngine().syncNow()

        assertEquals(0, store.countPendingOutbox())
        assertEquals(0, ok(bridge.getModuleStatus()).int("pendingMutations"))
        val remoteCat = rows(bridge.getCategories()).single { it.str("offlineUuid") == cat }
        val remoteUnit = rows(bridge.getUnits()).single { it.str("offlineUuid") == unit }
        val remoteTax = rows(bridge.getTaxes()).single { it.str("offlineUuid") == tax }
        listOf(remoteCat, remoteUnit, remoteTax).forEach {
            // After the sync, each row has a positive server id and pending_sync 0.
            assertTrue(it.int("id") > 0, it.toString())
            assertEquals(0, it.int("pending_sync"), it.toString())
        }
        assertEquals("18", remoteTax.str("rate"))
        val p = product(uuid)
        val remoteId = p.int("id")
        assertTrue(remoteId > 0)
        assertEquals(0, p.int("pending_sync"))
        // The ERP resolved the references sent by offline uuid; the pull brought them back as its ids.
        assertEquals(remoteCat.int("id"), p.int("category_id"))
        assertEquals(remoteUnit.int("id"), p.int("unit_id"))
        assertEquals(remoteTax.int("id"), p.int("tax_id"))

        // The sales search returns the product under its server id, with the category name and the
        // price parsed as 7.5.
        val hit = salesSearch("Sabonete Kb").single()
        assertEquals(remoteId.toString(), hit.str("id"))
        assertEquals("SAB-KB", hit.str("sku"))
        assertEquals("Higiene", hit.str("cat"))
        assertEquals(7.5, hit.str("price").toDouble())
    }

    @Test
    fun `edicao guarda o que nao foi enviado e exclusao desativa, e as duas chegam ao ERP`() {
        val keep = ok(bridge.saveProduct(pageProductJson("Sabonete Kb", "SAB-KB"))).str("offlineUuid")
        val gone = ok(bridge.saveProduct(pageProductJson("Escova Kb", "ESC-KB"))).str("offlineUuid")
        val engine = syncEngine()
        engine.syncNow()
        val keepId = product(keep).int("id")
        val goneId = product(gone).int("id")
        assertTrue(keepId > 0 && goneId > 0)

        // The update sends only name and sale_price. The sku and purchase_price asserted next are
        // kept from the stored row, and the row goes back to pending_sync 1.
        val edited = ok(bridge.saveProduct("""{"offlineUuid":"$keep","id":"$keepId","name":"Sabonete Kb","sale_price":"9.90"}"""))
        assertEquals("update", edited.str("operation"))
        val p = product(keep)
        assertEquals("9.90", p.str("sale_price"))
        assertEquals("SAB-KB", p.str("sku"))
        // The price is compared as a double, so the stored scale of 3.20 does not matter.
        assertEquals(3.2, p.str("purchase_price").toDouble())
        assertEquals(1, p.int("pending_sync"))

        // The delete replies with the same uuid and keeps the row with is_active 0. The row is
        // hidden from listProducts with "all" and from sales search.
        assertEquals(gone, ok(bridge.deleteProduct(gone)).str("offlineUuid"))
        assertEquals(0, product(gone).int("is_active"))
        assertTrue(rows(bridge.listProducts("", "all")).none { it.str("offlineUuid") == gone })
        assertTrue(salesSearch("Escova Kb").isEmpty())

        val queued = pendingMutations()
        assertEquals(listOf("catalog.product.mutate", "catalog.product.mutate"), queued.map { it.first })
        // The destructuring expects both product events. The update carries the server id and the
        // kept sku; the delete carries the server id and the offline uuid.
        val (update, delete) = queued.map { it.second }
        assertEquals("update" to keepId.toString(), update.operation to update.fields["id"])
        assertEquals("SAB-KB", update.fields["sku"])
        assertEquals("delete" to goneId.toString(), delete.operation to delete.fields["id"])
        assertEquals(gone, delete.offline_entity_uuid)

        engine.syncNow()

        // Both imported by the ERP (an unknown id would come back failed and stay in the queue).
        assertEquals(0, store.countPendingOutbox())
        assertEquals(0, ok(bridge.getModuleStatus()).int("pendingMutations"))
        assertEquals(0, product(keep).int("pending_sync"))
        // After the sync, the sales search shows the edited price, 9.9.
        assertEquals(9.9, salesSearch("Sabonete Kb").single().str("price").toDouble())
        assertTrue(salesSearch("Escova Kb").isEmpty())
    }

    @Test
    fun `aspas, quebra de linha e barra no nome e numero negativo chegam inteiros ao produto`() {
        // The JSON escapes give a name containing a double quote, a newline and a backslash.
        // quantity is swapped for a bare number instead of a quoted string.
        val page = pageProductJson("""Parafuso 1/4\" inox\nA2 \\ 70""", "PAR14").replace(""""quantity":"5"""", """"quantity":-3""")
        val p = product(ok(bridge.saveProduct(page)).str("offlineUuid"))
        assertEquals("Parafuso 1/4\" inox\nA2 \\ 70", p.str("name"))
        // The negative quantity is stored and read back as the text "-3".
        assertEquals("-3", p.str("quantity"))
    }

    @Test
    fun `nome vazio e recusado com a mensagem da ponte e nada entra na fila`() {
        // The reply is compared as exact text, so key order and wording both matter. A
        // whitespace-only name is refused like an empty one.
        assertEquals(
            """{"ok":false,"error":"Informe o nome do produto ou serviço."}""",
            bridge.saveProduct(pageProductJson("  ", "SEM-NOME")),
        )
        assertEquals("""{"ok":false,"error":"Informe o nome da categoria."}""", bridge.saveCategory("""{"offlineUuid":"","id":"","name":""}"""))
        assertEquals("""{"ok":false,"error":"Informe o nome da unidade."}""", bridge.saveUnit("""{"offlineUuid":"","id":"","name":""}"""))
        assertEquals("""{"ok":false,"error":"Informe o nome do imposto."}""", bridge.saveTax("""{"offlineUuid":"","id":"","name":"","rate":"5"}"""))

        // None of the four refusals queued an event or stored a row.
        assertTrue(store.fetchPendingOutbox().isEmpty())
        assertEquals("[]", bridge.listProducts("", "all"))
        assertEquals("[]", bridge.getCategories())
    }
}
