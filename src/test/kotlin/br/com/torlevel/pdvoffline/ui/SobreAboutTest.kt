/*
 * Checks the data behind the About screen. The build version is read from version.properties on
 * the classpath. After a login and the first sync, the test checks the stored last email, the
 * terminal display name taken from the ERP's config, and the terminal id given to init.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.PdvOfflineBuildInfo
import br.com.torlevel.pdvoffline.auth.AuthApiClient
import br.com.torlevel.pdvoffline.auth.LoginResult
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.stubs.erp.ErpStandIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.Properties

/** "Sobre": version, terminal and account come from what the build and the login left behind. */
class SobreAboutTest {
    @TempDir
    lateinit var dir: Path
    private val erp = ErpStandIn().start()

    @AfterEach
    fun tearDown() {
        PdvOfflineAppContext.stopSync()
        erp.stop()
        stopWorkspaceStatusCache()
    }

    @Test
    fun `versao do build e conta do login aparecem, e o terminal vem da config do ERP`() {
        val built = Properties().apply {
            // !! fails the test if the properties resource is missing from the classpath.
            PdvOfflineBuildInfo::class.java.getResourceAsStream("/br/com/torlevel/pdvoffline/version.properties")!!.use { load(it) }
        }.getProperty("version")
        assertEquals(built, PdvOfflineBuildInfo.version)
        // The version must start with major.minor.patch digits; any suffix is allowed.
        assertTrue(built.matches(Regex("\\d+\\.\\d+\\.\\d+.*")), built)

        val store = LocalStore(dir)
        PdvOfflineAppContext.init(store, PosOfflineService(store), erp.baseUrl, "pdv-teste-01")
        val login = AuthApiClient().login(erp.baseUrl, ErpStandIn.DEMO_EMAIL, ErpStandIn.DEMO_PASSWORD) as LoginResult.Success
        PdvOfflineAppContext.bindTenant(login.companyId, login.userId, ErpStandIn.DEMO_EMAIL)
        startSyncAndWaitFirstCycle(login.token)

        // bindTenant with the email leaves it under META_LAST_EMAIL in the context's store.
        assertEquals(ErpStandIn.DEMO_EMAIL, PdvOfflineAppContext.localStore.getSyncMeta(PdvOfflineFxApp.META_LAST_EMAIL))
        assertEquals("Caixa 01", PdvOfflineAppContext.terminalDisplayName())
        assertEquals("pdv-teste-01", PdvOfflineAppContext.terminalId)
    }
}
