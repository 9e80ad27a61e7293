/*
 * Drives PdvWebBridge the way the sales page does, passing the same JSON strings the page's script
 * builds, against a running ErpStandIn server and a LocalStore in a temporary directory. Each test
 * first calls connect(), which logs in, stores the token, builds a SyncEngine and runs one sync so
 * the catalog, customers, authorizers and page config exist locally. Bridge replies are then
 * parsed and checked, and queued outbox events are decoded straight from LocalStore. A later
 * engine.syncNow() pushes the outbox to the ERP, whose stock, import count and quotation list are
 * read back. tearDown undoes the process-wide state set here: app context, printer targets, sync
 * and the status cache.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.auth.AuthApiClient
import br.com.torlevel.pdvoffline.auth.LocalPayloadCipher
import br.com.torlevel.pdvoffline.auth.LoginResult
import br.com.torlevel.pdvoffline.hardware.LabelPrinter
import br.com.torlevel.pdvoffline.hardware.ReceiptPrinter
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1
import br.com.torlevel.pdvoffline.stubs.erp.ErpStandIn
import br.com.torlevel.pdvoffline.sync.ErpSyncClient
import br.com.torlevel.pdvoffline.sync.SyncEngine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

/** The sales page's calls (pdv-web-ui-template.html), with the JSON the page's JS builds. */
class PdvWebBridgeTest {
    /**
     * JUnit creates a fresh directory for each test, so every test starts with an empty
     * LocalStore, and its printer output files land in that directory.
     */
    @TempDir
    lateinit var dir: Path
    private lateinit var store: LocalStore
    private lateinit var bridge: PdvWebBridge
    private lateinit var erp: ErpStandIn
    private lateinit var engine: SyncEngine
    /**
     * Lenient parser for bridge replies and outbox payloads, which may carry keys that
     * OfflineSalePayloadV1 or these checks do not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @BeforeEach
    fun setUp() {
        // A new ErpStandIn for each test; its baseUrl feeds the app context and every client built
        // in connect().
        erp = ErpStandIn().start()
        store = LocalStore(dir)
        val posService = PosOfflineService(store)
        // PdvOfflineAppContext is process-wide, so it is re-initialised with this test's store
        // before the bridge is built, and tearDown stops its sync.
        PdvOfflineAppContext.init(store, posService, erp.baseUrl, "terminal-teste")
        bridge = PdvWebBridge(store, posService)
    }

    @AfterEach
    fun tearDown() {
        // Printer targets are global and may point into this test's temporary directory; clearing
        // them keeps a later test from writing there.
        ReceiptPrinter.configurePrinterTargets(null, null, null)
        PdvOfflineAppContext.stopSync()
        erp.stop()
        stopWorkspaceStatusCache()
    }

    /** Login, stored token and a sync engine as PdvOfflineAppContext wires them (run by hand, no timer); first sync; warehouse 1. */
    private fun connect(paid: Boolean = true) {
        // Payment state is set on the ERP before login; the unpaid test skips this, so its
        // finalizeSale gets the ERP's block message.
        if (paid) erp.markTenantPaid()
        val login = AuthApiClient().login(erp.baseUrl, ErpStandIn.DEMO_EMAIL, ErpStandIn.DEMO_PASSWORD)
        assertTrue(login is LoginResult.Success, login.toString())
        val token = (login as LoginResult.Success).token
        // The token is kept wrapped by LocalPayloadCipher, using the store's data directory, under
        // the same meta key PdvOfflineAppContext reads.
        store.setSyncMeta(PdvOfflineAppContext.META_JWT_TOKEN, LocalPayloadCipher.wrapJwt(token, store.dataDirectory))
        val client = ErpSyncClient(baseUrl = erp.baseUrl, jwtToken = token, terminalId = "terminal-teste")
        // The 5-minute interval is never waited on: the tests run every cycle by hand through
        // syncNow(), and SyncUiState receives the engine's UI updates.
        engine = SyncEngine(localStore = store, erpSyncClient = client, interval = 5.minutes, uiPublisher = SyncUiState)
        // This first cycle fills the local catalog and config, which searchProducts, the
        // authorizer list and the label config then read.
        engine.syncNow()
        // Warehouse 1 matches the warehouseId in saleJson and the warehouse passed to
        // erp.stockOf(…, 1).
        assertTrue(bridge.setSelectedWarehouse("1"))
    }

    private fun obj(text: String): JsonObject = json.parseToJsonElement(text).jsonObject

