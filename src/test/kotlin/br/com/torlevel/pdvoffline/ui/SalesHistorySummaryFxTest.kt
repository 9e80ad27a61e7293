/*
 * Builds the history list's row summaries with a real SalesHistoryPane on the JavaFX thread, for a
 * sale, its cancel and a quotation with no customer. The test never logs in or syncs, so all three
 * events stay in the local outbox. Each event is turned into its line on the FX thread, and the
 * map of lines comes back to the test thread through a CompletableFuture.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import javafx.application.Platform
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.math.BigDecimal
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The history list's row texts, built by SalesHistoryPane itself (needs the FX toolkit; Xvfb in CI). */
class SalesHistorySummaryFxTest {
    companion object {
        /**
         * Starts the FX toolkit once for the class; SalesHistoryPane cannot be built without it.
         */
        @BeforeAll
        @JvmStatic
        fun startFx() = startFxToolkit()
    }

    @TempDir
    lateinit var dir: Path

    @AfterEach
    fun tearDown() {
        stopWorkspaceStatusCache()
    }

    @Test
    fun `linhas da lista resumem venda, cancelamento e orcamento de balcao`() {
        val store = LocalStore(dir)
        val service = PosOfflineService(store)
        PdvOfflineAppContext.init(store, service, "http://127.0.0.1:9", "terminal-teste")
        val sale = service.createSale(
            Sale(customerId = null, warehouseId = "1", items = listOf(SaleItem("104", "Feijao Carioca 1kg", BigDecimal("2"), BigDecimal("8.49"))), payments = listOf(PaymentLine("pix", BigDecimal("16.98")))),
        )
        service.cancelSale(sale.id, "Cliente desistiu")
        val quotation = service.createQuotation(Quotation(customerId = null, warehouseId = "1", items = sale.items, note = null))

        val f = CompletableFuture<Map<String, String>>()
        // The pane is created and used on the FX application thread. runCatching passes any
        // failure into the future, so the test fails with its real cause instead of waiting out
        // the 30-second timeout.
        Platform.runLater {
            runCatching {
                val pane = SalesHistoryPane()
                // Keyed by event type; this store holds exactly one event of each type, so no line
                // is overwritten.
                store.listRecentOutboxEvents(500).associate { it.eventType to pane.buildSummaryLine(it) }
            }.fold(f::complete, f::completeExceptionally)
        }
        val lines = f.get(30, TimeUnit.SECONDS)

        // The expected total is formatted with the default locale, so the check holds whether that
        // locale uses a comma or a dot.
        assertEquals("Venda #1 Total R$ ${"%.2f".format(16.98)}", lines["sale.created"])
        assertEquals("Cancelamento da venda ${sale.id} · Motivo: Cliente desistiu", lines["sale.canceled"])
        // A quotation without a customer is shown as Balcão.
        assertEquals("Orçamento ${quotation.id} · Cliente: Balcão · Sem documento fiscal", lines["quotation.created_or_updated"])
    }
}
