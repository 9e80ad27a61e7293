/*
 * Checks what PosOfflineService writes to the outbox when a sale is created, using a LocalStore in
 * a fresh temporary directory for each test. For the raw encrypted column, the test reads the
 * SQLite file directly; for the decrypted view, it goes through fetchPendingOutbox. Three
 * situations are covered: a valid sale becomes an encrypted sale.created event, a sale without a
 * warehouse is refused, and sales or quotation conversions are refused while tenant access is
 * blocked. The block can come from a sync meta flag or from the ERP config, and lifting it lets
 * the next sale through.
 */
package br.com.torlevel.pdvoffline.service

import br.com.torlevel.pdvoffline.ui.stopWorkspaceStatusCache
import br.com.torlevel.pdvoffline.auth.LocalPayloadCipher
import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1
import br.com.torlevel.pdvoffline.storage.offlinePayloadSaleTotal
import br.com.torlevel.pdvoffline.ui.PdvOfflineAppContext
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.math.BigDecimal
import java.nio.file.Path
import java.sql.DriverManager

class PosOfflineServiceTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var store: LocalStore
    private lateinit var service: PosOfflineService

    @BeforeEach
    fun setUp() {
        store = LocalStore(dir)
        service = PosOfflineService(store)
        // The context is bound to this same store, so the access flags set later through the store
        // or through applyTenantAccessFromConfig are the ones createSale sees.
        PdvOfflineAppContext.init(store, service, "http://127.0.0.1:9", "terminal-teste")
    }

    @AfterEach
    fun tearDown() {
        // The status cache polls the store in the background; let it finish before @TempDir goes.
        stopWorkspaceStatusCache()
    }

    /**
     * Fixture totals: 2 x 3.50 + 1 x 12.00 = 19.00, minus the 1.00 discount, gives 18.00. This
     * matches the single cash payment and the total asserted below. Passing a null warehouseId
     * triggers the refusal path.
     */
    private fun sale(warehouseId: String? = "7") =
        Sale(
            customerId = null,
            warehouseId = warehouseId,
            items = listOf(
                SaleItem("10", "Caneta", BigDecimal("2"), BigDecimal("3.50")),
                SaleItem("11", "Caderno", BigDecimal("1"), BigDecimal("12.00")),
            ),
            payments = listOf(PaymentLine("cash", BigDecimal("18.00"))),
            discount = BigDecimal("1.00"),
        )

    /**
     * Reads the column straight from pdv-offline.db, bypassing LocalStore, so the test sees the
     * payload exactly as stored on disk.
     */
    private fun storedPayload(eventId: String): String =
        DriverManager.getConnection("jdbc:sqlite:${dir.resolve("pdv-offline.db")}").use { conn ->
            conn.prepareStatement("SELECT payload_json FROM outbox_events WHERE event_id = ?").use { st ->
                st.setString(1, eventId)
                // The result of rs.next() is ignored, so a missing event makes getString throw and
                // fails the test.
                st.executeQuery().use { rs -> rs.next(); rs.getString(1) }
            }
        }

    @Test
    fun `venda salva vira evento pendente cujo payload cifrado traz a venda`() {
        val saved = service.createSale(sale())

        val event = store.fetchPendingOutbox().single()
        assertEquals("sale.created", event.eventType)
        val stored = storedPayload(event.eventId)
        // The stored text carries the cipher prefix and does not contain the sale id in clear,
        // while unwrapping it gives the same JSON that fetchPendingOutbox returned.
        assertTrue(stored.startsWith(LocalPayloadCipher.OUTBOX_PREFIX))
        assertFalse(stored.contains(saved.id))
        val plain = LocalPayloadCipher.unwrapOutboxPayloadOrPlain(stored, dir)!!
        assertEquals(plain, event.payloadJson)

        val payload = Json { ignoreUnknownKeys = true }.decodeFromString(OfflineSalePayloadV1.serializer(), plain)
        assertEquals(saved.id, payload.offlineSaleId)
        assertEquals("7", payload.warehouseId)
        // Item subtotals are serialized with four decimals: 2 x 3.50 comes out as "7.0000".
        assertEquals(listOf("10" to "7.0000", "11" to "12.0000"), payload.items.map { it.productId to it.subtotal })
        // The total is net of the discount: 19.00 - 1.00 = 18.00.
        assertEquals(BigDecimal("18.00"), offlinePayloadSaleTotal(payload))
        // This is the first sale on a fresh store, so it takes sequence number 1.
        assertEquals(1L, payload.offlineSaleSequence)
    }

    @Test
    fun `venda sem deposito e recusada e nada entra na fila`() {
        val error = assertThrows<IllegalStateException> { service.createSale(sale(warehouseId = null)) }
        assertEquals("warehouseId obrigatorio para sincronizar com o ERP", error.message)
        // The refusal happens before anything is queued.
        assertTrue(store.fetchPendingOutbox().isEmpty())
    }

    @Test
    fun `empresa bloqueada nao vende nem consome numero`() {
        // Setting the flag directly in sync meta is enough to block sales.
        store.setSyncMeta(PdvOfflineAppContext.META_TENANT_ACCESS_BLOCKED, "1")

        val error = assertThrows<IllegalStateException> { service.createSale(sale()) }
        assertEquals("Acesso suspenso. Regularize a mensalidade ou aguarde o desbloqueio no ERP.", error.message)
        // Nor does converting a quotation: it stays open, no "converted" quotation is queued.
        val quotation = Quotation(customerId = null, warehouseId = "7", items = sale().items, note = null)
        assertThrows<IllegalStateException> { service.convertQuotationToSale(quotation, sale()) }
        assertTrue(store.fetchPendingOutbox().isEmpty())
        // offline_sale_seq is still unset, so neither blocked attempt drew a sale number.
        assertNull(store.getSyncMeta("offline_sale_seq"))
    }

    @Test
    fun `bloqueio vindo da config do ERP mostra a mensagem dele e cai com o desbloqueio`() {
        // The message from the config replaces the default suspension text. A later config with
        // access_blocked false clears the block, and the next sale is queued.
        PdvOfflineAppContext.applyTenantAccessFromConfig("""{"status":1,"access_blocked":true,"message":"Mensalidade em atraso"}""")
        val error = assertThrows<IllegalStateException> { service.createSale(sale()) }
        assertEquals("Mensalidade em atraso", error.message)

        PdvOfflineAppContext.applyTenantAccessFromConfig("""{"status":1,"access_blocked":false}""")
        service.createSale(sale())
        assertEquals(1, store.fetchPendingOutbox().size)
    }
}
