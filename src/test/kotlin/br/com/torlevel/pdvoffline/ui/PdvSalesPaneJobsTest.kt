/*
 * Runs the sales pane's real jobs against an ErpStandIn server started for each test. Tests call
 * PdvSalesPane's private methods and fields by reflection on the JavaFX thread through onFx, which
 * blocks until the FX code has run. setUp logs in, stores the wrapped JWT, and runs one sync
 * before any pane exists. A daemon timer then answers each newly shown DialogPane every 200 ms
 * through the current answer handler and records its texts in messages. Asynchronous outcomes are
 * awaited with waitFor, and results are checked in outbox payloads, sync meta, and the server's
 * import counts. tearDown stops animations, the timer, the server and the status cache.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.auth.AuthApiClient
import br.com.torlevel.pdvoffline.auth.LocalPayloadCipher
import br.com.torlevel.pdvoffline.auth.LoginResult
import br.com.torlevel.pdvoffline.domain.model.PaymentState
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.stubs.erp.ErpStandIn
import br.com.torlevel.pdvoffline.sync.CustomerSearchResult
import br.com.torlevel.pdvoffline.sync.ErpSyncClient
import br.com.torlevel.pdvoffline.sync.OpenQuotationsResult
import br.com.torlevel.pdvoffline.sync.SyncEngine
import javafx.animation.Animation
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.DialogPane
import javafx.scene.control.TextField
import javafx.stage.Window
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.math.BigDecimal
import java.nio.file.Path
import java.util.Collections
import java.util.Timer
import java.util.WeakHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timerTask
import kotlin.time.Duration.Companion.minutes

/**
 * The native sales tab's jobs, run through PdvSalesPane itself against the ERP stand-in. The pane's
 * dialogs are answered by [answer] (OK where there is one, otherwise closed); their texts land in [messages].
 */
class PdvSalesPaneJobsTest {
    /**
     * This runs once per class, because onFx needs the FX platform to be up before any test.
     */
    companion object {
        @BeforeAll
        @JvmStatic
        fun startFx() = startFxToolkit()
    }

    @TempDir
    lateinit var dir: Path
    private lateinit var store: LocalStore
    private lateinit var erp: ErpStandIn
    private lateinit var engine: SyncEngine
    private var pane: PdvSalesPane? = null
    /**
     * It is written from FX callbacks and read from the test thread, hence the copy-on-write list.
     */
    private val messages = CopyOnWriteArrayList<String>()
    /**
     * The timer is a daemon, so a test that fails before tearDown cannot keep the JVM running.
     */
    private val dialogWatcher = Timer(true)
    /**
     * Weak keys let closed dialogs be collected. Because add returns false for a pane already in
     * the set, each dialog is answered only once.
     */
    private val seen = Collections.newSetFromMap(WeakHashMap<DialogPane, Boolean>())

    /**
     * Tests swap this handler while the FX thread reads it, which is why it is volatile. By
     * default it presses OK.
     */
    @Volatile
    private var answer: (DialogPane) -> Unit = { it.ok() }

    @BeforeEach
    fun setUp() {
        erp = ErpStandIn().start()
        store = LocalStore(dir)
        PdvOfflineAppContext.init(store, PosOfflineService(store), erp.baseUrl, "terminal-teste")
        val login = AuthApiClient().login(erp.baseUrl, ErpStandIn.DEMO_EMAIL, ErpStandIn.DEMO_PASSWORD)
        // If the login did not succeed, this cast throws and fails setup.
        val token = (login as LoginResult.Success).token
        store.setSyncMeta(PdvOfflineAppContext.META_JWT_TOKEN, LocalPayloadCipher.wrapJwt(token, store.dataDirectory))
        engine = SyncEngine(store, ErpSyncClient(baseUrl = erp.baseUrl, jwtToken = token, terminalId = "terminal-teste"), 5.minutes)
        // The first sync runs before the pane is built, so the pane starts from whatever this sync
        // pulled.
        engine.syncNow()
        // The timer first fires after 200 ms and then every 200 ms. The work is posted to the FX
        // thread because windows and dialogs are FX objects.
        dialogWatcher.schedule(timerTask { Platform.runLater { answerOpenDialogs() } }, 200, 200)
    }

    @AfterEach
    fun tearDown() {
        dialogWatcher.cancel()
        // Any Animation held in a field of the pane or its payment rows is stopped, so timelines
        // do not keep running after the test. pane stays null when a test never built one.
        pane?.let { p -> onFx { (listOf(p) + p.field<List<Any>>("paymentRows")).forEach(::stopAnimations) } }
        erp.stop()
        stopWorkspaceStatusCache()
    }

