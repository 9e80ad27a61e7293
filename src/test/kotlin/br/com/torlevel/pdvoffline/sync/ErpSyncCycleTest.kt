package br.com.torlevel.pdvoffline.sync

import br.com.torlevel.pdvoffline.ui.stopWorkspaceStatusCache
import br.com.torlevel.pdvoffline.auth.AuthApiClient
import br.com.torlevel.pdvoffline.auth.LocalPayloadCipher
import br.com.torlevel.pdvoffline.auth.LoginPasswordCipher
import br.com.torlevel.pdvoffline.auth.LoginResult
import br.com.torlevel.pdvoffline.domain.model.CashbackInfo
import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.stubs.erp.ErpSeedLoader
import br.com.torlevel.pdvoffline.stubs.erp.ErpStandIn
import br.com.torlevel.pdvoffline.ui.PdvOfflineAppContext
import br.com.torlevel.pdvoffline.ui.PdvOfflineFxApp
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * SyncEngine against the in-process ERP stand-in, joined the way the login screen joins it:
 * login -> tenant folder -> startOrRestartSync (first cycle runs at once), then "Sincronizar agora".
 */
class ErpSyncCycleTest {
    @TempDir
    lateinit var dir: Path
    /**
     * login replaces this with a started instance, and tearDown stops whichever one is current.
     */
    private var erp = ErpStandIn()
    /**
     * onCycle releases this latch, and login waits on it so the first automatic cycle has finished
     * before a test acts.
     */
    private var firstCycle = CountDownLatch(1)
    private val onCycle: () -> Unit = { firstCycle.countDown() }
    private lateinit var token: String

    @AfterEach
    fun tearDown() {
        PdvOfflineAppContext.stopSync()
        PdvOfflineAppContext.removePostSyncListener(onCycle)
        erp.stop()
        stopWorkspaceStatusCache()
    }

    /** "Entrar" with "Lembrar senha" on warehouse 1; returns the tenant's store once the first cycle ended. */
    private fun login(paid: Boolean = true, seed: Path? = null): LocalStore {
        erp = ErpStandIn(seedFile = seed).start()
        // Leaving the tenant unpaid lets the blocked-access test see the ERP's lock.
        if (paid) erp.markTenantPaid()
        val bootstrap = LocalStore(dir)
        PdvOfflineAppContext.init(bootstrap, PosOfflineService(bootstrap), erp.baseUrl, "terminal-teste")
        val login = AuthApiClient().login(erp.baseUrl, ErpStandIn.DEMO_EMAIL, ErpStandIn.DEMO_PASSWORD)
        token = (login as LoginResult.Success).token
        // The encrypted saved password is what a renewed login can rely on after the ERP revokes
        // the session, as the 401 test expects.
        bootstrap.setSyncMeta(
            PdvOfflineFxApp.META_LOGIN_PASSWORD_CIPHER_V1,
            LoginPasswordCipher.encrypt(ErpStandIn.DEMO_PASSWORD, bootstrap.dataDirectory),
        )
        // bindTenant swaps localStore for the company's own folder, so the warehouse setting below
        // goes to the tenant store and not to the bootstrap one.
        PdvOfflineAppContext.bindTenant(login.companyId, login.userId, ErpStandIn.DEMO_EMAIL)
        PdvOfflineAppContext.erpBaseUrl = erp.baseUrl
        PdvOfflineAppContext.localStore.setSyncMeta(PdvOfflineAppContext.META_PDV_WAREHOUSE_ID, "1")
        // The listener is registered before sync starts, so the first cycle's completion cannot be
        // missed.
        PdvOfflineAppContext.addPostSyncListener(onCycle)
        PdvOfflineAppContext.startOrRestartSync(token)
        assertTrue(firstCycle.await(60, TimeUnit.SECONDS), "primeiro ciclo nao terminou")
        return PdvOfflineAppContext.localStore
    }

