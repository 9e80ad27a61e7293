/*
 * Keeps the offline point-of-sale state in one SQLite file under the data directory. It holds an
 * outbox of domain events waiting to be sent, key–value sync metadata, a mirrored product catalog,
 * and NFC-e snapshots keyed by outbox event id. Every database operation opens a fresh connection
 * through connection(), so methods share no in-memory state and coordinate only through the file.
 * persistEvent writes each event once, with its payload wrapped by LocalPayloadCipher. The mark
 * methods then move it from pending (or failed with a backoff time) to server_received and finally
 * imported, and reads unwrap the payload again. Sale, cancellation and return events that are
 * still unimported are re-read from the outbox to reserve stock against pulled catalog quantities,
 * and sale payloads are looked up again to adjust the shift's cash totals stored in sync_meta.
 */
package br.com.torlevel.pdvoffline.storage

import br.com.torlevel.pdvoffline.auth.LocalPayloadCipher
import br.com.torlevel.pdvoffline.domain.model.ProductExchange
import br.com.torlevel.pdvoffline.domain.model.ProductReturn
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleCancellation
import br.com.torlevel.pdvoffline.domain.model.SaleItem
import br.com.torlevel.pdvoffline.ui.PdvConfigSnapshot

import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.time.Instant
import java.util.Locale
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * sync_meta key for the shift's cash refund total; the value applyCashDrawerReturn adjusts under
 * the same text.
 */
private const val META_CASH_REFUNDS = "cash.refunds"

/**
 * sync_meta key for the cash side of cancelled sales, the same text applyCashDrawerCancellation
 * adjusts.
 */
private const val META_CASH_CANCELLATIONS = "cash.cancellations"

/**
 * sync_meta key holding the last number handed out by allocateOfflineSaleSequence, stored as
 * decimal text.
 */
private const val META_OFFLINE_SALE_SEQ = "offline_sale_seq"

/**
 * Status of a freshly inserted outbox row; it is also the column default added by
 * migrateOutboxColumns.
 */
private const val OUTBOX_STATUS_LOCAL_PENDING = "local_pending"

/**
 * Status set by markServerReceived once the server has accepted an event but not yet imported it.
 */
private const val OUTBOX_STATUS_SERVER_RECEIVED = "server_received"

/**
 * Status set by markSynced together with synced = 1; such rows no longer count as pending stock
 * reservations.
 */
private const val OUTBOX_STATUS_IMPORTED = "imported"

/**
 * Status set by markFailed; fetchPendingOutbox picks these rows up again once next_retry_at has
 * passed.
 */
private const val OUTBOX_STATUS_FAILED = "failed"

/**
 * Row cap for the unqueried catalog scan in searchCatalog when category, representada or stock
 * filters are active, because those filters run in memory after the SQL query.
 */
private const val CATALOG_FILTER_SCAN_CAP = 4000

/**
 * sync_meta key read by readWorkspaceHasRepresentadasFlag; any non-empty value other than 0, no or
 * false means true.
 */
private const val META_WORKSPACE_HAS_REPRESENTADAS = "workspace_has_representadas"

/**
 * Lenient parser for outbox sale payloads; unknown fields are skipped, so payloads with extra keys
 * still decode into OfflineSalePayloadV1.
 */
private val catalogStockJson =
    Json { ignoreUnknownKeys = true }

/**
 * Constructing an instance creates the directory, the tables, the migrated columns and the
 * indexes, so it touches the disk right away. Every later call reopens the same database file.
 */
