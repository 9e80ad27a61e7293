/*
 * Runs the history pane's operations through PosOfflineService with a logged-in context and a
 * running ErpStandIn, then syncs and checks both the local outbox and the ERP. login() marks the
 * tenant paid, binds the tenant and waits for the first sync, so the sales made afterwards can be
 * imported. sell() builds sales paid by a single pix line equal to the items' total. Each return,
 * cancel, exchange and quotation call queues outbox events, and one syncNow() sends them all; the
 * test then checks local statuses, the ERP's import states and its stock. The reprint test renders
 * a stored sale to a file target.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.auth.AuthApiClient
import br.com.torlevel.pdvoffline.auth.LoginResult
import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.domain.model.ProductExchange
import br.com.torlevel.pdvoffline.domain.model.ProductReturn
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.hardware.NonFiscalReceiptLayout
import br.com.torlevel.pdvoffline.hardware.ReceiptPrintMode
import br.com.torlevel.pdvoffline.hardware.ReceiptPrinter
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1
import br.com.torlevel.pdvoffline.stubs.erp.ErpStandIn
import br.com.torlevel.pdvoffline.sync.SyncImportStatusResult
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.math.BigDecimal
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path

/**
 * "Histórico" (SalesHistoryPane): list and filters, ERP import status, reprint, and the cancel /
 * total return / partial return / exchange / quotation-from-sale paths the pane takes
 * (PosOfflineService -> outbox), then "Sincronizar agora" and the ERP stand-in imports them.
 */
class SalesHistoryJobsTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Started when the instance is built; under JUnit's default per-method lifecycle each test
     * gets its own server, stopped in tearDown.
     */
    private val erp = ErpStandIn().start()
    private val histJson = Json { ignoreUnknownKeys = true }

    @AfterEach
    fun tearDown() {
        PdvOfflineAppContext.stopSync()
        ReceiptPrinter.configurePrinterTargets(null, null, null)
        erp.stop()
        stopWorkspaceStatusCache()
    }

    /**
     * Returns the store the context holds after bindTenant and the first sync, and later reads use
     * it instead of the bootstrap instance.
     */
    private fun login(): LocalStore {
        // A sale must reach the ERP here, so this test's own in-process call marks the tenant paid.
        erp.markTenantPaid()
        val bootstrap = LocalStore(dir)
        PdvOfflineAppContext.init(bootstrap, PosOfflineService(bootstrap), erp.baseUrl, "terminal-teste")
        // The cast throws if the login fails, which ends the test at that point.
        val login = AuthApiClient().login(erp.baseUrl, ErpStandIn.DEMO_EMAIL, ErpStandIn.DEMO_PASSWORD) as LoginResult.Success
        PdvOfflineAppContext.bindTenant(login.companyId, login.userId, ErpStandIn.DEMO_EMAIL)
        startSyncAndWaitFirstCycle(login.token)
        return PdvOfflineAppContext.localStore
    }

    private fun syncNow() = PdvOfflineAppContext.requireSyncEngine().syncNow()

    /**
     * A single pix line for the whole total; for example 2 × 8.49 + 1 × 27.90 gives 44.88, so no
     * sale is under- or overpaid.
     */
    private fun sell(vararg items: SaleItem) = PdvOfflineAppContext.posService.createSale(
        Sale(
            customerId = null,
            warehouseId = "1",
            items = items.toList(),
            payments = listOf(PaymentLine("pix", items.fold(BigDecimal.ZERO) { acc, i -> acc + i.quantity * i.unitPrice })),
        ),
    )

    private fun water() = SaleItem("101", "Agua Mineral 500ml", BigDecimal.ONE, BigDecimal("3.50"))

    /** The sale as the pane reads it back from its outbox row. */
    private fun saleRow(store: LocalStore, saleId: String): OfflineSalePayloadV1 =
        store.listRecentOutboxEvents(500, "sale.created")
            .map { histJson.decodeFromString(OfflineSalePayloadV1.serializer(), it.payloadJson) }
            .single { it.offlineSaleId == saleId }

    /**
     * Rebuilds SaleItems from the payload's string quantities and prices so they can be passed
     * back to the service.
     */
    private fun allItems(p: OfflineSalePayloadV1) =
        p.items.map { SaleItem(it.productId, it.description, BigDecimal(it.quantity), BigDecimal(it.unitPrice)) }

    @Test
    fun `cancelar, devolver, trocar e orcar a partir da venda chegam ao ERP e o historico mostra o status`() {
        val store = login()
        val mixed = sell(SaleItem("104", "Feijao Carioca 1kg", BigDecimal("2"), BigDecimal("8.49")), SaleItem("103", "Arroz Tipo 1 5kg", BigDecimal.ONE, BigDecimal("27.90")))
        val regret = sell(water())
        val exchanged = sell(water())
        val replacement = sell(water())
        // Imports the four sales first, so the later operations refer to sales the ERP already
        // holds.
        syncNow()
        assertEquals(4, erp.importedSaleCount())
        val svc = PdvOfflineAppContext.posService

        // Devolução parcial, then cancel of what is left (NFC-e canceled in SEFAZ).
        val m = saleRow(store, mixed.id)
        // Returns one of the two beans, leaving one bean and the rice for the cancel.
        svc.createReturn(ProductReturn(originalSaleId = m.offlineSaleId, items = listOf(allItems(m).first().copy(quantity = BigDecimal.ONE)), reason = "Devolução parcial"))
        svc.cancelSale(m.offlineSaleId, "Cancelamento no PDV offline", cancelNfceInSefaz = true, sefazCancelJustificativa = "Cliente desistiu da compra no caixa")
        // Arrependimento (devolução total).
        val r = saleRow(store, regret.id)
        svc.createReturn(ProductReturn(originalSaleId = r.offlineSaleId, items = allItems(r), reason = "Arrependimento do cliente"))
        // Troca: full return of the original plus the link to the new sale.
        val x = saleRow(store, exchanged.id)
        val back = svc.createReturn(ProductReturn(originalSaleId = x.offlineSaleId, items = allItems(x), reason = "Troca de produtos"))
        // Links the return's id to the replacement sale made earlier.
        svc.createExchange(ProductExchange(returnOperationId = back.id, newSaleId = replacement.id, originalOfflineSaleId = x.offlineSaleId))
        // Gerar orçamento (sem fiscal) from a sale.
        val q = saleRow(store, replacement.id)
        svc.createQuotation(Quotation(customerId = q.customerId, warehouseId = q.warehouseId, sellerId = q.sellerId, items = allItems(q), note = "Orçamento gerado no PDV Offline"))

        syncNow()

        val events = store.listRecentOutboxEvents(500)
        // 4 sale.created + 3 sale.returned + 1 sale.canceled + 1 sale.exchanged + 1 quotation = 10
        // events.
        assertEquals(10, events.size)
        assertTrue(events.all { it.synced && it.serverStatus == "imported" }, events.toString())
        assertEquals(3, store.listRecentOutboxEvents(500, "sale.returned").size)
        assertEquals(1, store.listRecentOutboxEvents(500, "sale.canceled").size)
        assertEquals(1, store.listRecentOutboxEvents(500, "sale.exchanged").size)
        assertEquals(1, store.listRecentOutboxEvents(500, "quotation.created_or_updated").size)
        // The ERP's own import states must list every event id as imported, not only the local
        // flags.
        val states = (PdvOfflineAppContext.erpSyncClientOrNull()!!.fetchImportStatuses(events.map { it.eventId }) as SyncImportStatusResult.Success).states
        assertEquals(events.map { it.eventId }.toSet(), states.filter { it.importStatus == "imported" }.map { it.eventId }.toSet())
        val canceled = states.single { it.eventType == "sale.canceled" }
        val mixedEvent = store.listRecentOutboxEvents(500, "sale.created").single { it.payloadJson.contains(mixed.id) }
        // The cancel is applied to the same ERP sale as the mixed sale's creation event.
        assertEquals(states.single { it.eventId == mixedEvent.eventId }.importedPosId, canceled.importedPosId)
        // Stock went back in the ERP: all rice and beans, and the two returned waters.
        assertEquals(0, BigDecimal("60").compareTo(erp.stockOf(104, 1)))
        assertEquals(0, BigDecimal("30").compareTo(erp.stockOf(103, 1)))
        assertEquals(0, BigDecimal("119").compareTo(erp.stockOf(101, 1)))
    }

    @Test
    fun `reimpressao nao fiscal da venda do historico vai para o arquivo USB`() {
        val store = login()
        val sale = sell(SaleItem("104", "Feijao Carioca 1kg", BigDecimal("2"), BigDecimal("8.49")))
        val usb = dir.resolve("cupom.bin")
        ReceiptPrinter.configurePrinterTargets(null, usb.toString(), null)

        // Uses the PDV config stored by the first sync; !! fails the test if it is missing.
        val msg = ReceiptPrinter.printSaleReceipt(
            saleRow(store, sale.id),
            PdvConfigSnapshot.fromJsonOrNull(store.getSyncMeta(PdvOfflineAppContext.META_PDV_CONFIG_JSON))!!,
            ReceiptPrintMode.NAO_FISCAL,
            NonFiscalReceiptLayout.DETALHADO,
            null,
        )

        assertEquals("Cupom enviado para $usb", msg)
        // The receipt bytes are read as windows-1252 so the accented NÃO header decodes correctly.
        val text = String(Files.readAllBytes(usb), Charset.forName("windows-1252"))
        assertTrue(text.contains("CUPOM NÃO FISCAL") && text.contains("Venda Offline #${sale.offlineSequence}") && text.contains("Feijao Carioca 1kg"), text)
    }
}
