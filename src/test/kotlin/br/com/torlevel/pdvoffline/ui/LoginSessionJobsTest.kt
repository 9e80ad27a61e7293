package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.auth.AuthApiClient
import br.com.torlevel.pdvoffline.auth.LoginResult
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.stubs.erp.ErpStandIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Login window "Entrar" -> tenant folder -> sync; "Sair / trocar usuário"; closing the window stops sync. */
class LoginSessionJobsTest {
    @TempDir
    lateinit var dir: Path
    private val erp = ErpStandIn().start()
    private val cycle = CountDownLatch(1)
    /**
     * This latch reaches zero only after two cycles in total, and the second is the one that
     * follows the new login.
     */
    private val secondCycle = CountDownLatch(2)
    private val onCycle: () -> Unit = { cycle.countDown(); secondCycle.countDown() }

    @AfterEach
    fun tearDown() {
        PdvOfflineAppContext.stopSync()
        PdvOfflineAppContext.removePostSyncListener(onCycle)
        erp.stop()
        stopWorkspaceStatusCache()
    }

    /**
     * init makes this bootstrap store the context's localStore until a tenant is bound.
     */
    private fun bootstrap(): LocalStore = LocalStore(dir).also {
        PdvOfflineAppContext.init(it, PosOfflineService(it), erp.baseUrl, "terminal-teste")
    }

    @Test
    fun `senha errada traz a mensagem do ERP e nada e vinculado`() {
        val store = bootstrap()

        val result = AuthApiClient().login(erp.baseUrl, ErpStandIn.DEMO_EMAIL, "senha-errada")

        // The ERP's message is passed through unchanged.
        assertEquals(LoginResult.Failure("E-mail ou senha invalidos."), result)
        assertSame(store, PdvOfflineAppContext.localStore)
        // Zero means no company is bound.
        assertEquals(0L, PdvOfflineAppContext.activeCompanyId)
    }

    @Test
    fun `login certo abre a pasta da empresa e o sync, sair volta ao login e fechar para o sync`() {
        val store = bootstrap()
        val login = AuthApiClient().login(erp.baseUrl, ErpStandIn.DEMO_EMAIL, ErpStandIn.DEMO_PASSWORD) as LoginResult.Success

        PdvOfflineAppContext.bindTenant(login.companyId, login.userId, ErpStandIn.DEMO_EMAIL)
        PdvOfflineAppContext.addPostSyncListener(onCycle)
        PdvOfflineAppContext.startOrRestartSync(login.token)

        // Company 7 gets its own folder under tenants in the data directory.
        assertEquals(dir.resolve("tenants").resolve("7"), PdvOfflineAppContext.localStore.dataDirectory)
        assertTrue(cycle.await(60, TimeUnit.SECONDS), "primeiro ciclo nao terminou")
        assertEquals(5, PdvOfflineAppContext.localStore.countCatalogProducts())
        // The session's company id is written to the bootstrap store, not to the tenant one.
        assertEquals("7", store.getSyncMeta(PdvOfflineAppContext.META_SESSION_COMPANY_ID))

        // Logout drops the engine and returns the context to the bootstrap store with no company.
        PdvOfflineAppContext.logoutClearSession()
        assertNull(PdvOfflineAppContext.syncEngineOrNull())
        assertSame(store, PdvOfflineAppContext.localStore)
        assertEquals(0L, PdvOfflineAppContext.activeCompanyId)

        PdvOfflineAppContext.bindTenant(login.companyId, login.userId, ErpStandIn.DEMO_EMAIL)
        PdvOfflineAppContext.startOrRestartSync(login.token)
        assertNotNull(PdvOfflineAppContext.syncEngineOrNull())
        assertTrue(secondCycle.await(60, TimeUnit.SECONDS), "ciclo apos novo login nao terminou")
        // stopSync on its own also clears the engine.
        PdvOfflineAppContext.stopSync()
        assertNull(PdvOfflineAppContext.syncEngineOrNull())
    }
}