    private fun JsonObject.str(key: String): String = getValue(key).jsonPrimitive.content

    /**
     * If the reply's ok field is not the literal true, the test fails with the whole reply as its
     * message; otherwise the parsed object is returned for further checks.
     */
    private fun ok(reply: String): JsonObject = obj(reply).also { assertEquals("true", it.str("ok"), reply) }

    /**
     * For bridge calls that answer with a bare JSON array instead of an object carrying ok.
     */
    private fun rows(reply: String): List<JsonObject> = json.parseToJsonElement(reply).jsonArray.map { it.jsonObject }

    /** The page's searchProducts call (7 arguments) for one product. */
    private fun product(query: String): JsonObject = rows(bridge.searchProducts(query, "Todas", false, "", "", "", "1")).single()

    /** A cart line as addToCart/saleItems build it from a search hit. */
    private fun line(query: String, qty: Int): String {
        val p = product(query)
        // Locale.ROOT keeps a dot as the decimal separator whatever the machine's locale, so a
        // price of 3.5 becomes "3.50", as the page sends it.
        return """{"productId":"${p.str("id")}","description":"${p.str("name")}","quantity":"$qty","unitPrice":"${"%.2f".format(java.util.Locale.ROOT, p.str("price").toDouble())}"}"""
    }

    /** Payload money (scale 4) at the page's scale 2. */
    private fun String.m(): String = BigDecimal(this).setScale(2).toPlainString()

    private fun pay(method: String, amount: String) = """{"method":"$method","amount":"$amount"}"""

    /** finalizeSale's JSON.stringify(sale), keys in the page's order. */
    private fun saleJson(
        items: List<String>,
        payments: List<String>,
        discount: String = "0.00",
        discountType: String = "valor",
        addition: String = "0.00",
        additionType: String = "valor",
        sourceQuotationId: String = "",
    ) = """{"items":[${items.joinToString(",")}],"payments":[${payments.joinToString(",")}],""" +
        """"discountInput":"$discount","discountType":"$discountType","additionInput":"$addition","additionType":"$additionType",""" +
        """"customerId":"","warehouseId":"1","sellerId":"","representadaId":"","representanteId":"","sourceQuotationId":"$sourceQuotationId"}"""

    /**
     * Reads the queued sale.created payload for one sale id; single() fails if that sale was never
     * queued or was queued twice.
     */
    private fun salePayload(saleId: String): OfflineSalePayloadV1 =
        store.listRecentOutboxEvents(eventType = "sale.created")
            .map { json.decodeFromString(OfflineSalePayloadV1.serializer(), it.payloadJson) }
            .single { it.offlineSaleId == saleId }

    /**
     * Event types of the outbox rows not yet synced, which the tests expect in creation order.
     */
    private fun eventTypes(): List<String> = store.fetchPendingOutbox().map { it.eventType }

    @Test
    fun `venda com caixa aberto e tenant pago e gravada, vai a fila e a sincronizacao baixa o estoque`() {
        connect()
        ok(bridge.openCashDrawer("100.00"))
        // Two waters at 3.50 plus one soft drink make 16.90; the 2.00 discount leaves 14.90, which
        // pix 10.00 plus cash 4.90 covers exactly.
        val reply = ok(bridge.finalizeSale(saleJson(
            items = listOf(line("Agua Mineral", 2), line("Refrigerante", 1)),
            payments = listOf(pay("pix", "10.00"), pay("cash", "4.90")),
            discount = "2.00",
        )))
        // The first sale on a fresh store gets sequence 1.
        assertEquals("1", reply.str("sequence"))
        val saleId = reply.str("saleId")

        val payload = salePayload(saleId)
        // Quantities are compared with trailing zeros stripped, because the payload keeps a wider
        // scale than the page sends.
        assertEquals(listOf("101" to "2", "102" to "1"), payload.items.map { it.productId to BigDecimal(it.quantity).stripTrailingZeros().toPlainString() })
        assertEquals("2.00", payload.discount.m())
        assertEquals(listOf("pix" to "10.00", "cash" to "4.90"), payload.payments.map { it.method to it.amount.m() })
        assertEquals("1", payload.warehouseId)
        // Opening the drawer queues its own event ahead of the sale, so the outbox holds both.
        assertEquals(listOf("cashier.shift.opened", "sale.created"), eventTypes())

        val usb = dir.resolve("cupom.bin")
        // Pointing the USB target at a file lets the test check the receipt bytes on disk.
        ReceiptPrinter.configurePrinterTargets(null, usb.toString(), null)
        assertEquals("Cupom enviado para $usb", ok(bridge.printLastSaleReceipt(saleId)).str("message"))
        assertTrue(Files.size(usb) > 0)

        // This cycle pushes the two queued events and brings the new stock back from the ERP.
        engine.syncNow()

        assertEquals(0, store.countPendingOutbox())
        assertEquals(1, erp.importedSaleCount())
        // Stock in warehouse 1 drops by the quantities sold: 2 waters leave 118, and 1 soft drink
        // leaves 47.
        assertEquals(118, erp.stockOf(101, 1).toInt())
        assertEquals(47, erp.stockOf(102, 1).toInt())
        // The search hit shows the ERP's figure, so the sync also updated the local catalog's
        // stock.
        assertEquals(118.0, product("Agua Mineral").str("stock").toDouble())
    }