    private fun answerOpenDialogs() {
        // Only showing windows whose root is a DialogPane are considered, and seen::add lets
        // through only dialogs that have not been handled yet.
        Window.getWindows().filter { it.isShowing }.mapNotNull { it.scene?.root as? DialogPane }.filter(seen::add).forEach { dp ->
            messages += listOfNotNull(dp.headerText, dp.contentText).joinToString(" ")
            answer(dp)
        }
    }

    private fun DialogPane.ok() {
        val ok = lookupButton(ButtonType.OK) as? Button
        // If there is no enabled OK button, the window is hidden instead. This is what closes
        // dialogs whose only button is Close.
        if (ok != null && !ok.isDisabled) ok.fire() else scene.window.hide()
    }

    private fun <T> onFx(block: () -> T): T {
        val f = CompletableFuture<T>()
        // Exceptions from the block complete the future exceptionally, so they resurface on the
        // test thread when get is called. A hung FX task fails the test after 60 seconds.
        Platform.runLater { runCatching(block).fold(f::complete, f::completeExceptionally) }
        return f.get(60, TimeUnit.SECONDS)
    }

    /**
     * Calls probe every 100 ms for up to 20 s and returns its first non-null result. On timeout,
     * the error lists every dialog text seen, to show what the pane reported.
     */
    private fun <T : Any> waitFor(probe: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            probe()?.let { return it }
            Thread.sleep(100)
        }
        error("tempo esgotado; dialogos: $messages")
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    private fun PdvSalesPane.call(method: String) {
        // Looks up a declared method with no parameters by name and invokes it despite its private
        // visibility.
        PdvSalesPane::class.java.getDeclaredMethod(method).apply { isAccessible = true }.invoke(this)
    }

    private fun stopAnimations(o: Any) = o.javaClass.declaredFields.forEach { f ->
        f.isAccessible = true
        (f.get(o) as? Animation)?.stop()
    }

    /**
     * The pane is built on the FX thread and remembered so tearDown can stop its animations.
     */
    private fun newPane(): PdvSalesPane = onFx { PdvSalesPane("", {}) }.also { pane = it }

    /** Agua Mineral (R$ 3,50) in the cart, its representada chosen, one payment row of [method]. */
    private fun cartWith(p: PdvSalesPane, method: String): Any = onFx {
        // The item at index 1 is selected; the first test expects the resulting sale to carry
        // representadaId "1".
        p.field<ComboBox<RepresentadaConfigOption>>("representadaSaleCombo").selectionModel.select(1)
        p.cartLines += CartLine("101", "Agua Mineral 500ml", BigDecimal("3.50"), BigDecimal.ONE, BigDecimal("160"))
        val row = p.field<List<Any>>("paymentRows").single()
        // Picks the first method whose key equals the argument. If the config offers no such
        // method, first throws and the test fails here.
        row.field<ComboBox<PaymentChoice>>("methodCombo").apply { selectionModel.select(items.first { it.key == method }) }
        // The amount is typed with a decimal comma, as the pane's field expects.
        row.field<TextField>("amountField").text = "3,50"
        row
    }

    private fun state(row: Any): PaymentState? = onFx { row.field<ComboBox<PaymentState>>("stateCombo").value }

    private fun payload(eventType: String): JsonObject =
        Json.parseToJsonElement(store.listRecentOutboxEvents(eventType = eventType).single().payloadJson).jsonObject

    private fun JsonObject.str(key: String): String = getValue(key).jsonPrimitive.content

    @Test
    fun `venda bloqueada com o tenant em aberto, e com ele pago a venda do painel chega ao ERP`() {
        // The cashier is marked open directly in sync meta rather than through abrirCaixaOffline.
        store.setSyncMeta("cash.open", "1")
        val p = newPane()
        cartWith(p, "debit_card")

        // The tenant starts unpaid on the server, so finalizing shows the suspension dialog,
        // queues nothing, and keeps the cart.
        onFx { p.call("finalizeSale") }
        assertTrue(messages.any { it.contains("Acesso suspenso") }, messages.toString())
        assertTrue(store.listRecentOutboxEvents(eventType = "sale.created").isEmpty())
        assertEquals(1, p.cartLines.size)

        // After the server marks the tenant paid, a sync brings the unblocked status, and the same
        // cart is finalized again.
        erp.markTenantPaid()
        engine.syncNow()
        onFx { p.call("finalizeSale") }
        val sale = payload("sale.created")
        assertEquals("1", sale.str("warehouseId"))
        assertEquals("1", sale.str("representadaId"))
        val pay = sale.getValue("payments").jsonArray.single().jsonObject
        assertEquals("debit_card", pay.str("method"))
        // compareTo ignores scale, so "3.5" and "3.50" compare as equal.
        assertEquals(0, BigDecimal("3.50").compareTo(BigDecimal(pay.str("amount"))))
        // The debit card amount is added to cash.debit_sales.
        assertEquals("3.50", store.getSyncMeta("cash.debit_sales"))
        assertTrue(p.cartLines.isEmpty())

        // This second sync pushes sale.created. The server then counts one imported sale, and the
        // local event is marked imported.
        engine.syncNow()
        assertEquals(1, erp.importedSaleCount())
        assertEquals("imported", store.listRecentOutboxEvents(eventType = "sale.created").single().serverStatus)
    }

