/*
 * Exercises the two sync dashboard actions with the tenant never marked paid: a normal sync that
 * sends a queued quotation, and a full catalog reimport. It shows that the regular cycle only
 * fetches catalog changes past its stored cursor. A wiped local catalog therefore stays empty
 * after a normal sync, until forceFullCatalogResync pulls all five products again.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.auth.AuthApiClient
import br.com.torlevel.pdvoffline.auth.LoginResult
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.stubs.erp.ErpStandIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.math.BigDecimal
import java.nio.file.Path

/** "Saúde do PDV › Sincronização": "Sincronizar agora" and "Reimportar catalogo completo", tenant left unpaid. */
class SyncDashboardJobsTest {
    @TempDir
    lateinit var dir: Path
    private val erp = ErpStandIn().start()

    @AfterEach
    fun tearDown() {
        PdvOfflineAppContext.stopSync()
        erp.stop()
        stopWorkspaceStatusCache()
    }

    private fun login(): LocalStore {
        val bootstrap = LocalStore(dir)
        PdvOfflineAppContext.init(bootstrap, PosOfflineService(bootstrap), erp.baseUrl, "terminal-teste")
        val login = AuthApiClient().login(erp.baseUrl, ErpStandIn.DEMO_EMAIL, ErpStandIn.DEMO_PASSWORD) as LoginResult.Success
        PdvOfflineAppContext.bindTenant(login.companyId, login.userId, ErpStandIn.DEMO_EMAIL)
        startSyncAndWaitFirstCycle(login.token)
        return PdvOfflineAppContext.localStore
    }

    @Test
    fun `sincronizar agora envia a fila e reimportar devolve o catalogo inteiro`() {
        // The tenant is not marked paid, yet the queued quotation is still sent and imported.
        val store = login()
        PdvOfflineAppContext.posService.createQuotation(
            Quotation(customerId = null, warehouseId = "1", items = listOf(SaleItem("104", "Feijao Carioca 1kg", BigDecimal.ONE, BigDecimal("8.49"))), note = null),
        )

        PdvOfflineAppContext.requireSyncEngine().syncNow()

        assertEquals(0, store.countPendingOutbox())
        assertTrue(store.listRecentOutboxEvents().single().serverStatus == "imported", store.listRecentOutboxEvents().toString())
        // The first cycle already loaded the five catalog products.
        assertEquals(5, store.countCatalogProducts())

        // Clears only the local products; the sync cursor stays where it was.
        store.clearAllCatalogProducts()
        PdvOfflineAppContext.requireSyncEngine().syncNow()
        assertEquals(0, store.countCatalogProducts(), "ciclo comum so puxa o que mudou depois do cursor")

        // Ignores the cursor and fetches the whole catalog again.
        PdvOfflineAppContext.requireSyncEngine().forceFullCatalogResync()
        assertEquals(5, store.countCatalogProducts())
    }
}