    /**
     * Three bottles at 3.50 are paid with 10.50 in cash, and the 0.52 cashback credit travels with
     * the sale.
     */
    private fun sellWater(qty: String = "3") = PdvOfflineAppContext.posService.createSale(
        Sale(
            customerId = "201",
            warehouseId = "1",
            items = listOf(SaleItem("101", "Agua Mineral 500ml", BigDecimal(qty), BigDecimal("3.50"))),
            payments = listOf(PaymentLine("cash", BigDecimal("3.50") * BigDecimal(qty))),
            cashbackInfo = CashbackInfo(creditAmount = BigDecimal("0.52")),
        ),
    )

    private fun syncNow() = PdvOfflineAppContext.requireSyncEngine().syncNow()

    private fun client() = PdvOfflineAppContext.erpSyncClientOrNull()!!

    private fun water(store: LocalStore) = store.getCatalogProductsByRemoteIds(listOf(101)).single()

    @Test
    fun `ciclo completo - venda importada, estoque novo puxado, orcamento, cliente, cashback e transferencia`() {
        val store = login()
        // The first pull brings a stock of 120, and selling three should leave 117 on both sides.
        assertEquals("120", water(store).quantity)
        sellWater()
        PdvOfflineAppContext.posService.createQuotation(
            Quotation(customerId = "202", warehouseId = "1", items = listOf(SaleItem("103", "Arroz Tipo 1 5kg", BigDecimal("2"), BigDecimal("27.90"))), note = "Entrega sexta"),
        )

        syncNow()

        assertEquals(1, erp.importedSaleCount())
        assertEquals("117", erp.stockOf(101, 1).stripTrailingZeros().toPlainString())
        // Every outbox event, both the sale and the quotation, must come back acknowledged as
        // imported.
        assertTrue(store.listRecentOutboxEvents().all { it.synced && it.serverStatus == "imported" }, store.listRecentOutboxEvents().toString())
        assertEquals("117", water(store).quantity)
        // The per-warehouse stock is a Double, unlike the string quantity above.
        assertEquals(117.0, water(store).branchStocks().single { it.warehouseId == 1 }.quantity)

        val erpClient = client()
        val quotation = (erpClient.fetchOpenQuotations() as OpenQuotationsResult.Success).rows.single()
        // The ERP fills in the customer name from the id sent with the quotation.
        assertEquals("Mercadinho Bom Preco Ltda" to 1, quotation.customerName to quotation.warehouseId)
        val created = erpClient.createCustomer("Helena Nova Cliente", "111.444.777-35") as CreateCustomerResult.Success
        val found = (erpClient.searchCustomersForCheckout("Helena Nova") as CustomerSearchResult.Success).rows
        assertEquals(listOf(created.id to "Helena Nova Cliente"), found.map { it.id to it.name })
        val cashback = erpClient.getCashbackBalance("201") as CashbackBalanceResult.Success
        // compareTo ignores scale, so 13.02 passes at any number of decimal places.
        assertEquals(0, BigDecimal("13.02").compareTo(cashback.balance), cashback.toString())
        // This asks to move 5 units of product 101 from warehouse 1 to warehouse 2.
        val transfer = erpClient.requestWarehouseTransfer(101, 1, 2, BigDecimal("5")) as WarehouseTransferRequestResult.Success
        assertTrue(transfer.transferId > 0 && transfer.message.contains("Agua Mineral 500ml"), transfer.toString())
    }

    @Test
    fun `evento que o ERP ja recebeu e reenviado sem duplicar a venda`() {
        val store = login()
        sellWater()
        // The ERP gets the sale but the terminal never records the ack (e.g. the answer was lost).
        val lostAck = client().push(store.fetchPendingOutbox()) as SyncPushResult.Success
        assertEquals(1, lostAck.ackedEventIds.size)

        // The cycle resends the same event. The ERP must keep one import, deduct the stock once
        // and still acknowledge the event so it ends synced.
        syncNow()

        assertEquals(1, erp.importedSaleCount())
        assertEquals("117", erp.stockOf(101, 1).stripTrailingZeros().toPlainString())
        assertEquals(listOf(true), store.listRecentOutboxEvents().map { it.synced })
    }

