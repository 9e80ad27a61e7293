/*
 * Tests LocalNfceEmissionService end to end. Each test starts the in-process ERP, logs in for a
 * JWT, configures the terminal certificate and fiscal settings, records a sale and emits its
 * NFC-e. The outcomes cover SEFAZ authorization over the PC channel and a tampered signature being
 * refused. With SEFAZ unreachable they cover the ERP fallback or offline contingency, and each
 * case is also checked in the last-emission store. PdvOfflineAppContext holds the store, the
 * service and the fiscal services that the emission and the assertions share.
 */
package br.com.torlevel.pdvoffline.fiscal

import br.com.torlevel.pdvoffline.ui.stopWorkspaceStatusCache
import br.com.torlevel.pdvoffline.auth.AuthApiClient
import br.com.torlevel.pdvoffline.auth.LoginResult
import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.fiscal.sefaz.NfceSefazAuthorizer
import br.com.torlevel.pdvoffline.fiscal.sefaz.NfceTransmissionChannel
import br.com.torlevel.pdvoffline.fiscal.sefaz.SefazNfceAuthorizationClient
import br.com.torlevel.pdvoffline.fiscal.sefaz.SefazNfceAuthorizationResult
import br.com.torlevel.pdvoffline.service.PosOfflineService
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.storage.toOfflinePayloadV1
import br.com.torlevel.pdvoffline.stubs.erp.ErpStandIn
import br.com.torlevel.pdvoffline.stubs.sefaz.SefazStandIn
import br.com.torlevel.pdvoffline.sync.ContingenciaPendingResult
import br.com.torlevel.pdvoffline.sync.ContingenciaReprocessResult
import br.com.torlevel.pdvoffline.sync.ErpSyncClient
import br.com.torlevel.pdvoffline.sync.SyncEngine
import br.com.torlevel.pdvoffline.ui.PdvOfflineAppContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.math.BigDecimal
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