class LocalStore(
    val dataDirectory: Path,
) {

    /**
     * encodeDefaults makes schemaVersion 0 appear in legacy payload JSON; the same instance also
     * parses representada id arrays.
     */
    private val legacyPayloadJson = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * Single database file per data directory; every connection made by connection() points here.
     */
    private val dbPath: Path = dataDirectory.resolve("pdv-offline.db")
    /**
     * busy_timeout evita SQLITE_BUSY quando há conexões em paralelo; transações IMMEDIATE pegam a
     * escrita no início e esperam esse tempo (em WAL, uma transação que lê e depois escreve falharia
     * na hora se outra conexão gravasse no meio).
     */
    private val jdbcUrl: String =
        "jdbc:sqlite:${dbPath.toAbsolutePath()}?busy_timeout=5000&synchronous=NORMAL&transaction_mode=IMMEDIATE"

    /**
     * The order of steps matters: tables first, then the ADD COLUMN migrations for databases
     * created by older schemas, and indexes last, because idx_catalog_category and
     * idx_outbox_server_status need columns that only the migrations add.
     */
    init {
        // The SQLite driver creates the database file but not missing parent folders, so the
        // directory must exist first.
        Files.createDirectories(dataDirectory)
        connection().use { conn ->
            applyOneTimePragmas(conn)
            // outbox_events keeps synced as 0/1 and created_at as Instant.toString ISO-8601 text;
            // next_retry_at is also ISO text and is compared as a string in fetchPendingOutbox.
            conn.createStatement().use { stmt ->
                stmt.execute(
                    """
                    CREATE TABLE IF NOT EXISTS outbox_events (
                        event_id TEXT PRIMARY KEY,
                        event_type TEXT NOT NULL,
                        payload_json TEXT NOT NULL,
                        created_at TEXT NOT NULL,
                        synced INTEGER NOT NULL DEFAULT 0,
                        attempts INTEGER NOT NULL DEFAULT 0,
                        last_error TEXT,
                        next_retry_at TEXT
                    )
                    """.trimIndent(),
                )
                // Plain key–value table for sync cursors, cash totals, the sale draft and config
                // flags; values are always text.
                stmt.execute(
                    """
                    CREATE TABLE IF NOT EXISTS sync_meta (
                        meta_key TEXT PRIMARY KEY,
                        meta_value TEXT NOT NULL
                    )
                    """.trimIndent(),
                )
                // Prices and quantities are stored as text and parsed later with BigDecimal,
                // accepting a comma as the decimal separator.
                stmt.execute(
                    """
                    CREATE TABLE IF NOT EXISTS catalog_products (
                        remote_id INTEGER PRIMARY KEY,
                        name TEXT NOT NULL,
                        sku TEXT NOT NULL DEFAULT '',
                        sale_price TEXT NOT NULL DEFAULT '0',
                        quantity TEXT NOT NULL DEFAULT '0',
                        type TEXT NOT NULL DEFAULT 'product',
                        raw_payload TEXT NOT NULL,
                        updated_at TEXT NOT NULL DEFAULT (datetime('now'))
                    )
                    """.trimIndent(),
                )
            }
            // One snapshot per outbox event_id; numeric ids default to 0 and text fields to empty
            // strings.
            conn.createStatement().use { stmt ->
                stmt.execute(
                    """
                    CREATE TABLE IF NOT EXISTS nfce_snapshots (
                        event_id TEXT PRIMARY KEY,
                        imported_pos_id INTEGER NOT NULL DEFAULT 0,
                        nfce_id INTEGER NOT NULL DEFAULT 0,
                        chave_acesso TEXT NOT NULL DEFAULT '',
                        numero TEXT NOT NULL DEFAULT '',
                        serie TEXT NOT NULL DEFAULT '',
                        protocolo TEXT NOT NULL DEFAULT '',
                        qrcode_url TEXT NOT NULL DEFAULT '',
                        danfce_pdf_url TEXT NOT NULL DEFAULT '',
                        updated_at_ms INTEGER NOT NULL DEFAULT 0
                    )
                    """.trimIndent(),
                )
            }
            // Each migration swallows its own errors, so running them on every start is harmless.
            migrateOutboxColumns(conn)
            migrateCatalogColumns(conn)
            migrateNfceSnapshotColumns(conn)
            initPsCatalogTables(conn)
            createPerformanceIndexes(conn)
        }
    }

    /** Índices de leitura do catálogo e do outbox; falhas são ignoradas. */
    private fun createPerformanceIndexes(conn: Connection) {
        // Built after the migrations because category_name and server_status may exist only after
        // ALTER TABLE.
        val ddl = listOf(
            "CREATE INDEX IF NOT EXISTS idx_catalog_name ON catalog_products(name COLLATE NOCASE)",
            "CREATE INDEX IF NOT EXISTS idx_catalog_category ON catalog_products(category_name)",
            "CREATE INDEX IF NOT EXISTS idx_outbox_synced ON outbox_events(synced)",
            "CREATE INDEX IF NOT EXISTS idx_outbox_server_status ON outbox_events(server_status)",
        )
        // Each statement has its own try block, so one failing index does not stop the next from
        // being created.
        ddl.forEach { sql ->
            try {
                conn.createStatement().use { it.execute(sql) }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * SQLite has no ADD COLUMN IF NOT EXISTS, so each ALTER is attempted and the error for an
     * existing column is ignored. For next_retry_at this is the normal outcome, since CREATE TABLE
     * already declares it.
     */
    private fun migrateOutboxColumns(conn: Connection) {
        val cols = listOf(
            "next_retry_at" to "TEXT",
            "server_status" to "TEXT NOT NULL DEFAULT 'local_pending'",
            "server_acknowledged_at" to "TEXT",
        )
        for ((name, ddl) in cols) {
            try {
                conn.createStatement().use { st ->
                    st.execute("ALTER TABLE outbox_events ADD COLUMN $name $ddl")
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Adds the IBS/CBS totals column with an empty default; upsertNfceSnapshot treats empty as
     * "keep the stored value".
     */
    private fun migrateNfceSnapshotColumns(conn: Connection) {
        try {
            conn.createStatement().use { st ->
                st.execute("ALTER TABLE nfce_snapshots ADD COLUMN ibscbs_totais TEXT NOT NULL DEFAULT ''")
            }
        } catch (e: Exception) {
        }
    }

    /**
     * representada_ids_json defaults to '[]', which decodeRepresentadaIdsJson reads as "no ids",
     * and then toCatalogProductRow falls back to parsing raw_payload.
     */
    private fun migrateCatalogColumns(conn: Connection) {
        val cols = listOf(
            "image_url" to "TEXT NOT NULL DEFAULT ''",
            "category_name" to "TEXT NOT NULL DEFAULT ''",
            "representada_ids_json" to "TEXT NOT NULL DEFAULT '[]'",
        )
        for ((name, ddl) in cols) {
            try {
                conn.createStatement().use { st ->
                    st.execute("ALTER TABLE catalog_products ADD COLUMN $name $ddl")
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Returns null only when the key is absent; a stored empty string comes back as "".
     */
    fun getSyncMeta(key: String): String? {
        return connection().use { conn ->
            conn.prepareStatement("SELECT meta_value FROM sync_meta WHERE meta_key = ? LIMIT 1").use { st ->
                st.setString(1, key)
                st.executeQuery().use { rs -> if (rs.next()) rs.getString("meta_value") else null }
            }
        }
    }

    /**
     * Reserva o próximo número de sequência para vendas offline.
     * Leitura e gravação ocorrem numa única transação SQLite com UPSERT.
     */
    fun allocateOfflineSaleSequence(): Long =
        connection().use { conn ->
            conn.autoCommit = false
            // Read and upsert share one transaction. A missing key yields 1, and a non-numeric
            // stored value counts as 0, so it also yields 1. For example, stored "41" becomes 42
            // and is returned.
            try {
                val next = conn.prepareStatement(
                    "SELECT meta_value FROM sync_meta WHERE meta_key = ? LIMIT 1",
                ).use { st ->
                    st.setString(1, "offline_sale_seq")
                    // The key literal matches META_OFFLINE_SALE_SEQ.
                    st.executeQuery().use { rs ->
                        if (rs.next()) (rs.getString("meta_value")?.toLongOrNull() ?: 0L) + 1L else 1L
                    }
                }
                conn.prepareStatement(
                    """
                    INSERT INTO sync_meta(meta_key, meta_value) VALUES(?, ?)
                    ON CONFLICT(meta_key) DO UPDATE SET meta_value = excluded.meta_value
                    """.trimIndent(),
                ).use { st ->
                    st.setString(1, "offline_sale_seq")
                    st.setString(2, next.toString())
                    st.executeUpdate()
                }
                // Commits before returning, so the number is reserved only if the write succeeded.
                conn.commit()
                next
            } catch (error: Exception) {
                // On any failure the transaction is rolled back and the error rethrown, leaving
                // the stored counter unchanged.
                conn.rollback()
                throw error
            }
        }

    /**
     * Upsert that overwrites any earlier value for the key; writing "" is how callers such as
     * clearActiveSaleDraft mark a value empty.
     */
    fun setSyncMeta(key: String, value: String) {
        connection().use { conn ->
            conn.prepareStatement(
                """
                INSERT INTO sync_meta(meta_key, meta_value) VALUES(?, ?)
                ON CONFLICT(meta_key) DO UPDATE SET meta_value = excluded.meta_value
                """.trimIndent(),
            ).use { st ->
                st.setString(1, key)
                st.setString(2, value)
                st.executeUpdate()
            }
        }
    }

    /** Guarda ou atualiza o snapshot local da NFC-e por event_id. */
    fun upsertNfceSnapshot(snapshot: NfceLocalSnapshot) {
        // Snapshots without an event id are silently dropped, because event_id is the primary key.
        if (snapshot.eventId.isBlank()) return
        // On conflict every column is replaced except ibscbs_totais, which keeps the stored value
        // when the new one is empty. For example, stored "X" plus incoming "" stays "X", while
        // incoming "Y" replaces it.
        connection().use { conn ->
            conn.prepareStatement(
                """
                INSERT INTO nfce_snapshots(
                    event_id, imported_pos_id, nfce_id, chave_acesso, numero, serie, protocolo,
                    qrcode_url, danfce_pdf_url, updated_at_ms, ibscbs_totais
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?)
                ON CONFLICT(event_id) DO UPDATE SET
                    imported_pos_id = excluded.imported_pos_id,
                    nfce_id = excluded.nfce_id,
                    chave_acesso = excluded.chave_acesso,
                    numero = excluded.numero,
                    serie = excluded.serie,
                    protocolo = excluded.protocolo,
                    qrcode_url = excluded.qrcode_url,
                    danfce_pdf_url = excluded.danfce_pdf_url,
                    updated_at_ms = excluded.updated_at_ms,
                    ibscbs_totais = CASE WHEN excluded.ibscbs_totais <> '' THEN excluded.ibscbs_totais
                        ELSE nfce_snapshots.ibscbs_totais END
                """.trimIndent(),
            ).use { st ->
                st.setString(1, snapshot.eventId)
                st.setInt(2, snapshot.importedPosId)
                st.setInt(3, snapshot.nfceId)
                st.setString(4, snapshot.chaveAcesso)
                st.setString(5, snapshot.numero)
                st.setString(6, snapshot.serie)
                st.setString(7, snapshot.protocolo)
                st.setString(8, snapshot.qrcodeUrl)
                st.setString(9, snapshot.danfcePdfUrl)
                st.setLong(10, snapshot.updatedAtEpochMs)
                st.setString(11, snapshot.ibscbsTotais)
                st.executeUpdate()
            }
        }
    }

    /**
     * A blank id never matches, so it short-circuits without opening a connection.
     */
    fun getNfceSnapshotByEventId(eventId: String): NfceLocalSnapshot? {
        if (eventId.isBlank()) return null
        return connection().use { conn ->
            conn.prepareStatement(
                """
                SELECT event_id, imported_pos_id, nfce_id, chave_acesso, numero, serie, protocolo,
                       qrcode_url, danfce_pdf_url, updated_at_ms, ibscbs_totais
                FROM nfce_snapshots WHERE event_id = ? LIMIT 1
                """.trimIndent(),
            ).use { st ->
                st.setString(1, eventId)
                st.executeQuery().use { rs ->
                    if (!rs.next()) return@use null
                    // A NULL event_id yields null instead of a snapshot; other NULL text columns
                    // become empty strings.
                    NfceLocalSnapshot(
                        eventId = rs.getString("event_id") ?: return@use null,
                        importedPosId = rs.getInt("imported_pos_id"),
                        nfceId = rs.getInt("nfce_id"),
                        chaveAcesso = rs.getString("chave_acesso").orEmpty(),
                        numero = rs.getString("numero").orEmpty(),
                        serie = rs.getString("serie").orEmpty(),
                        protocolo = rs.getString("protocolo").orEmpty(),
                        qrcodeUrl = rs.getString("qrcode_url").orEmpty(),
                        danfcePdfUrl = rs.getString("danfce_pdf_url").orEmpty(),
                        updatedAtEpochMs = rs.getLong("updated_at_ms"),
                        ibscbsTotais = rs.getString("ibscbs_totais").orEmpty(),
                    )
                }
            }
        }
    }

    /**
     * Atualiza o catálogo local: upsert por remote_id numa única transação.
     */
    fun applyCatalogUpserts(rows: List<CatalogProductRow>) {
        // Empty input does nothing. Otherwise every row is batched into one transaction, and
        // updated_at is stamped by SQLite rather than taken from the row.
        if (rows.isEmpty()) return
        connection().use { conn ->
            conn.autoCommit = false
            conn.prepareStatement(
                """
                INSERT INTO catalog_products(remote_id, name, sku, sale_price, quantity, type, raw_payload, image_url, category_name, representada_ids_json, updated_at)
                VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, datetime('now'))
                ON CONFLICT(remote_id) DO UPDATE SET
                    name = excluded.name,
                    sku = excluded.sku,
                    sale_price = excluded.sale_price,
                    quantity = excluded.quantity,
                    type = excluded.type,
                    raw_payload = excluded.raw_payload,
                    image_url = excluded.image_url,
                    category_name = excluded.category_name,
                    representada_ids_json = excluded.representada_ids_json,
                    updated_at = datetime('now')
                """.trimIndent(),
            ).use { st ->
                for (row in rows) {
                    st.setInt(1, row.remoteId)
                    st.setString(2, row.name)
                    st.setString(3, row.sku)
                    st.setString(4, row.salePrice)
                    st.setString(5, row.quantity)
                    st.setString(6, row.type)
                    st.setString(7, row.rawJson)
                    st.setString(8, row.imageUrl)
                    st.setString(9, row.categoryName)
                    // The ids are stored as a compact JSON array such as "[3,7]", so searches can
                    // read them without parsing raw_payload.
                    st.setString(10, encodeRepresentadaIdsJson(row.representadaIds))
                    st.addBatch()
                }
                st.executeBatch()
            }
            // Committed once after the whole batch, so a partial batch is not committed.
            conn.commit()
        }
    }

    /**
     * Desconta da quantidade recebida no pull as reservas do outbox ainda não importadas (mínimo zero).
     */
    fun overlayPulledCatalogQuantity(remoteId: Int, pulledQty: String): String {
        // Unparsable input counts as 0. For example, pulled "10,5" with 3 units reserved gives
        // 7.5, and with 12 reserved it gives 0. Each call rescans the outbox through
        // pendingStockReservations.
        val pulled = pulledQty.replace(",", ".").toBigDecimalOrNull() ?: BigDecimal.ZERO
        val reserved = pendingStockReservations()[remoteId] ?: BigDecimal.ZERO
        val effective = pulled.subtract(reserved).max(BigDecimal.ZERO)
        // stripTrailingZeros plus toPlainString turns 7.50 into "7.5" and 100 into "100", not
        // "1E+2".
        return effective.stripTrailingZeros().toPlainString()
    }

    /** Ajusta o estoque local de um produto (mínimo zero); serviços são ignorados. */
    fun applyCatalogStockDelta(remoteId: Int, delta: BigDecimal) {
        // Non-positive ids and zero deltas are ignored, so callers can pass raw item lists without
        // filtering.
        if (remoteId <= 0 || delta.compareTo(BigDecimal.ZERO) == 0) return
        connection().use { conn ->
            val type = conn.prepareStatement("SELECT type FROM catalog_products WHERE remote_id = ? LIMIT 1").use { st ->
                st.setInt(1, remoteId)
                st.executeQuery().use { rs ->
                    if (rs.next()) rs.getString("type").orEmpty() else ""
                }
            }
            val normalizedType = type.trim().lowercase(Locale.ROOT)
            // Services carry no stock. A missing product reads as type "" and passes this check,
            // then stops at the quantity lookup below.
            if (normalizedType == "service" || normalizedType == "services") return
            // The return inside use exits applyCatalogStockDelta when the product row does not
            // exist.
            val current = conn.prepareStatement("SELECT quantity FROM catalog_products WHERE remote_id = ? LIMIT 1").use { st ->
                st.setInt(1, remoteId)
                st.executeQuery().use { rs ->
                    if (rs.next()) rs.getString("quantity").orEmpty() else return
                }
            }
            // The result is clamped at zero. For example, "3" with delta -5 stores "0", and "2,5"
            // with delta 1 stores "3.5".
            val next = (current.replace(",", ".").toBigDecimalOrNull() ?: BigDecimal.ZERO)
                .add(delta)
                .max(BigDecimal.ZERO)
            val nextStr = next.stripTrailingZeros().toPlainString()
            conn.prepareStatement(
                "UPDATE catalog_products SET quantity = ?, updated_at = datetime('now') WHERE remote_id = ?",
            ).use { st ->
                st.setString(1, nextStr)
                st.setInt(2, remoteId)
                st.executeUpdate()
            }
            // The same quantity is also written to ps_products for this remote_id; if that table
            // has no such row, nothing is updated there.
            conn.prepareStatement(
                "UPDATE ps_products SET quantity = ?, updated_at = datetime('now') WHERE remote_id = ?",
            ).use { st ->
                st.setString(1, nextStr)
                st.setInt(2, remoteId)
                st.executeUpdate()
            }
        }
    }

    /** sign < 0 subtrai do estoque as quantidades dos itens da venda; sign > 0 soma. */
    fun applyCatalogStockDeltaForOfflineSale(offlineSaleId: String, sign: Int) {
        // The sale's items come from its sale.created outbox payload; an unknown sale id does
        // nothing.
        if (offlineSaleId.isBlank() || sign == 0) return
        val items = saleItemsByOfflineSaleId()[offlineSaleId] ?: return
        // Only the sign of sign matters. For example, sign -1 with 2 units of product 7 applies
        // -2, and sign 3 applies +2.
        val factor = if (sign < 0) java.math.BigDecimal.ONE.negate() else java.math.BigDecimal.ONE
        for ((pid, qty) in items) {
            applyCatalogStockDelta(pid, qty.multiply(factor))
        }
    }

    /** Devolução: aplica ao estoque local as quantidades de [items]. */
    fun applyCatalogStockDeltaForReturnItems(items: List<Pair<Int, BigDecimal>>) {
        // Quantities are added as given, so returned units go back into stock; zero or
        // non-positive ids are skipped by applyCatalogStockDelta.
        for ((pid, qty) in items) {
            applyCatalogStockDelta(pid, qty)
        }
    }

    /** Regista o cancelamento da venda nos totais de caixa do turno. */
    fun applyCashDrawerCancellation(offlineSaleId: String) {
        // Nothing is recorded if the original sale.created payload cannot be found.
        val sale = findSaleCreatedPayload(offlineSaleId) ?: return
        // cash.cancellations grows by offlineSaleCashContribution and shift.cancellations by the
        // sale total; addCashMeta ignores amounts that are zero or negative.
        addCashMeta("cash.cancellations", offlineSaleCashContribution(sale))
        addCashMeta("shift.cancellations", offlinePayloadSaleTotal(sale))
        // Per-method sales totals are reduced by what the cancelled sale paid with each method.
        subtractNonCashMethodSales(offlinePaymentAmountsByMethod(sale))
    }

    /** Regista a devolução nos totais de caixa do turno. */
    fun applyCashDrawerReturn(originalSaleId: String, items: List<SaleItem>) {
        // Returns are looked up by the original sale id, either offlineSaleId or saleUuid.
        val sale = findSaleCreatedPayload(originalSaleId) ?: return
        // cash.refunds receives the cash share of the returned items, and shift.refunds receives
        // the items' total value.
        addCashMeta("cash.refunds", offlineReturnCashShare(sale, items))
        addCashMeta("shift.refunds", offlineReturnItemsTotal(items))
        subtractNonCashMethodSales(offlineReturnSharesByMethod(sale, items))
    }

    /**
     * Methods for which offlineMethodSalesMetaKey returns null are skipped; the others are
     * decreased, clamped at zero by adjustCashMeta.
     */
    private fun subtractNonCashMethodSales(amountsByMethod: Map<String, BigDecimal>) {
        for ((code, amount) in amountsByMethod) {
            val key = offlineMethodSalesMetaKey(code) ?: continue
            adjustCashMeta(key, amount.negate())
        }
    }

    /**
     * Scans every sale.created event in table order and returns the first whose offlineSaleId or
     * saleUuid matches. Payloads that fail to decode are skipped, not reported.
     */
    private fun findSaleCreatedPayload(offlineSaleId: String): OfflineSalePayloadV1? {
        if (offlineSaleId.isBlank()) return null
        connection().use { conn ->
            conn.prepareStatement(
                "SELECT payload_json FROM outbox_events WHERE event_type = 'sale.created'",
            ).use { st ->
                st.executeQuery().use { rs ->
                    while (rs.next()) {
                        val json = decodeOutboxPayload(rs.getString("payload_json"))
                        val sale = try {
                            catalogStockJson.decodeFromString(OfflineSalePayloadV1.serializer(), json)
                        } catch (e: Exception) {
                            continue
                        }
                        if (sale.offlineSaleId == offlineSaleId || sale.saleUuid == offlineSaleId) return sale
                    }
                }
            }
        }
        return null
    }

    /**
     * Only increases are applied: zero or negative deltas are dropped here, while adjustCashMeta
     * also accepts negative ones.
     */
    private fun addCashMeta(key: String, delta: BigDecimal) {
        if (delta.compareTo(BigDecimal.ZERO) <= 0) return
        adjustCashMeta(key, delta)
    }

    /**
     * The stored value is read and rewritten on separate connections through getSyncMeta and
     * setSyncMeta.
     */
    private fun adjustCashMeta(key: String, delta: BigDecimal) {
        if (delta.compareTo(BigDecimal.ZERO) == 0) return
        // A missing, empty or malformed stored value counts as 0.
        val current = try {
            BigDecimal((getSyncMeta(key).orEmpty()).trim().replace(",", "."))
        } catch (e: Exception) {
            BigDecimal.ZERO
        }
        // Clamped at zero and rounded HALF_UP to two decimals. For example, 10.00 with delta
        // -12.345 stores "0.00", and 0 with delta 1.005 stores "1.01".
        val next = current.add(delta).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        setSyncMeta(key, next.toPlainString())
    }

    /**
     * Mapa product_id → unidades ainda não confirmadas pelo servidor (vendas, cancelamentos, devoluções).
     */
    internal fun pendingStockReservations(): Map<Int, BigDecimal> {
        // Builds sets of sale ids whose creation or cancellation is still unimported, plus summed
        // returned quantities per product, then converts them into net units per product.
        val saleItems = saleItemsByOfflineSaleId()
        val pendingCreated = LinkedHashSet<String>()
        val pendingCanceled = LinkedHashSet<String>()
        val pendingReturnDeltas = LinkedHashMap<Int, BigDecimal>()

        connection().use { conn ->
            conn.prepareStatement(
                """
                SELECT event_type, payload_json, COALESCE(server_status, '') AS server_status
                FROM outbox_events
                WHERE event_type IN ('sale.created', 'sale.canceled', 'sale.returned')
                """.trimIndent(),
            ).use { st ->
                st.executeQuery().use { rs ->
                    while (rs.next()) {
                        val eventType = rs.getString("event_type").orEmpty()
                        val serverStatus = rs.getString("server_status").orEmpty().lowercase(Locale.ROOT)
                        // Only 'imported' ends a reservation; pending, failed and server_received
                        // events still count, and the comparison ignores case.
                        val imported = serverStatus == "imported"
                        val payload = decodeOutboxPayload(rs.getString("payload_json"))
                        when (eventType) {
                            "sale.created" -> {
                                // Events without a readable offline sale id, under either key
                                // spelling, are ignored.
                                val id = payloadOfflineSaleId(payload) ?: continue
                                if (!imported) pendingCreated.add(id)
                            }
                            "sale.canceled" -> {
                                val id = payloadOfflineSaleId(payload) ?: continue
                                if (!imported) pendingCanceled.add(id)
                            }
                            "sale.returned" -> {
                                // Returns stop counting once the server has imported them.
                                if (imported) continue
                                for ((pid, qty) in payloadReturnItems(payload)) {
                                    pendingReturnDeltas[pid] = (pendingReturnDeltas[pid] ?: BigDecimal.ZERO).add(qty)
                                }
                            }
                        }
                    }
                }
            }
        }

        val reserved = LinkedHashMap<Int, BigDecimal>()
        // A pending sale reserves its units. For example, selling 2 of product 7 gives reservation
        // 7→2.
        for (saleId in pendingCreated) {
            for ((pid, qty) in saleItems[saleId].orEmpty()) {
                addReservation(reserved, pid, qty)
            }
        }
        // A pending cancellation releases the sale's units even if the sale itself is already
        // imported, so 7→2 from the sale plus 7→-2 from the cancellation nets to zero.
        for (saleId in pendingCanceled) {
            for ((pid, qty) in saleItems[saleId].orEmpty()) {
                addReservation(reserved, pid, qty.negate())
            }
        }
        // Pending returns give negative reservations, so overlayPulledCatalogQuantity adds those
        // units to the pulled quantity.
        for ((pid, qty) in pendingReturnDeltas) {
            addReservation(reserved, pid, qty.negate())
        }
        // Products whose contributions cancel out are left out of the map.
        return reserved.filterValues { it.compareTo(BigDecimal.ZERO) != 0 }
    }

    /**
     * Includes imported sales too, and a later row with the same offline sale id overwrites an
     * earlier one.
     */
    private fun saleItemsByOfflineSaleId(): Map<String, List<Pair<Int, BigDecimal>>> {
        val out = LinkedHashMap<String, List<Pair<Int, BigDecimal>>>()
        connection().use { conn ->
            conn.prepareStatement(
                "SELECT payload_json FROM outbox_events WHERE event_type = 'sale.created'",
            ).use { st ->
                st.executeQuery().use { rs ->
                    while (rs.next()) {
                        val payload = decodeOutboxPayload(rs.getString("payload_json"))
                        val id = payloadOfflineSaleId(payload) ?: continue
                        out[id] = payloadSaleItems(payload)
                    }
                }
            }
        }
        return out
    }

    /**
     * Tries the camelCase key first, then snake_case. Blank values become null, and malformed JSON
     * returns null instead of throwing.
     */
    private fun payloadOfflineSaleId(payloadJson: String): String? = try {
        catalogStockJson.parseToJsonElement(payloadJson).jsonObject["offlineSaleId"]?.jsonPrimitive?.contentOrNull?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: catalogStockJson.parseToJsonElement(payloadJson).jsonObject["offline_sale_id"]?.jsonPrimitive?.contentOrNull?.trim()
                ?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }

    /**
     * productId is accepted as a string or a number; product_id only as an integer. Quantity
     * accepts a comma separator. Items with id ≤ 0 or quantity ≤ 0 are dropped. If any element is
     * not an object, the exception is caught below and the whole list is empty.
     */
    private fun payloadSaleItems(payloadJson: String): List<Pair<Int, BigDecimal>> = try {
        val root = catalogStockJson.parseToJsonElement(payloadJson).jsonObject
        val items = root["items"]?.jsonArray ?: return emptyList()
        items.mapNotNull { el ->
            val o = el.jsonObject
            val pid = o["productId"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                ?: o["product_id"]?.jsonPrimitive?.intOrNull
                ?: return@mapNotNull null
            val qty = o["quantity"]?.jsonPrimitive?.contentOrNull?.replace(",", ".")?.toBigDecimalOrNull()
                ?: return@mapNotNull null
            if (pid <= 0 || qty <= BigDecimal.ZERO) null else pid to qty
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Return payloads are read with the same item shape as sales.
     */
    private fun payloadReturnItems(payloadJson: String): List<Pair<Int, BigDecimal>> = payloadSaleItems(payloadJson)

    /**
     * Adds qty to whatever the product already has, starting from zero; negative qty lowers it.
     */
    private fun addReservation(reserved: MutableMap<Int, BigDecimal>, pid: Int, qty: BigDecimal) {
        reserved[pid] = (reserved[pid] ?: BigDecimal.ZERO).add(qty)
    }

    /**
     * Removes the rows outright; duplicate ids are collapsed before batching, and everything is
     * committed in one transaction.
     */
    fun deactivateCatalogProducts(remoteIds: List<Int>) {
        if (remoteIds.isEmpty()) return
        connection().use { conn ->
            conn.autoCommit = false
            conn.prepareStatement("DELETE FROM catalog_products WHERE remote_id = ?").use { st ->
                for (id in remoteIds.distinct()) {
                    st.setInt(1, id)
                    st.addBatch()
                }
                st.executeBatch()
            }
            conn.commit()
        }
    }

    /**
     * Each save method appends one outbox event. The type strings used here are the ones the
     * stock, cash and count queries below filter on.
     */
    fun saveSale(sale: Sale) =
        persistEvent(eventType = "sale.created", payload = sale)

    fun saveCancellation(cancellation: SaleCancellation) =
        persistEvent(eventType = "sale.canceled", payload = cancellation)

    fun saveReturn(productReturn: ProductReturn) =
        persistEvent(eventType = "sale.returned", payload = productReturn)

    fun saveExchange(exchange: ProductExchange) =
        persistEvent(eventType = "sale.exchanged", payload = exchange)

    fun saveQuotation(quotation: Quotation) =
        persistEvent(eventType = "quotation.created_or_updated", payload = quotation)

    fun saveCashierShiftOpened(payload: OfflineCashierShiftOpenedPayloadV1) =
        persistEvent(eventType = "cashier.shift.opened", payload = payload)

    fun saveCashierMovement(payload: OfflineCashierMovementPayloadV1) =
        persistEvent(eventType = "cashier.movement.created", payload = payload)

    fun saveCashierShiftClosed(payload: OfflineCashierShiftClosedPayloadV1) =
        persistEvent(eventType = "cashier.shift.closed", payload = payload)

    fun saveReducaoZ(payload: OfflineReducaoZPayloadV1) =
        persistEvent(eventType = "cashier.reducao_z.generated", payload = payload)

    /**
     * Returns unsynced events that are new, failed, or have an empty or NULL status, and whose
     * retry time is unset or has passed, oldest created_at first. Events in server_received are
     * excluded.
     */
    fun fetchPendingOutbox(limit: Int = 100): List<OutboxEvent> {
        return connection().use { conn ->
            conn.prepareStatement(
                """
                SELECT event_id, event_type, payload_json, created_at, attempts
                FROM outbox_events
                WHERE synced = 0
                  AND (
                      server_status IS NULL
                      OR server_status = ''
                      OR server_status = ?
                      OR server_status = ?
                  )
                  AND (next_retry_at IS NULL OR next_retry_at = '' OR next_retry_at <= ?)
                ORDER BY created_at ASC
                LIMIT ?
                """.trimIndent(),
            ).use { st ->
                st.setString(1, "local_pending")
                st.setString(2, "failed")
                // Compared as ISO-8601 text against next_retry_at, which computeNextRetryAt also
                // writes with Instant.toString.
                st.setString(3, Instant.now().toString())
                st.setInt(4, limit)
                st.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) add(rs.toOutboxEvent())
                    }
                }
            }
        }
    }

    /**
     * Events accepted by the server but not yet imported, in acknowledgment order. The limit is
     * clamped to 1..500, so 0 becomes 1.
     */
    fun fetchAwaitingServerImport(limit: Int = 100): List<OutboxEvent> {
        return connection().use { conn ->
            conn.prepareStatement(
                """
                SELECT event_id, event_type, payload_json, created_at, attempts
                FROM outbox_events
                WHERE synced = 0
                  AND server_status = ?
                ORDER BY server_acknowledged_at ASC, created_at ASC
                LIMIT ?
                """.trimIndent(),
            ).use { st ->
                st.setString(1, "server_received")
                st.setInt(2, limit.coerceIn(1, 500))
                st.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) add(rs.toOutboxEvent())
                    }
                }
            }
        }
    }

    /**
     * Empty input does nothing. Every id in the batch gets the same acknowledgment timestamp, and
     * any earlier error and retry time are cleared.
     */
    fun markServerReceived(eventIds: List<String>) {
        if (eventIds.isEmpty()) return
        connection().use { conn ->
            conn.autoCommit = false
            conn.prepareStatement(
                """
                UPDATE outbox_events
                SET server_status = ?,
                    server_acknowledged_at = ?,
                    last_error = NULL,
                    next_retry_at = NULL
                WHERE event_id = ?
                """.trimIndent(),
            ).use { st ->
                val now = Instant.now().toString()
                for (eventId in eventIds) {
                    st.setString(1, "server_received")
                    st.setString(2, now)
                    st.setString(3, eventId)
                    st.addBatch()
                }
                st.executeBatch()
            }
            conn.commit()
        }
    }

    /**
     * Sets synced = 1, which removes the events from every synced = 0 query and count in this
     * class, and marks them imported so stock reservations end.
     */
    fun markSynced(eventIds: List<String>) {
        if (eventIds.isEmpty()) return
        connection().use { conn ->
            conn.autoCommit = false
            conn.prepareStatement(
                """
                UPDATE outbox_events
                SET synced = 1,
                    server_status = ?,
                    last_error = NULL,
                    next_retry_at = NULL
                WHERE event_id = ?
                """.trimIndent(),
            ).use { st ->
                for (eventId in eventIds) {
                    st.setString(1, "imported")
                    st.setString(2, eventId)
                    st.addBatch()
                }
                st.executeBatch()
            }
            conn.commit()
        }
    }

    /** Substitui o payload_json de um evento do outbox. */
    fun updateOutboxPayload(eventId: String, payloadJson: String) {
        connection().use { conn ->
            conn.prepareStatement(
                """
                UPDATE outbox_events
                SET payload_json = ?
                WHERE event_id = ?
                """.trimIndent(),
            ).use { st ->
                st.setString(1, payloadJson)
                st.setString(2, eventId)
                st.executeUpdate()
            }
        }
    }

    /**
     * Each event's attempts count is read on the same connection before batching, so the backoff
     * uses the incremented value, while SQL also adds 1 to the stored count.
     */
    fun markFailed(eventIds: List<String>, reason: String) {
        if (eventIds.isEmpty()) return
        connection().use { conn ->
            conn.autoCommit = false
            conn.prepareStatement(
                """
                UPDATE outbox_events
                SET attempts = attempts + 1,
                    server_status = ?,
                    last_error = ?,
                    next_retry_at = ?
                WHERE event_id = ?
                """.trimIndent(),
            ).use { st ->
                for (eventId in eventIds) {
                    // A missing event reads as 0 attempts, so its retry time uses attempt 1; the
                    // UPDATE then matches no row.
                    val currentAttempts = fetchAttempts(conn, eventId)
                    val nextAttempts = currentAttempts + 1
                    val nextRetryAt = computeNextRetryAt(nextAttempts)
                    st.setString(1, "failed")
                    // Error text is truncated to its first 500 characters.
                    st.setString(2, reason.take(500))
                    st.setString(3, nextRetryAt)
                    st.setString(4, eventId)
                    st.addBatch()
                }
                st.executeBatch()
            }
            conn.commit()
        }
    }

    /**
     * Counts every unsynced event, including those already received by the server.
     */
    fun countPendingOutbox(): Int {
        connection().use { conn ->
            conn.createStatement().use { st ->
                st.executeQuery("SELECT COUNT(*) AS c FROM outbox_events WHERE synced = 0").use { rs ->
                    return if (rs.next()) rs.getInt("c") else 0
                }
            }
        }
    }

    /** Itens locais pendentes ou com falha; não inclui os que aguardam importação. */
    fun countReadyToSendOutbox(): Int =
        connection().use { conn ->
            conn.prepareStatement(
                """
                SELECT COUNT(*) AS c
                FROM outbox_events
                WHERE synced = 0
                  AND (
                      server_status IS NULL
                      OR server_status = ''
                      OR server_status = ?
                      OR server_status = ?
                  )
                """.trimIndent(),
            ).use { st ->
                st.setString(1, "local_pending")
                st.setString(2, "failed")
                // Uses the same status filter as fetchPendingOutbox but ignores next_retry_at, so
                // events still waiting out their backoff are counted.
                st.executeQuery().use { rs ->
                    if (rs.next()) rs.getInt("c") else 0
                }
            }
        }

    /** Itens recebidos pelo servidor, aguardando importação. */
    fun countAwaitingImportOutbox(): Int =
        connection().use { conn ->
            conn.prepareStatement(
                """
                SELECT COUNT(*) AS c
                FROM outbox_events
                WHERE synced = 0
                  AND server_status = ?
                """.trimIndent(),
            ).use { st ->
                st.setString(1, "server_received")
                // Matches the selection of fetchAwaitingServerImport, without its limit.
                st.executeQuery().use { rs ->
                    if (rs.next()) rs.getInt("c") else 0
                }
            }
        }

    /**
     * Clears the catalog mirror only; ps_products and the outbox are untouched.
     */
    fun clearAllCatalogProducts() {
        connection().use { conn ->
            conn.createStatement().use { st ->
                st.executeUpdate("DELETE FROM catalog_products")
            }
        }
    }

    /**
     * Removes all events, so pending stock reservations drop to zero, and the cash lookups for
     * earlier sales find nothing.
     */
    fun clearAllOutboxEvents() {
        connection().use { conn ->
            conn.createStatement().use { st ->
                st.executeUpdate("DELETE FROM outbox_events")
            }
        }
    }

    /**
     * Snapshots are not linked by foreign key, so clearing them leaves outbox events intact.
     */
    fun clearAllNfceSnapshots() {
        connection().use { conn ->
            conn.createStatement().use { st ->
                st.executeUpdate("DELETE FROM nfce_snapshots")
            }
        }
    }

    fun countCatalogProducts(): Int {
        connection().use { conn ->
            conn.createStatement().use { st ->
                st.executeQuery("SELECT COUNT(*) AS c FROM catalog_products").use { rs ->
                    return if (rs.next()) rs.getInt("c") else 0
                }
            }
        }
    }

    /**
     * Busca no catálogo espelho; se [query] estiver vazio, parte dos produtos mais recentes por remote_id.
     * [categoryFilter]: null ou "Todas" = sem filtro; senão igualdade em category_name (case-insensitive).
     * [representadaFilterId]: null, vazio ou "0" = sem filtro; senão casamento conforme [CatalogProductRow.isVisibleForRepresentadaFilter].
     * [onlyPositiveStock]: quando true, exclui quantidade ≤ 0.
     */
    fun searchCatalog(
        query: String,
        limit: Int = 80,
        categoryFilter: String? = null,
        representadaFilterId: String? = null,
        representadaNomeOficialSelecionado: String? = null,
        representadaNomeFantasiaSelecionado: String? = null,
        onlyPositiveStock: Boolean = false,
    ): List<CatalogProductRow> {
        // The limit is clamped to 1..200.
        val lim = limit.coerceIn(1, 200)
        // A blank id or "0" means no representada filter, and then both name hints are discarded
        // as well.
        val effectiveRepId = representadaFilterId?.trim()?.takeIf { it.isNotEmpty() && it != "0" }
        val nomeOf = if (effectiveRepId != null) representadaNomeOficialSelecionado else null
        val nomeNf = if (effectiveRepId != null) representadaNomeFantasiaSelecionado else null
        return connection().use { conn ->
            val trimmed = query.trim()
            // These filters are applied in memory after the query, which is why the scan sizes
            // below exceed the requested limit.
            val hasLocalFilters =
                (!categoryFilter.isNullOrBlank()) || effectiveRepId != null || onlyPositiveStock
            val rows =
                if (trimmed.isEmpty()) {
                    // With no query, the newest remote ids are scanned. For example, limit 80
                    // without filters reads 320 rows, 200 reads 800, and any active filter reads
                    // up to 4000. Products beyond the cap are never considered.
                    val fetchCap = if (hasLocalFilters) CATALOG_FILTER_SCAN_CAP else (lim * 4).coerceAtMost(800)
                    conn.prepareStatement(
                        """
                        SELECT remote_id, name, sku, sale_price, quantity, type, raw_payload,
                               image_url, category_name, representada_ids_json
                        FROM catalog_products
                        ORDER BY remote_id DESC
                        LIMIT ?
                        """.trimIndent(),
                    ).use { st ->
                        st.setInt(1, fetchCap)
                        st.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toCatalogProductRow()) } }
                    }
                } else {
                    // Backslash is escaped first so the escapes added for % and _ are not doubled.
                    // For example, 50%_off becomes 50\%\_off and matches literally in name or sku.
                    val escaped = trimmed
                        .replace("\\", "\\\\")
                        .replace("%", "\\%")
                        .replace("_", "\\_")
                    val like = "%$escaped%"
                    conn.prepareStatement(
                        """
                        SELECT remote_id, name, sku, sale_price, quantity, type, raw_payload,
                               image_url, category_name, representada_ids_json
                        FROM catalog_products
                        WHERE name LIKE ? ESCAPE '\' OR sku LIKE ? ESCAPE '\'
                        ORDER BY name COLLATE NOCASE
                        LIMIT ?
                        """.trimIndent(),
                    ).use { st ->
                        st.setString(1, like)
                        st.setString(2, like)
                        // Text search reads up to six times the limit, at most 1600 rows, ordered
                        // by name case-insensitively.
                        st.setInt(3, (lim * 6).coerceAtMost(1600))
                        st.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toCatalogProductRow()) } }
                    }
                }
            // Read once per search; it reopens the database through getSyncMeta.
            val workspaceHasRepresentadas = readWorkspaceHasRepresentadasFlag()
            // Filters run in order on the fetched rows, and take stops once lim rows pass all of
            // them.
            rows.asSequence()
                .filter { matchesCategoryFilter(it, categoryFilter) }
                .filter {
                    matchesRepresentadaFilter(
                        row = it,
                        representadaFilterId = effectiveRepId,
                        representadaNomeOficialSelecionado = nomeOf,
                        representadaNomeFantasiaSelecionado = nomeNf,
                        workspaceHasRepresentadas = workspaceHasRepresentadas,
                    )
                }
                .filter { !onlyPositiveStock || stockIsPositive(it) }
                .take(lim)
                .toList()
        }
    }

    /** Carrega as linhas do catálogo para os [ids] positivos, sem repetições. */
    fun getCatalogProductsByRemoteIds(ids: List<Int>): List<CatalogProductRow> {
        // Non-positive ids are dropped, and duplicates are removed so each id gets one
        // placeholder.
        val unique = ids.filter { it > 0 }.distinct()
        if (unique.isEmpty()) return emptyList()
        connection().use { conn ->
            val placeholders = unique.joinToString(",") { "?" }
            conn.prepareStatement(
                """
                SELECT remote_id, name, sku, sale_price, quantity, type, raw_payload,
                       image_url, category_name, representada_ids_json
                FROM catalog_products
                WHERE remote_id IN ($placeholders)
                """.trimIndent(),
            ).use { st ->
                unique.forEachIndexed { i, id -> st.setInt(i + 1, id) }
                st.executeQuery().use { rs -> return buildList { while (rs.next()) add(rs.toCatalogProductRow()) } }
            }
        }
    }

    /**
     * Quantidade de produtos que satisfazem [query] + categoria + representada (mesmos critérios de [searchCatalog] com varredura limitada).
     */
    fun countCatalogMatching(
        query: String,
        categoryFilter: String? = null,
        representadaFilterId: String? = null,
        representadaNomeOficialSelecionado: String? = null,
        representadaNomeFantasiaSelecionado: String? = null,
        onlyPositiveStock: Boolean = false,
    ): Int {
        // Normalizes the filters exactly as searchCatalog does, so both agree on what counts as an
        // active filter.
        val effectiveRepId = representadaFilterId?.trim()?.takeIf { it.isNotEmpty() && it != "0" }
        val nomeOf = if (effectiveRepId != null) representadaNomeOficialSelecionado else null
        val nomeNf = if (effectiveRepId != null) representadaNomeFantasiaSelecionado else null
        val trimmed = query.trim()
        val hasLocalFilters =
            (!categoryFilter.isNullOrBlank()) || effectiveRepId != null || onlyPositiveStock
        // Without a query or filters the total is a plain COUNT. The other paths scan at most 4000
        // rows, so their result never exceeds 4000.
        if (trimmed.isEmpty() && !hasLocalFilters) {
            return countCatalogProducts()
        }
        connection().use { conn ->
            val rows =
                if (trimmed.isEmpty()) {
                    conn.prepareStatement(
                        """
                        SELECT remote_id, name, sku, sale_price, quantity, type, raw_payload,
                               image_url, category_name, representada_ids_json
                        FROM catalog_products
                        ORDER BY remote_id DESC
                        LIMIT 4000
                        """.trimIndent(),
                    ).use { st ->
                        st.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toCatalogProductRow()) } }
                    }
                } else {
                    val escaped = trimmed
                        .replace("\\", "\\\\")
                        .replace("%", "\\%")
                        .replace("_", "\\_")
                    val like = "%$escaped%"
                    conn.prepareStatement(
                        """
                        SELECT remote_id, name, sku, sale_price, quantity, type, raw_payload,
                               image_url, category_name, representada_ids_json
                        FROM catalog_products
                        WHERE name LIKE ? ESCAPE '\' OR sku LIKE ? ESCAPE '\'
                        ORDER BY name COLLATE NOCASE
                        LIMIT 4000
                        """.trimIndent(),
                    ).use { st ->
                        st.setString(1, like)
                        st.setString(2, like)
                        st.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toCatalogProductRow()) } }
                    }
                }
            // The count uses the same in-memory filters as searchCatalog, without take.
            val workspaceHasRepresentadas = readWorkspaceHasRepresentadasFlag()
            return rows.asSequence()
                .filter { matchesCategoryFilter(it, categoryFilter) }
                .filter {
                    matchesRepresentadaFilter(
                        row = it,
                        representadaFilterId = effectiveRepId,
                        representadaNomeOficialSelecionado = nomeOf,
                        representadaNomeFantasiaSelecionado = nomeNf,
                        workspaceHasRepresentadas = workspaceHasRepresentadas,
                    )
                }
                .filter { !onlyPositiveStock || stockIsPositive(it) }
                .count()
        }
    }

    /**
     * Blank categories are excluded and the order ignores case, but DISTINCT compares exactly, so
     * "Bebidas" and "bebidas" both appear.
     */
    fun distinctCatalogCategories(): List<String> {
        connection().use { conn ->
            conn.createStatement().use { st ->
                st.executeQuery(
                    """
                    SELECT DISTINCT category_name FROM catalog_products
                    WHERE category_name IS NOT NULL AND TRIM(category_name) != ''
                    ORDER BY category_name COLLATE NOCASE
                    """.trimIndent(),
                ).use { rs ->
                    return buildList {
                        while (rs.next()) add(rs.getString(1))
                    }
                }
            }
        }
    }

    /**
     * Counts unsynced events per type. Cashier shift, movement and Z-report events are counted by
     * the query but not reported.
     */
    fun pendingSnapshot(): PendingSnapshot {
        connection().use { conn ->
            conn.prepareStatement(
                """
                SELECT event_type, COUNT(*) AS c
                FROM outbox_events
                WHERE synced = 0
                GROUP BY event_type
                """.trimIndent(),
            ).use { st ->
                st.executeQuery().use { rs ->
                    val counts = mutableMapOf<String, Int>()
                    while (rs.next()) {
                        counts[rs.getString("event_type")] = rs.getInt("c")
                    }
                    return PendingSnapshot(
                        sales = counts["sale.created"] ?: 0,
                        cancellations = counts["sale.canceled"] ?: 0,
                        returns = counts["sale.returned"] ?: 0,
                        exchanges = counts["sale.exchanged"] ?: 0,
                        quotations = counts["quotation.created_or_updated"] ?: 0,
                    )
                }
            }
        }
    }

    /**
     * Each event gets a random UUID and the current instant. server_status is left to the column
     * default 'local_pending', and synced and attempts start at 0.
     */
    private fun persistEvent(eventType: String, payload: Any) {
        val eventId = UUID.randomUUID().toString()
        val payloadJson = serializePayload(payload)
        val createdAt = Instant.now().toString()
        val outboxEvent = OutboxEvent(
            eventId = eventId,
            eventType = eventType,
            payloadJson = payloadJson,
            createdAt = createdAt,
        )

        connection().use { conn ->
            conn.prepareStatement(
                """
                INSERT INTO outbox_events(event_id, event_type, payload_json, created_at, synced, attempts, last_error)
                VALUES(?, ?, ?, ?, 0, 0, NULL)
                """.trimIndent(),
            ).use { st ->
                st.setString(1, outboxEvent.eventId)
                st.setString(2, outboxEvent.eventType)
                st.setString(3, outboxEvent.payloadJson)
                st.setString(4, outboxEvent.createdAt)
                st.executeUpdate()
            }
        }
    }

    /**
     * Known domain and cashier types use their versioned encoders; anything else falls back to the
     * legacy envelope. The result is always passed through LocalPayloadCipher before storage.
     */
    private fun serializePayload(payload: Any): String {
        val plainPayload =
            when (payload) {
                is Sale -> encodeOfflinePayload(payload.toOfflinePayloadV1())
                is SaleCancellation -> encodeOfflineCancellationPayload(payload.toOfflineCancellationPayloadV1())
                is ProductReturn -> encodeOfflineReturnPayload(payload.toOfflineReturnPayloadV1())
                is ProductExchange -> encodeOfflineExchangePayload(payload.toOfflineExchangePayloadV1())
                is Quotation -> encodeOfflineQuotationPayload(payload.toOfflineQuotationPayloadV1())
                is OfflineCashierShiftOpenedPayloadV1 -> encodeOfflineCashierShiftOpenedPayload(payload)
                is OfflineCashierMovementPayloadV1 -> encodeOfflineCashierMovementPayload(payload)
                is OfflineCashierShiftClosedPayloadV1 -> encodeOfflineCashierShiftClosedPayload(payload)
                is OfflineReducaoZPayloadV1 -> encodeOfflineReducaoZPayload(payload)
                else -> {
                    // Quotes are backslash-escaped before JSON encoding escapes the text again.
                    // For example, the toString text a"b is stored as "a\\\"b" inside the raw
                    // field.
                    val raw = payload.toString().replace("\"", "\\\"")
                    legacyPayloadJson.encodeToString(
                        LegacyOutboxPayload.serializer(),
                        LegacyOutboxPayload(
                            payloadType = payload::class.simpleName ?: "UnknownPayload",
                            raw = raw,
                        ),
                    )
                }
            }
        return LocalPayloadCipher.wrapOutboxPayload(plainPayload, dataDirectory)
    }

    /**
     * Reads on the caller's connection, so markFailed sees its own transaction; a missing event
     * gives 0.
     */
    private fun fetchAttempts(conn: Connection, eventId: String): Int {
        conn.prepareStatement("SELECT attempts FROM outbox_events WHERE event_id = ? LIMIT 1").use { st ->
            st.setString(1, eventId)
            st.executeQuery().use { rs ->
                return if (rs.next()) rs.getInt("attempts") else 0
            }
        }
    }

    /**
     * The attempt is clamped to 1..8 and the base is 2^attempt seconds: attempt 1 gives 2 s,
     * attempt 3 gives 8 s, and attempt 8 or above gives 256 s. Between 0 and 12 seconds of jitter
     * are added.
     */
    private fun computeNextRetryAt(nextAttempt: Int): String {
        val cappedAttempt = nextAttempt.coerceIn(1, 8)
        val baseSeconds = 2L shl (cappedAttempt - 1)
        val jitterSeconds = (0L..12L).random()
        return Instant.now().plusSeconds(baseSeconds + jitterSeconds).toString()
    }

    /**
     * Newest first, optionally one event type, with the limit clamped to 1..500. Payloads are
     * returned unwrapped.
     */
    fun listRecentOutboxEvents(limit: Int = 50, eventType: String? = null): List<OutboxEventFull> {
        return connection().use { conn ->
            val whereClause = if (eventType != null) "WHERE event_type = ?" else ""
            conn.prepareStatement(
                """
                SELECT event_id, event_type, payload_json, created_at, synced, attempts, last_error, server_status
                FROM outbox_events
                $whereClause
                ORDER BY created_at DESC
                LIMIT ?
                """.trimIndent(),
            ).use { st ->
                if (eventType != null) {
                    st.setString(1, eventType)
                    st.setInt(2, limit.coerceIn(1, 500))
                } else {
                    st.setInt(1, limit.coerceIn(1, 500))
                }
                st.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(
                                OutboxEventFull(
                                    eventId = rs.getString("event_id"),
                                    eventType = rs.getString("event_type"),
                                    payloadJson = decodeOutboxPayload(rs.getString("payload_json")),
                                    createdAt = rs.getString("created_at"),
                                    synced = rs.getInt("synced") == 1,
                                    attempts = rs.getInt("attempts"),
                                    lastError = rs.getString("last_error"),
                                    serverStatus = try {
                                        rs.getString("server_status")
                                    } catch (e: Exception) {
                                        null
                                    },
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The in-progress sale is kept as JSON text in sync_meta under its own key, replacing any
     * earlier draft.
     */
    fun saveActiveSaleDraft(json: String) {
        setSyncMeta("active_sale_draft", json)
    }

    /**
     * A stored blank draft, as written by clearActiveSaleDraft, reads back as null.
     */
    fun loadActiveSaleDraft(): String? = getSyncMeta("active_sale_draft")?.takeIf { it.isNotBlank() }

    fun clearActiveSaleDraft() {
        setSyncMeta("active_sale_draft", "")
    }

    /**
     * failed and server_received are counted regardless of synced, so their rows can also fall
     * under pending. On an empty table the SUMs are NULL, and getInt reads them as 0.
     */
    fun outboxHealthSnapshot(): OutboxHealthSnapshot {
        connection().use { conn ->
            conn.prepareStatement(
                """
                SELECT
                    SUM(CASE WHEN synced = 0 THEN 1 ELSE 0 END) AS pending,
                    SUM(CASE WHEN server_status = ? THEN 1 ELSE 0 END) AS failed,
                    SUM(CASE WHEN server_status = ? THEN 1 ELSE 0 END) AS server_received
                FROM outbox_events
                """.trimIndent(),
            ).use { st ->
                st.setString(1, "failed")
                st.setString(2, "server_received")
                st.executeQuery().use { rs ->
                    return if (rs.next()) {
                        OutboxHealthSnapshot(
                            pending = rs.getInt("pending"),
                            failed = rs.getInt("failed"),
                            serverReceived = rs.getInt("server_received"),
                        )
                    } else {
                        OutboxHealthSnapshot(0, 0, 0)
                    }
                }
            }
        }
    }

    /**
     * Every call returns a new connection that the caller must close; all callers here wrap it in
     * use.
     */
    internal fun connection(): Connection = DriverManager.getConnection(jdbcUrl)

    /** Ativa WAL uma vez, ao abrir o store; falhas são ignoradas. */
    private fun applyOneTimePragmas(conn: Connection) {
        // WAL mode is stored in the database file, so setting it once at construction covers later
        // connections.
        try {
            conn.createStatement().use { it.execute("PRAGMA journal_mode=WAL") }
        } catch (e: Exception) {
        }
    }

    /**
     * Maps the five columns selected by the fetch queries; the payload is unwrapped here, not by
     * the callers.
     */
    private fun java.sql.ResultSet.toOutboxEvent() = OutboxEvent(
        eventId = getString("event_id"),
        eventType = getString("event_type"),
        payloadJson = decodeOutboxPayload(getString("payload_json")),
        createdAt = getString("created_at"),
        attempts = getInt("attempts"),
    )

    /**
     * Falls back to the stored text when unwrapping returns null, and to "" when the column itself
     * is NULL.
     */
    private fun decodeOutboxPayload(raw: String?): String =
        LocalPayloadCipher.unwrapOutboxPayloadOrPlain(raw, dataDirectory) ?: raw.orEmpty()

    /**
     * Optional columns fall back to "" or "[]" if reading them throws.
     */
    private fun java.sql.ResultSet.toCatalogProductRow(): CatalogProductRow {
        val raw = getString("raw_payload")
        val img = try {
            getString("image_url")
        } catch (e: Exception) {
            ""
        }
        val cat = try {
            getString("category_name")
        } catch (e: Exception) {
            ""
        }
        val repJson = try {
            getString("representada_ids_json")
        } catch (e: Exception) {
            "[]"
        }
        val fromColumn = decodeRepresentadaIdsJson(repJson)
        // Ids stored in the column win; only an empty or unreadable column falls back to parsing
        // raw_payload.
        val ids = fromColumn.ifEmpty { parseRepresentadaIdsFromRaw(raw) }
        return CatalogProductRow(
            remoteId = getInt("remote_id"),
            name = getString("name"),
            sku = getString("sku"),
            salePrice = getString("sale_price"),
            quantity = getString("quantity"),
            type = getString("type"),
            rawJson = raw,
            imageUrl = img,
            categoryName = cat,
            representadaIds = ids,
        )
    }

    /**
     * Writes ids in the given order without spaces. For example, [3, 7] becomes "[3,7]", and an
     * empty list becomes "[]".
     */
    private fun encodeRepresentadaIdsJson(ids: List<Int>): String {
        if (ids.isEmpty()) return "[]"
        return buildString {
            append('[')
            ids.forEachIndexed { idx, id ->
                if (idx > 0) append(',')
                append(id)
            }
            append(']')
        }
    }

    /**
     * Null, blank, "[]", invalid JSON or a non-array all give an empty list. Individual elements
     * are dropped when jsonPrimitiveToInt throws or returns null for them.
     */
    private fun decodeRepresentadaIdsJson(json: String?): List<Int> {
        val s = json?.trim().orEmpty()
        if (s.isEmpty() || s == "[]") return emptyList()
        return try {
            val el = legacyPayloadJson.parseToJsonElement(s)
            el.jsonArray.mapNotNull { jsonEl ->
                try {
                    jsonPrimitiveToInt(jsonEl.jsonPrimitive)
                } catch (e: Exception) {
                    null
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * A blank filter or "Todas" in any case matches everything; otherwise rows with a blank
     * category never match.
     */
    private fun matchesCategoryFilter(row: CatalogProductRow, categoryFilter: String?): Boolean {
        val f = categoryFilter?.trim().orEmpty()
        if (f.isEmpty() || f.equals("todas", ignoreCase = true)) return true
        return row.categoryName.isNotBlank() && row.categoryName.equals(f, ignoreCase = true)
    }

    /**
     * An explicit sync_meta flag wins. Without it, the stored PDV config snapshot decides: a
     * missing or unparsable snapshot, or one holding only the company fallback representada, gives
     * false; any other non-empty list gives true.
     */
    private fun readWorkspaceHasRepresentadasFlag(): Boolean {
        val raw = getSyncMeta("workspace_has_representadas")?.trim()?.lowercase()
        if (!raw.isNullOrEmpty()) {
            return when (raw) {
                "0", "no", "false" -> false
                else -> true
            }
        }
        val snap = PdvConfigSnapshot.fromJsonOrNull(getSyncMeta("pdv_config_snapshot")) ?: return false
        if (snap.representadas.size == 1 && snap.representadas.first().isCompanyFallback) return false
        return snap.representadas.isNotEmpty()
    }

    private fun matchesRepresentadaFilter(
        row: CatalogProductRow,
        representadaFilterId: String?,
        representadaNomeOficialSelecionado: String?,
        representadaNomeFantasiaSelecionado: String?,
        workspaceHasRepresentadas: Boolean,
    ): Boolean = row.isVisibleForRepresentadaFilter(
        representadaFilterId = representadaFilterId,
        representadaNomeOficialSelecionado = representadaNomeOficialSelecionado,
        representadaNomeFantasiaSelecionado = representadaNomeFantasiaSelecionado,
        workspaceHasRepresentadas = workspaceHasRepresentadas,
    )

    /**
     * Unparsable quantities count as zero, so such rows are hidden when onlyPositiveStock is set.
     */
    private fun stockIsPositive(row: CatalogProductRow): Boolean {
        val q = row.quantity.replace(",", ".").toBigDecimalOrNull() ?: BigDecimal.ZERO
        return q.compareTo(BigDecimal.ZERO) > 0
    }
}