    @Test
    fun `sessao expirada (401) renova o login salvo e o ciclo termina`() {
        val store = login()
        // Every issued session becomes invalid, including the token login stored.
        erp.revokeAllSessions()
        sellWater()

        syncNow()

        assertEquals(1, erp.importedSaleCount())
        assertEquals(listOf(true), store.listRecentOutboxEvents().map { it.synced })
        // After the renewed login, the stored JWT, unwrapped if needed, differs from the first
        // token.
        val stored = LocalPayloadCipher.unwrapJwtOrPlain(store.getSyncMeta("api_jwt_token").orEmpty(), store.dataDirectory)
        assertNotEquals(token, stored)
        assertTrue(client().fetchOpenQuotations() is OpenQuotationsResult.Success)
    }

    @Test
    fun `mensalidade em aberto - config guarda o bloqueio e a venda e recusada`() {
        val store = login(paid = false)

        // The lock is recorded by the first cycle, before any sale is attempted.
        assertTrue(PdvOfflineAppContext.isTenantAccessBlocked())
        assertEquals(ErpStandIn.BLOCK_CODE, store.getSyncMeta(PdvOfflineAppContext.META_TENANT_ACCESS_CODE))
        // createSale refuses with the ERP's own message and queues nothing.
        val error = assertThrows<IllegalStateException> { sellWater() }
        assertEquals(ErpStandIn.BLOCK_MESSAGE, error.message)
        assertEquals(0, store.countPendingOutbox())
    }

    @Test
    fun `push sem ERP alcancavel marca falha e agenda nova tentativa`() {
        val store = login()
        // The ERP stops after login, so the first cycle succeeded and only the push of the new
        // sale fails.
        erp.stop()
        sellWater()

        syncNow()

        val event = store.listRecentOutboxEvents().single()
        assertEquals(1 to "failed", event.attempts to event.serverStatus)
        assertTrue(event.lastError.orEmpty().startsWith("Falha no push ERP"), event.lastError)
        assertEquals(1, store.countPendingOutbox())
        // The event still counts as pending but is held back until its backoff delay, checked in
        // OutboxRetryBackoffTest, has passed.
        assertTrue(store.fetchPendingOutbox().isEmpty(), "reenvio deve esperar o prazo do backoff")
    }

    @Test
    fun `catalogo maior que um lote vem em varias paginas e para em has_more false`() {
        val seed = Json.parseToJsonElement(Files.readString(ErpSeedLoader.findDefault())).jsonObject
        // 200 extra products with ids 1001 to 1200, each with 5 units in warehouse 1, push the
        // catalog past one page.
        val extra = (1..200).map { i ->
            buildJsonObject {
                put("id", 1000 + i)
                put("name", "Produto extra $i")
                putJsonObject("stock") { put("1", "5") }
            }
        }
        val bigSeed = dir.resolve("seed-grande.json")
        Files.writeString(bigSeed, JsonObject(seed + ("products" to JsonArray(seed.getValue("products").jsonArray + extra))).toString())
        // Capturing ErpSyncClient's log is how the test sees each page's event count and token.
        val pulls = ListAppender<ILoggingEvent>().apply { start() }
        val clientLog = LoggerFactory.getLogger(ErpSyncClient::class.java) as Logger
        clientLog.addAppender(pulls)
        val store = try {
            login(seed = bigSeed)
        } finally {
            // The appender is detached in finally, so a failed login does not leave it on the
            // shared logger.
            clientLog.detachAppender(pulls)
        }

        // 8 categories/units/taxes + 205 products: one page of 200, then the last 13 with has_more=false.
        val pages = pulls.list.map { it.formattedMessage }.filter { it.startsWith("Pull ERP concluido") }
        // substringAfter(". ") drops the message text before the counters.
        assertEquals(
            listOf("eventos=200, nextToken=200, hasMore=true", "eventos=13, nextToken=213, hasMore=false"),
            pages.map { it.substringAfter(". ") },
        )
        // The last page's token is stored for the next pull.
        assertEquals("213", store.getSyncMeta(PdvOfflineAppContext.META_CATALOG_LAST_SYNC_TOKEN))
        // The 205 products are the default seed's 5 plus the 200 added above.
        assertEquals(205, store.countCatalogProducts())
    }
}