    @Test
    fun `PIX do gateway fica pendente ate o ERP receber, e a consulta do painel confirma a linha`() {
        // The charge dialog (only "Fechar") stays open, as the operator leaves it while the pane polls.
        answer = { if (it.buttonTypes != listOf(ButtonType.CLOSE)) it.ok() }
        val p = newPane()
        val row = cartWith(p, "pix")
        // Waits until the pane has created the gateway charge for the PIX row.
        val session = waitFor { onFx { row.field<GatewayPixSession?>("gatewayPixSession") } }
        // Gives the pane's polling at least 3.5 s against an unpaid charge. During that time the
        // row must stay PENDENTE.
        Thread.sleep(3_500)
        assertEquals(PaymentState.PENDENTE, state(row))

        // markPixChargePaid returns true when the server knows this txid.
        assertTrue(erp.markPixChargePaid(session.txid!!))
        waitFor { messages.firstOrNull { it.contains("Pagamento PIX confirmado") } }
        assertEquals(PaymentState.CONFIRMADO, state(row))

        // Closing the charge dialog after the payment keeps the charge that the sale records.
        onFx {
            // Finds the one open charge dialog by its single Close button.
            val charge = Window.getWindows().mapNotNull { it.scene?.root as? DialogPane }.single { it.buttonTypes == listOf(ButtonType.CLOSE) }
            (charge.lookupButton(ButtonType.CLOSE) as Button).fire()
        }
        // The row still holds the same charge after its dialog is closed.
        assertEquals(session.txid, onFx { row.field<GatewayPixSession?>("gatewayPixSession")?.txid })
    }