/** Local NFC-e emission through LocalNfceEmissionService against the in-process ERP and SEFAZ stand-ins. */
class LocalNfceEmissionServiceTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var erp: ErpStandIn
    /**
     * Nullable because only some tests start a SEFAZ server; tearDown stops it when it is set.
     */
    private var sefaz: SefazStandIn? = null
    private lateinit var store: LocalStore
    private lateinit var client: ErpSyncClient
    private lateinit var engine: SyncEngine
    private val terminalId = "terminal-fiscal"

    @BeforeEach
    fun setUp() {
        erp = ErpStandIn().start()
        erp.markTenantPaid()
        store = LocalStore(dir.resolve("data"))
        // Global context used by emit and by the fiscal stores that the assertions read.
        PdvOfflineAppContext.init(store, PosOfflineService(store), erp.baseUrl, terminalId)
        val login = AuthApiClient().login(erp.baseUrl, ErpStandIn.DEMO_EMAIL, ErpStandIn.DEMO_PASSWORD)
        // The cast fails the setup if login does not return a Success.
        val token = (login as LoginResult.Success).token
        client = ErpSyncClient(baseUrl = erp.baseUrl, jwtToken = token, terminalId = terminalId)
        // Not started: the emission's import wait runs the cycles (syncNow) itself.
        engine = SyncEngine(store, client, 1.minutes)
    }

    @AfterEach
    fun tearDown() {
        // sefaz stays null when a test never assigns it; the ?. call then skips it.
        sefaz?.stop()
        erp.stop()
        PdvOfflineAppContext.stopSync()
        engine.stop()
        stopWorkspaceStatusCache()
    }

    /** Fiscal tab: choose the .pfx, validate, save settings (SP, homologacao, CSC) with "Lembrar senha". */
    private fun configureFiscal(allowServerFallback: Boolean): FiscalCertificateService {
        val pfx = TestA1Certificates.create(dir)
        val fiscal = PdvOfflineAppContext.fiscalCertificateService
        assertTrue(fiscal.validateAndDescribe(pfx, TestA1Certificates.PASSWORD.toCharArray()).isValid)
        // allowServerSefazFallback is the only setting that differs between calls; the third test
        // relies on it to get the ERP fallback or contingency.
        fiscal.saveSettings(
            FiscalCertificateSettings(
                pfx.toString(), true, "",
                cscId = "1", cscValue = "0123456789ABCDEF0123456789ABCDEF",
                nfceSerie = "1", nfceNextNumber = 0L, ambiente = "homologacao", uf = "SP",
                allowServerSefazFallback = allowServerFallback,
            ),
        )
        // Persisted after saving settings with remember on, as the Fiscal tab does.
        fiscal.persistPassword(TestA1Certificates.PASSWORD.toCharArray())
        return fiscal
    }

    private fun emit(fiscal: FiscalCertificateService, authorizer: NfceSefazAuthorizer? = null): LocalNfceEmissionOutcome {
        // Two units at 3.50 make 7.00, paid in full in cash.
        val sale = PdvOfflineAppContext.posService.createSale(
            Sale(
                customerId = null,
                warehouseId = "1",
                items = listOf(SaleItem("101", "Agua Mineral 500ml", BigDecimal("2"), BigDecimal("3.50"))),
                payments = listOf(PaymentLine("cash", BigDecimal("7.00"))),
            ),
        )
        // single throws unless exactly one pending sale.created event is in the outbox.
        val eventId = store.fetchPendingOutbox().single { it.eventType == "sale.created" }.eventId
        // sefazAuthorizer is null unless a test passes one to intercept the signed XML.
        return LocalNfceEmissionService(fiscal, sefazAuthorizer = authorizer).emitLocalWithTerminalCertificate(
            client = client,
            syncEngine = engine,
            terminalId = terminalId,
            offlineSaleId = sale.id,
            eventId = eventId,
            salePayload = sale.toOfflinePayloadV1(),
        )
    }

    @Test
    fun `emissao local autorizada pela SEFAZ grava snapshot com chave e protocolo`() {
        sefaz = SefazStandIn().start()
        val outcome = emit(configureFiscal(allowServerFallback = true))

        // The outcome's toString is the failure message, so a wrong outcome type shows its
        // details.
        val success = assertInstanceOf(LocalNfceEmissionOutcome.Success::class.java, outcome, outcome.toString())
        assertEquals(NfceTransmissionChannel.PC, success.transmissionChannel)
        val chave = success.snapshot.chaveAcesso
        // The access key must be exactly 44 digits.
        assertTrue(Regex("\\d{44}").matches(chave), chave)
        // The protocol must be the one the SEFAZ server issued for this key, and the snapshot must
        // be readable back by its event id.
        assertEquals(sefaz!!.protocolFor(chave), success.snapshot.protocolo)
        assertEquals(success.snapshot, store.getNfceSnapshotByEventId(success.snapshot.eventId))
        val last = PdvOfflineAppContext.fiscalLastEmissionStore.loadLatest()!!
        // The last-emission store records the channel as pc together with the key.
        assertEquals("pc" to chave, last.channel to last.chaveAcesso)
        // After a local authorization the patch must leave nfceEmitirAutomatico off.
        assertFalse(success.payloadPatch.nfceEmitirAutomatico)
    }

    @Test
    fun `assinatura adulterada e rejeitada sem fallback nem contingencia`() {
        sefaz = SefazStandIn().start()
        val fiscal = configureFiscal(allowServerFallback = true)
        val real = SefazNfceAuthorizationClient(fiscal, store.dataDirectory)
        // Changes the signed content after signing, so the digest no longer holds.
        val tampering = object : NfceSefazAuthorizer {
            // Delegates to the real client after the edit, so the request still reaches the SEFAZ
            // server.
            override fun authorizeSignedXml(signedXml: String, settings: FiscalCertificateSettings): SefazNfceAuthorizationResult =
                real.authorizeSignedXml(signedXml.replace("<natOp>VENDA</natOp>", "<natOp>VENDA ALTERADA</natOp>"), settings)
        }
        val outcome = emit(fiscal, tampering)

        val failure = assertInstanceOf(LocalNfceEmissionOutcome.Failure::class.java, outcome, outcome.toString())
        // The refusal reason must start with 297, and the last emission is recorded as failed even
        // though fallback was allowed.
        assertTrue(failure.reason.startsWith("297"), failure.reason)
        assertEquals("failed", PdvOfflineAppContext.fiscalLastEmissionStore.loadLatest()!!.channel)
    }

    @Test
    fun `SEFAZ fora do ar vai ao fallback do ERP ou a contingencia offline`() {
        // SEFAZ stand-in stopped: nothing listens on 8766 and java-nfe gets "Connection refused".
        SefazStandIn().start().stop()
        // With fallback allowed, the note goes through the ERP and comes back with a protocol.
        val withFallback = emit(configureFiscal(allowServerFallback = true))
        val viaErp = assertInstanceOf(LocalNfceEmissionOutcome.Success::class.java, withFallback, withFallback.toString())
        assertEquals(NfceTransmissionChannel.SERVER_FALLBACK, viaErp.transmissionChannel)
        assertTrue(viaErp.snapshot.protocolo.isNotBlank())

        // A second sale with fallback off cannot be authorized, so it ends as a Success flagged
        // contingency pending, still with a 44-character key.
        val withoutFallback = emit(configureFiscal(allowServerFallback = false))
        val pending = assertInstanceOf(LocalNfceEmissionOutcome.Success::class.java, withoutFallback, withoutFallback.toString())
        assertEquals(NfceTransmissionChannel.CONTINGENCY_PENDING, pending.transmissionChannel)
        assertTrue(pending.contingencyPending)
        assertEquals(44, pending.snapshot.chaveAcesso.length)
        assertEquals("contingency_pending", PdvOfflineAppContext.fiscalLastEmissionStore.loadLatest()!!.channel)
        // Contingencia: the ERP lists the pending note and retransmits it.
        val rows = (client.fetchContingenciaPending() as ContingenciaPendingResult.Success).rows
        // The ERP's pending list must hold this note alone, matched by its POS number.
        assertEquals(listOf(pending.posId), rows.map { it.posNumber })
        // Reprocessing the listed ids must authorize exactly one note.
        val reprocess = client.reprocessContingencia(nfeIds = rows.map { it.id })
        assertEquals(1, (reprocess as ContingenciaReprocessResult.Success).autorizadas)
    }
}