    @Test
    fun `com a mensalidade em aberto a venda e recusada com a mensagem do ERP`() {
        // With the tenant unpaid the drawer still opens, but finalizeSale answers ok false with
        // the ERP's block text and queues no sale.
        connect(paid = false)
        ok(bridge.openCashDrawer("0.00"))
        assertEquals(
            """{"ok":false,"error":"${ErpStandIn.BLOCK_MESSAGE}"}""",
            bridge.finalizeSale(saleJson(listOf(line("Agua Mineral", 1)), listOf(pay("cash", "3.50")))),
        )
        assertTrue(store.listRecentOutboxEvents(eventType = "sale.created").isEmpty())
    }

    @Test
    fun `orcamento salvo sobe ao ERP, aparece aberto e volta ao carrinho como venda com sourceQuotationId`() {
        connect()
        // A quotation with customer, seller and a 1.00 discount; print false means no print job,
        // so printJobId comes back empty.
        val saved = ok(bridge.saveQuotation(
            """{"items":[${line("Agua Mineral", 3)}],"warehouseId":"1","discountInput":"1.00","discountType":"valor",""" +
                """"customerId":"201","customerName":"Ana Paula Souza - 529.982.247-25","sellerId":"32","sellerName":"Diego Vendedor",""" +
                """"note":"Entregar sexta","print":false}""",
        ))
        assertEquals("", saved.str("printJobId"))
        assertEquals(listOf("quotation.created_or_updated"), eventTypes())
        // The quotation must be imported before listOpenQuotations can show it.
        engine.syncNow()

        // The customer name comes back without the document suffix the page appended, and the
        // status reads open.
        val open = ok(bridge.listOpenQuotations()).getValue("items").jsonArray.single().jsonObject
        assertEquals(listOf("Ana Paula Souza", "Diego Vendedor", "open"), listOf(open.str("customerName"), open.str("sellerName"), open.str("status")))
        val q = ok(bridge.loadQuotationDetail(open.str("id"))).getValue("quotation").jsonObject
        assertEquals(listOf(open.str("id"), "201", "1", "32"), listOf("id", "customerId", "warehouseId", "sellerId").map { q.str(it) })
        assertEquals(1.0, q.str("discount").toDouble())
        val item = q.getValue("items").jsonArray.single().jsonObject
        assertEquals(listOf(101, 3.0, 3.5), listOf(item.str("productId").toInt(), item.str("quantity").toDouble(), item.str("unitPrice").toDouble()))

        // loadQuotation(): cart from the detail lines, discount as value, sourceQuotationId = String(q.id).
        ok(bridge.openCashDrawer("0.00"))
        val cartLine = """{"productId":"101","description":"${item.str("description")}","quantity":"3","unitPrice":"3.50"}"""
        // Three waters at 3.50 make 10.50, and after the 1.00 discount pix 9.50 pays the rest;
        // once this sale carrying the quotation id is synced, the quotation no longer appears as
        // open.
        val sale = ok(bridge.finalizeSale(saleJson(listOf(cartLine), listOf(pay("pix", "9.50")), discount = "1.00", sourceQuotationId = q.str("id"))))
        assertEquals(q.str("id"), salePayload(sale.str("saleId")).sourceQuotationId)
        engine.syncNow()
        assertEquals("[]", ok(bridge.listOpenQuotations()).getValue("items").toString())
    }