    @Test
    fun `orcamento do ERP com quantidade fracionada volta ao carrinho com a mesma quantidade`() {
        val p = newPane()
        onFx {
            // A fractional quantity of 0.5 is used to check that it survives the round trip.
            p.cartLines += CartLine("101", "Agua Mineral 500ml", BigDecimal("3.50"), BigDecimal("0.5"), BigDecimal("160"))
            p.call("saveQuotationFromCart")
        }
        // This sync sends the saved quotation to the server, so fetchOpenQuotations then lists it.
        engine.syncNow()
        val client = PdvOfflineAppContext.erpSyncClientOrNull()!!
        val id = (client.fetchOpenQuotations() as OpenQuotationsResult.Success).rows.single().id
        onFx {
            // The loader takes the client and a primitive int id. The cart is filled later, which
            // is why the next step uses waitFor.
            PdvSalesPane::class.java.getDeclaredMethod("loadQuotationDetailIntoCart", ErpSyncClient::class.java, Int::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(p, client, id)
        }
        val quantity = waitFor { onFx { p.cartLines.singleOrNull()?.quantity } }
        // Compared with compareTo so a scale such as "0.500" also passes. The failure message
        // shows the plain value.
        assertEquals(0, BigDecimal("0.5").compareTo(quantity), quantity.toPlainString())
    }

    @Test
    fun `fechamento com contagem grava turno fechado e Reducao Z, e o ERP importa os dois`() {
        erp.markTenantPaid()
        engine.syncNow()
        val p = newPane()
        // The sequence is: open the cashier, sell 3.50 in cash, then close. The closing dialog is
        // confirmed by answer, which leaves the counted cash equal to the expected cash.
        onFx { p.call("abrirCaixaOffline") }
        cartWith(p, "cash")
        onFx { p.call("finalizeSale") }
        onFx { p.call("fecharCaixaOffline") }

        val closed = payload("cashier.shift.closed")
        assertEquals("3.50", closed.str("cashSales"))
        assertEquals("3.50", closed.str("expectedCash"))
        assertEquals("3.50", closed.str("countedCash"))
        assertEquals("0.00", closed.str("difference"))
        assertEquals("3.50", closed.getValue("countedByMethod").jsonObject.str("cash"))
        val z = payload("cashier.reducao_z.generated")
        assertEquals("3.50", z.str("grossSales"))
        assertEquals("3.50", z.str("netSales"))
        assertEquals("3.50", z.str("expectedCash"))
        // Both events carry the same closedAt, so they describe the same closing.
        assertEquals(closed.str("closedAt"), z.str("closedAt"))
        // Closing writes "0" to cash.open.
        assertEquals("0", store.getSyncMeta("cash.open"))

        engine.syncNow()
        val cashier = store.listRecentOutboxEvents().filter { it.eventType.startsWith("cashier.") }
        // The opening event queued by abrirCaixaOffline is pushed along with the two closing
        // events, and all three must come back imported.
        assertEquals(setOf("cashier.shift.opened", "cashier.shift.closed", "cashier.reducao_z.generated"), cashier.map { it.eventType }.toSet())
        assertTrue(cashier.all { it.serverStatus == "imported" }, cashier.toString())
    }

    @Test
    fun `dinheiro sob a chave money da config absorve o excedente, entra no caixa e sai dele no cancelamento`() {
        erp.markTenantPaid()
        engine.syncNow()
        val config = store.getSyncMeta(PdvOfflineAppContext.META_PDV_CONFIG_JSON)!!
        // Rewrites the stored config so the cash method is listed under the key "money" instead of
        // "cash". The replace only has an effect if the config contains that exact text.
        store.setSyncMeta(PdvOfflineAppContext.META_PDV_CONFIG_JSON, config.replace("\"cash\":\"Dinheiro\"", "\"money\":\"Dinheiro\""))
        val p = newPane()
        onFx { p.call("abrirCaixaOffline") }
        val row = cartWith(p, "money")
        // 5,00 is paid against a 3.50 cart. The sale records 3.50, because the excess is absorbed
        // as change.
        onFx { row.field<TextField>("amountField").text = "5,00" }
        onFx { p.call("finalizeSale") }

        val sale = payload("sale.created")
        val pay = sale.getValue("payments").jsonArray.single().jsonObject
        assertEquals("money", pay.str("method"))
        assertEquals(0, BigDecimal("3.50").compareTo(BigDecimal(pay.str("amount"))))
        // The money method is counted in cash.sales, just as cash is.
        assertEquals("3.50", store.getSyncMeta("cash.sales"))
        // Cancelling through a separate service instance on the same store adds the 3.50 to
        // cash.cancellations.
        PosOfflineService(store).cancelSale(sale.str("offlineSaleId"), "Cliente desistiu")
        assertEquals("3.50", store.getSyncMeta("cash.cancellations"))
    }

    @Test
    fun `qtd asterisco codigo com Enter adiciona a quantidade, e o scanner lendo o mesmo codigo duas vezes adiciona um`() {
        val p = newPane()
        // Sets the search text and fires an ActionEvent, which is the same as pressing Enter.
        val enter = { text: String -> onFx { p.field<TextField>("searchField").apply { this.text = text }.fireEvent(ActionEvent()) } }
        // "3*ARZ5" adds product 103 with quantity 3, while "REF2L" entered twice leaves product
        // 102 at quantity 1.
        enter("3*ARZ5")
        enter("REF2L")
        enter("REF2L")
        val quantities = onFx { p.cartLines.associate { it.productId to it.quantity.toPlainString() } }
        assertEquals(mapOf("103" to "3", "102" to "1"), quantities)
    }

    @Test
    fun `novo cliente do dialogo vai ao ERP e fica selecionado na venda`() {
        // The fields of the customer registration dialog are filled in order, then OK is pressed.
        // Every other dialog just gets OK.
        answer = { dp ->
            if (dp.headerText == "Cadastrar cliente no ERP") {
                // The destructuring assumes at least three TextFields in the dialog content and
                // uses the first three.
                val (name, doc, phone) = (dp.content as Parent).childrenUnmodifiable.filterIsInstance<TextField>()
                name.text = "Zuleica Prado"
                doc.text = "111.444.777-35"
                phone.text = "11955554444"
            }
            dp.ok()
        }
        val p = newPane()
        onFx { p.call("showNewCustomerDialog") }
        waitFor { messages.firstOrNull { it.contains("Cliente Zuleica Prado cadastrado no ERP") } }
        // The selected entry's label is the name and the document joined by " - ".
        assertEquals("Zuleica Prado - 111.444.777-35", onFx { p.customerCombo.selectionModel.selectedItem?.label })

        // The customer is searched for on the server. Its document is compared digits only, and
        // its server id must be the one selected in the combo.
        val found = PdvOfflineAppContext.erpSyncClientOrNull()!!.searchCustomersForCheckout("Zuleica")
        val row = (found as CustomerSearchResult.Success).rows.single()
        assertEquals("11144477735", row.document.filter { it.isDigit() })
        assertEquals(row.id, onFx { p.customerCombo.selectionModel.selectedItem?.id })
    }
}
