/*
 * Exercises the retry schedule LocalStore applies when markFailed is called on outbox events. Each
 * test saves one cash sale, which queues exactly one pending event. It then reads the SQLite file
 * through a second JDBC connection to check attempts, last_error and next_retry_at, which
 * fetchPendingOutbox alone does not expose.
 */
package br.com.torlevel.pdvoffline.storage

import br.com.torlevel.pdvoffline.domain.model.PaymentLine
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.math.BigDecimal
import java.nio.file.Path
import java.sql.DriverManager
import java.time.Duration
import java.time.Instant

class OutboxRetryBackoffTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var store: LocalStore
    private lateinit var eventId: String

    @BeforeEach
    fun setUp() {
        store = LocalStore(dir)
        store.saveSale(
            Sale(
                customerId = null,
                warehouseId = "1",
                items = listOf(SaleItem("10", "Caneta", BigDecimal.ONE, BigDecimal("3.50"))),
                payments = listOf(PaymentLine("cash", BigDecimal("3.50"))),
            ),
        )
        eventId = store.fetchPendingOutbox().single().eventId
    }

    /**
     * Each query opens its own connection to the pdv-offline.db file in the temp directory. The
     * result of next() is not checked, so the query must return a row.
     */
    private fun <T> sql(query: String, read: (java.sql.ResultSet) -> T): T =
        DriverManager.getConnection("jdbc:sqlite:${dir.resolve("pdv-offline.db")}").use { conn ->
            conn.createStatement().use { st -> st.executeQuery(query).use { rs -> rs.next(); read(rs) } }
        }

    /** Seconds from now until the stored next_retry_at. */
    private fun failAndMeasureDelay(): Long {
        // This is taken before markFailed, so the measured delay also includes the time markFailed
        // takes. Duration.seconds drops any fraction.
        val before = Instant.now()
        store.markFailed(listOf(eventId), "HTTP 500")
        val next = Instant.parse(sql("SELECT next_retry_at FROM outbox_events") { it.getString(1) })
        return Duration.between(before, next).seconds
    }

    @Test
    fun `primeira falha adia o reenvio de 2 a 14 s e guarda o erro`() {
        val delay = failAndMeasureDelay()

        // While the delay runs, the event is not handed out for resending, yet its attempt count
        // and error are already stored.
        assertTrue(delay in 2L..14L, "delay=$delay")
        assertTrue(store.fetchPendingOutbox().isEmpty())
        assertEquals(1, sql("SELECT attempts FROM outbox_events") { it.getInt(1) })
        assertEquals("HTTP 500", sql("SELECT last_error FROM outbox_events") { it.getString(1) })
    }

    @Test
    fun `espera dobra por tentativa e para em 256 s`() {
        repeat(2) { failAndMeasureDelay() }
        val third = failAndMeasureDelay()
        // Windows of 2, 8 and, by the tenth attempt, 256 seconds, each with 12 s of slack, are
        // consistent with a delay of 2^attempts seconds capped at 256.
        assertTrue(third in 8L..20L, "3a tentativa: $third")

        repeat(6) { failAndMeasureDelay() }
        val tenth = failAndMeasureDelay()
        assertTrue(tenth in 256L..268L, "10a tentativa: $tenth")
    }

    @Test
    fun `evento falho volta para a fila quando o prazo passa`() {
        store.markFailed(listOf(eventId), "timeout")
        // Setting next_retry_at in the past makes the delay count as already elapsed.
        DriverManager.getConnection("jdbc:sqlite:${dir.resolve("pdv-offline.db")}").use { conn ->
            conn.createStatement().use { it.executeUpdate("UPDATE outbox_events SET next_retry_at = '2000-01-01T00:00:00Z'") }
        }

        val event = store.fetchPendingOutbox().single()
        assertEquals(eventId, event.eventId)
        // The attempt count is kept when the event returns to the queue.
        assertEquals(1, event.attempts)
    }
}