    @Test
    fun `caixa abre, recebe suprimento e sangria autorizados e fecha com esperado, contado e diferenca`() {
        connect()
        // The authorizer list comes from the first sync; the supervisor picked by name has a PIN
        // on record.
        val marta = rows(bridge.listCashierAuthorizers()).single { it.str("name") == "Marta Supervisora" }
        assertEquals("true", marta.str("hasPin"))
        val martaId = marta.str("id")
        ok(bridge.openCashDrawer("100.00"))

        // The wrong PIN is refused and records nothing; the expected balance below counts only the
        // two accepted movements.
        assertEquals("""{"ok":false,"error":"PIN incorreto."}""", bridge.registerCashMovement("supply", "50.00", "", martaId, "9999", "pin"))
        ok(bridge.registerCashMovement("supply", "50.00", "Troco", martaId, "1234", "pin"))
        // The last argument switches the authorization to the supervisor's password instead of the
        // PIN.
        ok(bridge.registerCashMovement("withdraw", "30.00", "Deposito", martaId, "supervisor123", "password"))
        val status = obj(bridge.getCashDrawerStatus())
        // Expected cash is 100.00 initial + 50.00 supply - 30.00 withdrawal = 120.00.
        assertEquals(listOf("100.00", "50.00", "30.00", "120.00"), listOf("initial", "supplies", "withdraws", "expected").map { status.str(it) })

        // Counting 115.00 against an expected 120.00 gives -5.00, labelled Quebra; closing also
        // queues a reducao_z event after the shift-close event.
        val closed = ok(bridge.closeCashDrawer("115.00", "0.00", "0.00"))
        assertEquals(listOf("120.00", "115.00", "-5.00", "Quebra"), listOf("expected", "counted", "difference", "resultLabel").map { closed.str(it) })
        assertEquals("false", obj(bridge.getCashDrawerStatus()).str("open"))
        assertEquals(
            listOf("cashier.shift.opened", "cashier.movement.created", "cashier.movement.created", "cashier.shift.closed", "cashier.reducao_z.generated"),
            eventTypes(),
        )
        engine.syncNow()
        assertEquals(0, store.countPendingOutbox())

        // Next shift: one debit card sale, counted in the page's single card field.
        ok(bridge.openCashDrawer("0.00"))
        ok(bridge.finalizeSale(saleJson(listOf(line("Agua Mineral", 1)), listOf(pay("debit_card", "3.50")))))
        // The third argument is the page's single card field.
        ok(bridge.closeCashDrawer("0.00", "0.00", "3.50"))
        // The first shift's events were already synced, so only this shift's close event is
        // pending.
        val shift = store.fetchPendingOutbox().single { it.eventType == "cashier.shift.closed" }
        val counted = obj(shift.payloadJson).getValue("countedByMethod").jsonObject
        // The closed-shift payload records the card amount under credit_card and leaves debit_card
        // at 0.00, even though the sale was paid by debit card.
        assertEquals(listOf("3.50", "0.00"), listOf("credit_card", "debit_card").map { counted.str(it) })
    }

    @Test
    fun `etiquetas usam a config do ERP, mostram previa e imprimem ZPL no arquivo USB`() {
        connect()
        // The label config is the one the ERP sent during the first sync: default size 50x30 and
        // one extra field.
        val cfg = obj(bridge.getLabelConfig())
        assertEquals("50x30", cfg.str("size"))
        assertEquals("[\"marca\"]", cfg.getValue("extraFields").toString())
        assertTrue(cfg.getValue("sizes").jsonArray.any { it.jsonObject.str("key") == "50x30" })

        val id = product("Agua Mineral").str("id")
        // Preview with html output returns a message holding an inline PNG and the product name
        // with its copy count, without printing.
        val preview = ok(bridge.printProductLabels("""{"items":[{"id":$id,"qty":2}],"size":"50x30","output":"html","extraFields":["marca"],"preview":true}"""))
        assertEquals("true", preview.str("preview"))
        assertTrue(preview.str("message").contains("data:image/png;base64,") && preview.str("message").contains("Agua Mineral 500ml × 2"))
        // The barcode carries the catalog's gtin_ean when there is one, else the SKU.
        val barcodes = store.getCatalogProductsByRemoteIds(listOf(101, 102)).map { LabelPrinter.fromCatalog(it, "", "").barcodeValue }
        // Sorted, so the check does not depend on the order the store returns products in.
        assertEquals(listOf("7891234567895", "REF2L"), barcodes.sorted())

        val usb = dir.resolve("etiquetas.zpl")
        ReceiptPrinter.configurePrinterTargets(null, usb.toString(), null)
        // zpl output with preview off writes to the configured USB file; ^XA is the command that
        // opens a ZPL label format.
        val printed = ok(bridge.printProductLabels("""{"items":[{"id":$id,"qty":2}],"size":"50x30","output":"zpl","extraFields":[],"preview":false}"""))
        assertEquals("Etiquetas enviado para $usb", printed.str("message"))
        assertTrue(Files.readString(usb).contains("^XA"))
    }

