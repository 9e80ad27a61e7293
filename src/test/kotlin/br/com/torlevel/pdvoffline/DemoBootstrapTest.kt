/*
 * Checks that the demo bootstrap writes its records to the local outbox in order. A fresh
 * LocalStore and PosOfflineService are wired into PdvOfflineAppContext. A sale, its cancellation
 * and a quotation are then created, and the pending outbox must hold exactly those three events.
 */
package br.com.torlevel.pdvoffline

import br.com.torlevel.pdvoffline.ui.stopWorkspaceStatusCache
import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.storage.OfflineSaleCancellationPayloadV1
import br.com.torlevel.pdvoffline.ui.PdvOfflineAppContext
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.math.BigDecimal
import java.nio.file.Path

/** PDV_DEMO_BOOTSTRAP=1 (Main.kt): on the installation store, a sale, its cancellation and a quotation. */
class DemoBootstrapTest {
    @TempDir
    lateinit var dir: Path

    @AfterEach
    fun tearDown() {
        // Stops the workspace status cache after each test so it does not outlive this test's
        // temporary store.
        stopWorkspaceStatusCache()
    }

    @Test
    fun `demonstracao grava venda no deposito 1, o cancelamento dela e um orcamento`() {
        val store = LocalStore(dir)
        val service = PosOfflineService(store)
        PdvOfflineAppContext.init(store, service, "http://127.0.0.1:9", "terminal-teste")

        // The same calls Main.kt makes for PDV_DEMO_BOOTSTRAP=1 before the login window opens.
        val sale = service.createSale(
            Sale(
                customerId = "cliente-123",
                warehouseId = store.getSyncMeta(PdvOfflineAppContext.META_PDV_WAREHOUSE_ID)?.ifBlank { null } ?: "1",
                items = listOf(SaleItem("produto-1", "Produto Exemplo", BigDecimal.ONE, BigDecimal("100.00"))),
                payments = listOf(PaymentLine("PIX", BigDecimal("100.00"))),
            ),
        )
        // The cancellation reuses the id returned by createSale, and the quotation copies that
        // sale's warehouse and items.
        service.cancelSale(sale.id, "Cancelamento de teste")
        service.createQuotation(Quotation(customerId = "cliente-123", warehouseId = sale.warehouseId, items = sale.items, note = "Orcamento sem documento fiscal"))

        val pending = store.fetchPendingOutbox()
        // Events must appear in the order of the calls: the sale, then its cancellation, then the
        // quotation.
        assertEquals(listOf("sale.created", "sale.canceled", "quotation.created_or_updated"), pending.map { it.eventType })
        // On an empty store the first sale gets offline sequence 1.
        assertEquals(1L, sale.offlineSequence)
        // ignoreUnknownKeys lets the payload carry more fields than
        // OfflineSaleCancellationPayloadV1 declares; only the linked sale id is checked.
        val cancel = Json { ignoreUnknownKeys = true }.decodeFromString(OfflineSaleCancellationPayloadV1.serializer(), pending[1].payloadJson)
        assertEquals(sale.id, cancel.offlineSaleId)
    }
}