    @Test
    fun `cliente achado pela busca da pagina tem o saldo de cashback do ERP`() {
        connect()
        // A two-letter query returns an empty array, while the longer name query and a run of
        // document digits each find exactly one customer.
        assertEquals("[]", bridge.searchCustomers("an"))
        val ana = rows(bridge.searchCustomers("ana p")).single()
        assertEquals(listOf("201", "Ana Paula Souza", "52998224725"), listOf("id", "name", "document").map { ana.str(it) })
        // Documents come back as digits only, without punctuation.
        assertEquals("38194572000121", rows(bridge.searchCustomers("38194572")).single().str("document"))

        // BigDecimal.equals compares scale too, so the reply must carry the balance as 12.50 with
        // two decimals.
        val balance = ok(bridge.getCashbackBalance(ana.str("id")))
        assertEquals(BigDecimal("12.50"), BigDecimal(balance.str("balance")))
    }

    @Test
    fun `regras do checkout - formas de pagamento, desconto e acrescimo, troco e recusas`() {
        connect()
        // Chips: the ERP's labels map onto the default chips; what no chip takes goes to "Outras formas".
        val chips = obj(bridge.getPaymentChipsConfig())
        // Boleto keeps its ERP label but gets an empty methodKey, because no default chip key
        // matches it.
        assertEquals(
            listOf("pix" to "PIX", "cash" to "Dinheiro", "credit_card" to "Cartao de credito", "debit_card" to "Cartao de debito", "" to "Boleto"),
            chips.getValue("chips").jsonArray.map { it.jsonObject.str("methodKey") to it.jsonObject.str("label") },
        )
        // The methods offered beside the chips, in this order.
        assertEquals(listOf("voucher", "cashback", "crediario"), rows(bridge.getExtraPaymentMethods()).map { it.str("key") })

        val agua = line("Agua Mineral", 2)
        val refri = line("Refrigerante", 1)
        // An empty cart is refused before the drawer check, and a closed drawer refuses a filled
        // cart; neither refusal queues a sale.
        assertEquals("""{"ok":false,"error":"Carrinho vazio."}""", bridge.finalizeSale(saleJson(emptyList(), listOf(pay("cash", "1.00")))))
        assertEquals("""{"ok":false,"error":"Abra o caixa antes de finalizar a venda."}""", bridge.finalizeSale(saleJson(listOf(agua), listOf(pay("cash", "7.00")))))
        assertTrue(store.listRecentOutboxEvents(eventType = "sale.created").isEmpty())
        ok(bridge.openCashDrawer("50.00"))

        // 16.90 - 10% (1.69) + R$ 1.50 = 16.71; R$ 20.00 in cash gives 3.29 change, which never enters the drawer.
        val withChange = ok(bridge.finalizeSale(saleJson(listOf(agua, refri), listOf(pay("cash", "20.00")), "10.00", "percentual", "1.50", "valor")))
        val p1 = salePayload(withChange.str("saleId"))
        assertEquals(listOf("1.69", "1.50"), listOf(p1.discount.m(), p1.addition.m()))
        assertEquals(listOf("cash" to "16.71"), p1.payments.map { it.method to it.amount.m() })

        // 16.90 - R$ 0.90 + 5% (0.85) = 16.85 on credit card.
        val onCard = ok(bridge.finalizeSale(saleJson(listOf(agua, refri), listOf(pay("credit_card", "16.85")), "0.90", "valor", "5.00", "percentual")))
        val p2 = salePayload(onCard.str("saleId"))
        // The 5% is taken on the 16.90 subtotal, not on the 16.00 left after the discount: 0.845
        // rounds to 0.85.
        assertEquals(listOf("0.90", "0.85"), listOf(p2.discount.m(), p2.addition.m()))

        val drawer = obj(bridge.getCashDrawerStatus())
        // Expected cash is 50.00 opening + 16.71 cash sale = 66.71; the credit card sale is
        // reported separately and stays out of it.
        assertEquals(listOf("16.71", "16.85", "66.71"), listOf("cashSales", "creditSales", "expected").map { drawer.str(it) })
    }
}
