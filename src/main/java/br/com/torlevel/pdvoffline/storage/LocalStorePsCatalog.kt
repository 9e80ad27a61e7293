/*
 * Keeps a local database copy of a catalog of products, categories, units and taxes, and records
 * catalog changes made on this device as pending mutations. Pulled rows are found or given an
 * offline UUID, flattened from their JSON payload into typed columns (the full payload is kept as
 * raw text) and upserted, then linked to their remote id in ps_id_map; products are also pushed
 * into a separate catalog copy. Local changes go through enqueueCatalogMutate, which writes an
 * outbox event and a pending mutation together; the push results come back through the mark
 * functions, and reconcilePsRemoteId attaches the server id once it is known. initPsCatalogTables
 * has to run before anything else here reads or writes these tables. Most functions get their own
 * connection from connection() and close it through use, so separate calls never share a
 * transaction.
 */
package br.com.torlevel.pdvoffline.storage

import br.com.torlevel.pdvoffline.auth.LocalPayloadCipher
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Shared JSON settings for raw payloads and mutation payloads. encodeDefaults keeps properties of
 * CatalogMutatePayloadV1 that are left at their default values in the encoded JSON.
 * ignoreUnknownKeys only affects decoding, which nothing in this file does.
 */
private val psJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Creates the six catalog tables and the product indexes. Every statement uses IF NOT EXISTS, so
 * calling this more than once is harmless, but a changed column list here is never applied to a
 * table that already exists. Prices, quantities and rates are TEXT columns, so the decimal strings
 * from the payload are stored exactly as they arrived. remote_id is nullable because rows created
 * on this device have no server id yet.
 */
internal fun initPsCatalogTables(conn: Connection) {
    conn.createStatement().use { st ->
        st.execute(
            """
            CREATE TABLE IF NOT EXISTS ps_products (
                offline_uuid TEXT PRIMARY KEY,
                remote_id INTEGER,
                name TEXT NOT NULL,
                sku TEXT NOT NULL DEFAULT '',
                type TEXT NOT NULL DEFAULT 'product',
                sale_price TEXT NOT NULL DEFAULT '0',
                purchase_price TEXT NOT NULL DEFAULT '0',
                quantity TEXT NOT NULL DEFAULT '0',
                category_id INTEGER,
                unit_id INTEGER,
                tax_id INTEGER,
                is_active INTEGER NOT NULL DEFAULT 1,
                raw_payload TEXT NOT NULL,
                updated_at TEXT NOT NULL DEFAULT (datetime('now')),
                pending_sync INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        // Category type is an integer and color is free text with a fixed default. Neither value
        // is checked here.
        st.execute(
            """
            CREATE TABLE IF NOT EXISTS ps_categories (
                offline_uuid TEXT PRIMARY KEY,
                remote_id INTEGER,
                name TEXT NOT NULL,
                type INTEGER NOT NULL DEFAULT 0,
                color TEXT NOT NULL DEFAULT '000000',
                is_active INTEGER NOT NULL DEFAULT 1,
                raw_payload TEXT NOT NULL,
                updated_at TEXT NOT NULL DEFAULT (datetime('now')),
                pending_sync INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        st.execute(
            """
            CREATE TABLE IF NOT EXISTS ps_units (
                offline_uuid TEXT PRIMARY KEY,
                remote_id INTEGER,
                name TEXT NOT NULL,
                is_active INTEGER NOT NULL DEFAULT 1,
                raw_payload TEXT NOT NULL,
                updated_at TEXT NOT NULL DEFAULT (datetime('now')),
                pending_sync INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        st.execute(
            """
            CREATE TABLE IF NOT EXISTS ps_taxes (
                offline_uuid TEXT PRIMARY KEY,
                remote_id INTEGER,
                name TEXT NOT NULL,
                rate TEXT NOT NULL DEFAULT '0',
                is_active INTEGER NOT NULL DEFAULT 1,
                raw_payload TEXT NOT NULL,
                updated_at TEXT NOT NULL DEFAULT (datetime('now')),
                pending_sync INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        // The key is (entity_type, offline_uuid), so each offline UUID has at most one remote id
        // per entity type. Nothing forces remote_id to be unique, so one remote id can be mapped
        // from several UUIDs.
        st.execute(
            """
            CREATE TABLE IF NOT EXISTS ps_id_map (
                entity_type TEXT NOT NULL,
                offline_uuid TEXT NOT NULL,
                remote_id INTEGER NOT NULL,
                updated_at TEXT NOT NULL DEFAULT (datetime('now')),
                PRIMARY KEY (entity_type, offline_uuid)
            )
            """.trimIndent(),
        )
        // The only status values this file writes are pending, pushed, synced and failed.
        // outbox_event_id holds the event_id of the outbox_events row inserted in the same
        // transaction by enqueueCatalogMutate.
        st.execute(
            """
            CREATE TABLE IF NOT EXISTS ps_pending_mutations (
                mutation_id TEXT PRIMARY KEY,
                entity_type TEXT NOT NULL,
                offline_uuid TEXT NOT NULL,
                operation TEXT NOT NULL,
                event_type TEXT NOT NULL,
                payload_json TEXT NOT NULL,
                outbox_event_id TEXT,
                status TEXT NOT NULL DEFAULT 'pending',
                created_at TEXT NOT NULL,
                last_error TEXT
            )
            """.trimIndent(),
        )
        // Supports the remote_id lookups done by getPsProductByRemoteId and deactivatePsProducts.
        // The two NOCASE indexes match the case-insensitive collation used when ordering and
        // searching by name and sku.
        st.execute("CREATE INDEX IF NOT EXISTS idx_ps_products_remote ON ps_products(remote_id)")
        st.execute("CREATE INDEX IF NOT EXISTS idx_ps_products_name ON ps_products(name COLLATE NOCASE)")
        st.execute("CREATE INDEX IF NOT EXISTS idx_ps_products_sku ON ps_products(sku COLLATE NOCASE)")
    }
}

/**
 * Inserts a product, or overwrites every column of an existing row with the same offline_uuid,
 * including pending_sync and updated_at. Callers therefore have to pass a complete row, because
 * any field left empty replaces the stored value. The 15 placeholders are bound by position, so
 * the bind order below must follow the column list exactly.
 */
internal fun LocalStore.upsertPsProductRow(row: PsProductRow) {
    connection().use { conn ->
        conn.prepareStatement(
            """
            INSERT INTO ps_products(
                offline_uuid, remote_id, name, sku, type, sale_price, purchase_price, quantity,
                category_id, unit_id, tax_id, is_active, raw_payload, updated_at, pending_sync
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            ON CONFLICT(offline_uuid) DO UPDATE SET
                remote_id = excluded.remote_id,
                name = excluded.name,
                sku = excluded.sku,
                type = excluded.type,
                sale_price = excluded.sale_price,
                purchase_price = excluded.purchase_price,
                quantity = excluded.quantity,
                category_id = excluded.category_id,
                unit_id = excluded.unit_id,
                tax_id = excluded.tax_id,
                is_active = excluded.is_active,
                raw_payload = excluded.raw_payload,
                updated_at = excluded.updated_at,
                pending_sync = excluded.pending_sync
            """.trimIndent(),
        ).use { stmt ->
            stmt.setString(1, row.offlineUuid)
            // A missing remote id is stored as SQL NULL rather than 0. The row readers also turn a
            // stored 0 back into null, so both forms read back as "not yet synced".
            if (row.remoteId != null) stmt.setInt(2, row.remoteId) else stmt.setNull(2, java.sql.Types.INTEGER)
            stmt.setString(3, row.name)
            stmt.setString(4, row.sku)
            stmt.setString(5, row.type)
            stmt.setString(6, row.salePrice)
            stmt.setString(7, row.purchasePrice)
            stmt.setString(8, row.quantity)
            stmt.setNullableInt(9, row.categoryId)
            stmt.setNullableInt(10, row.unitId)
            stmt.setNullableInt(11, row.taxId)
            stmt.setInt(12, if (row.isActive) 1 else 0)
            stmt.setString(13, row.rawJson)
            stmt.setString(14, row.updatedAt)
            stmt.setInt(15, if (row.pendingSync) 1 else 0)
            stmt.executeUpdate()
        }
    }
}

/**
 * Applies one server product to the local tables. It resolves the offline UUID, flattens the
 * payload with defaults for blank fields and writes the row with pendingSync false, because the
 * row now matches the server. It then records the id mapping and refreshes the catalog copy. The
 * row must be written first, because syncCatalogFromPsProduct reads it back by UUID. Example:
 * {"name":"Pen","sale_price":"","is_active":"0"} stores sale price "0", type "product" and
 * isActive false.
 */
fun LocalStore.upsertPsProductFromPull(remoteId: Int, payload: JsonObject) {
    // Reuses an offline UUID that is already mapped to this remote id. A product created on this
    // device and later synced is therefore updated in place instead of getting a second row.
    val offlineUuid = resolveOfflineUuidForRemote("product", remoteId)
    val name = payload.stringField("name")
    val sku = payload.stringField("sku")
    val type = payload.stringField("type").ifBlank { "product" }
    val salePrice = payload.stringField("sale_price").ifBlank { "0" }
    val purchasePrice = payload.stringField("purchase_price").ifBlank { "0" }
    val pulledQty = payload.stringField("quantity").ifBlank { "0" }
    // The stored quantity is whatever overlayPulledCatalogQuantity returns for this remote id and
    // the pulled value, not necessarily the pulled value itself.
    val quantity = overlayPulledCatalogQuantity(remoteId, pulledQty)
    val categoryId = payload.intField("category_id")
    val unitId = payload.intField("unit_id")
    val taxId = payload.intField("tax_id")
    // A missing or unparseable is_active counts as active, and any non-zero number counts as
    // active. For example 2 gives true, "0" gives false and "no" gives true.
    val isActive = payload.intField("is_active")?.let { it != 0 } ?: true
    // The whole payload is kept, including fields that have no column of their own.
    val raw = psJson.encodeToString(JsonObject.serializer(), payload)
    val now = Instant.now().toString()
    upsertPsProductRow(
        PsProductRow(
            offlineUuid = offlineUuid,
            remoteId = remoteId,
            name = name,
            sku = sku,
            type = type,
            salePrice = salePrice,
            purchasePrice = purchasePrice,
            quantity = quantity,
            categoryId = categoryId,
            unitId = unitId,
            taxId = taxId,
            isActive = isActive,
            rawJson = raw,
            updatedAt = now,
            pendingSync = false,
        ),
    )
    putPsIdMap("product", offlineUuid, remoteId)
    syncCatalogFromPsProduct(offlineUuid)
}

/**
 * Soft-deletes products by remote id in one batch. It returns early on an empty list without
 * opening a connection. Duplicate ids are removed first, and ids with no matching row change
 * nothing.
 */
fun LocalStore.deactivatePsProducts(remoteIds: List<Int>) {
    if (remoteIds.isEmpty()) return
    connection().use { conn ->
        conn.autoCommit = false
        // autoCommit is turned off so the whole batch becomes visible together at the commit
        // below.
        conn.prepareStatement(
            "UPDATE ps_products SET is_active = 0, updated_at = datetime('now') WHERE remote_id = ?",
        ).use { stmt ->
            for (rid in remoteIds.distinct()) {
                stmt.setInt(1, rid)
                stmt.addBatch()
            }
            stmt.executeBatch()
        }
        conn.commit()
    }
    // Runs only after the commit, because each sync reads the row through a new connection and
    // must see is_active = 0 to take the deactivation branch. For remote ids with no local row,
    // the lookup returns null and the sync does nothing.
    remoteIds.distinct().forEach { syncCatalogFromPsProductByRemoteId(it) }
}

/**
 * A blank UUID returns null without querying the database.
 */
fun LocalStore.getPsProductByUuid(offlineUuid: String): PsProductRow? {
    if (offlineUuid.isBlank()) return null
    connection().use { conn ->
        conn.prepareStatement(
            """
            SELECT offline_uuid, remote_id, name, sku, type, sale_price, purchase_price, quantity,
                   category_id, unit_id, tax_id, is_active, raw_payload, updated_at, pending_sync
            FROM ps_products WHERE offline_uuid = ? LIMIT 1
            """.trimIndent(),
        ).use { stmt ->
            stmt.setString(1, offlineUuid)
            stmt.executeQuery().use { rs ->
                if (rs.next()) return rs.readPsProductRow()
            }
        }
    }
    return null
}

/**
 * A remote id of 0 is treated as "none", which matches how the readers turn a stored 0 into null.
 * With LIMIT 1, if several rows share a remote id, the first row the query yields is returned.
 */
fun LocalStore.getPsProductByRemoteId(remoteId: Int): PsProductRow? {
    if (remoteId == 0) return null
    connection().use { conn ->
        conn.prepareStatement(
            """
            SELECT offline_uuid, remote_id, name, sku, type, sale_price, purchase_price, quantity,
                   category_id, unit_id, tax_id, is_active, raw_payload, updated_at, pending_sync
            FROM ps_products WHERE remote_id = ? LIMIT 1
            """.trimIndent(),
        ).use { stmt ->
            stmt.setInt(1, remoteId)
            stmt.executeQuery().use { rs ->
                if (rs.next()) return rs.readPsProductRow()
            }
        }
    }
    return null
}

/**
 * Searches active products by name or sku and returns them ordered by name, ignoring case. The
 * limit is clamped to 1..300: 0 becomes 1 and 1000 becomes 300. The type filter runs in Kotlin
 * after the SQL LIMIT, so a typed search can return fewer rows than the limit even when more
 * matching rows exist.
 */
fun LocalStore.searchPsProducts(
    query: String,
    type: String? = null,
    limit: Int = 100,
): List<PsProductRow> {
    val lim = limit.coerceIn(1, 300)
    val q = query.trim()
    val rows = connection().use { conn ->
        if (q.isEmpty()) {
            conn.prepareStatement(
                """
                SELECT offline_uuid, remote_id, name, sku, type, sale_price, purchase_price, quantity,
                       category_id, unit_id, tax_id, is_active, raw_payload, updated_at, pending_sync
                FROM ps_products
                WHERE is_active = 1
                ORDER BY name COLLATE NOCASE
                LIMIT ?
                """.trimIndent(),
            ).use { stmt ->
                stmt.setInt(1, lim)
                // return@use leaves the innermost use lambda with the list. That list then becomes
                // the value of the enclosing use blocks and is assigned to rows.
                stmt.executeQuery().use { rs -> return@use rs.readAllPsProducts() }
            }
        } else {
            // Escape LIKE wildcards so the query text is matched literally.
            val escaped = q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
            // The backslash is escaped before % and _, so the backslashes added for those two are
            // not doubled again. Example: "a_b" becomes "%a\_b%", which matches only a name or sku
            // containing the literal text a_b.
            val like = "%$escaped%"
            conn.prepareStatement(
                """
                SELECT offline_uuid, remote_id, name, sku, type, sale_price, purchase_price, quantity,
                       category_id, unit_id, tax_id, is_active, raw_payload, updated_at, pending_sync
                FROM ps_products
                WHERE is_active = 1
                  AND (name LIKE ? ESCAPE '\' OR sku LIKE ? ESCAPE '\')
                ORDER BY name COLLATE NOCASE
                LIMIT ?
                """.trimIndent(),
            ).use { stmt ->
                stmt.setString(1, like)
                stmt.setString(2, like)
                stmt.setInt(3, lim)
                stmt.executeQuery().use { rs -> return@use rs.readAllPsProducts() }
            }
        }
    }
    // A null or blank type returns every row. Otherwise the type is compared ignoring case, so
    // "SERVICE" matches a stored "service".
    if (type.isNullOrBlank()) return rows
    return rows.filter { it.type.equals(type, ignoreCase = true) }
}

/**
 * Soft-deletes a product by offline UUID and sets pending_sync to 1, so the row stays in the table
 * and is flagged for sync. It does not enqueue a mutation itself. If the UUID matches no row, the
 * update changes nothing and the read returns null, so the catalog is not touched.
 */
fun LocalStore.deletePsProduct(offlineUuid: String) {
    connection().use { conn ->
        conn.prepareStatement(
            "UPDATE ps_products SET is_active = 0, pending_sync = 1, updated_at = datetime('now') WHERE offline_uuid = ?",
        ).use { stmt ->
            stmt.setString(1, offlineUuid)
            stmt.executeUpdate()
        }
    }
    // The row is read back after the update. The catalog entry is removed under the server id, or
    // under effectiveRemoteId() when the product has none yet.
    getPsProductByUuid(offlineUuid)?.let { row ->
        val remote = row.remoteId ?: row.effectiveRemoteId()
        deactivateCatalogProducts(listOf(remote))
    }
}

/**
 * Empties all six catalog tables one after another without an explicit transaction. outbox_events
 * is left untouched, including events created by enqueueCatalogMutate.
 */
fun LocalStore.clearAllPsCatalogData() {
    connection().use { conn ->
        conn.createStatement().use { st ->
            st.executeUpdate("DELETE FROM ps_products")
            st.executeUpdate("DELETE FROM ps_categories")
            st.executeUpdate("DELETE FROM ps_units")
            st.executeUpdate("DELETE FROM ps_taxes")
            st.executeUpdate("DELETE FROM ps_id_map")
            st.executeUpdate("DELETE FROM ps_pending_mutations")
        }
    }
}

/**
 * Same flow as the product pull: a missing type becomes 0 and a blank color becomes "000000".
 * Categories have no catalog copy, so nothing is synced after the row is written.
 */
fun LocalStore.upsertPsCategoryFromPull(remoteId: Int, payload: JsonObject) {
    val offlineUuid = resolveOfflineUuidForRemote("category", remoteId)
    val name = payload.stringField("name")
    val type = payload.intField("type") ?: 0
    val color = payload.stringField("color").ifBlank { "000000" }
    val isActive = payload.intField("is_active")?.let { it != 0 } ?: true
    val raw = psJson.encodeToString(JsonObject.serializer(), payload)
    val now = Instant.now().toString()
    upsertPsCategoryRow(
        PsCategoryRow(
            offlineUuid = offlineUuid,
            remoteId = remoteId,
            name = name,
            type = type,
            color = color,
            isActive = isActive,
            rawJson = raw,
            updatedAt = now,
            pendingSync = false,
        ),
    )
    putPsIdMap("category", offlineUuid, remoteId)
}

/**
 * Full-row upsert on offline_uuid with positional binds, like upsertPsProductRow. The bind order
 * must follow the column list.
 */
internal fun LocalStore.upsertPsCategoryRow(row: PsCategoryRow) {
    connection().use { conn ->
        conn.prepareStatement(
            """
            INSERT INTO ps_categories(offline_uuid, remote_id, name, type, color, is_active, raw_payload, updated_at, pending_sync)
            VALUES(?,?,?,?,?,?,?,?,?)
            ON CONFLICT(offline_uuid) DO UPDATE SET
                remote_id = excluded.remote_id,
                name = excluded.name,
                type = excluded.type,
                color = excluded.color,
                is_active = excluded.is_active,
                raw_payload = excluded.raw_payload,
                updated_at = excluded.updated_at,
                pending_sync = excluded.pending_sync
            """.trimIndent(),
        ).use { stmt ->
            stmt.setString(1, row.offlineUuid)
            if (row.remoteId != null) stmt.setInt(2, row.remoteId) else stmt.setNull(2, java.sql.Types.INTEGER)
            stmt.setString(3, row.name)
            stmt.setInt(4, row.type)
            stmt.setString(5, row.color)
            stmt.setInt(6, if (row.isActive) 1 else 0)
            stmt.setString(7, row.rawJson)
            stmt.setString(8, row.updatedAt)
            stmt.setInt(9, if (row.pendingSync) 1 else 0)
            stmt.executeUpdate()
        }
    }
}

/**
 * The SQL is built only from fixed fragments, so it needs no parameters. With activeOnly set to
 * false, deactivated rows are included. Returning from inside the use blocks still closes the
 * result set, the statement and the connection.
 */
fun LocalStore.listPsCategories(activeOnly: Boolean = true): List<PsCategoryRow> {
    connection().use { conn ->
        val sql = buildString {
            append("SELECT offline_uuid, remote_id, name, type, color, is_active, raw_payload, updated_at, pending_sync FROM ps_categories")
            if (activeOnly) append(" WHERE is_active = 1")
            append(" ORDER BY name COLLATE NOCASE")
        }
        conn.prepareStatement(sql).use { stmt ->
            stmt.executeQuery().use { rs ->
                return buildList {
                    while (rs.next()) add(rs.readPsCategoryRow())
                }
            }
        }
    }
}

/**
 * Soft-deletes categories by remote id. Unlike deactivatePsProducts, it uses no explicit
 * transaction and does not sync anything afterwards.
 */
fun LocalStore.deactivatePsCategories(remoteIds: List<Int>) {
    if (remoteIds.isEmpty()) return
    connection().use { conn ->
        conn.prepareStatement("UPDATE ps_categories SET is_active = 0, updated_at = datetime('now') WHERE remote_id = ?").use { stmt ->
            for (rid in remoteIds.distinct()) {
                stmt.setInt(1, rid)
                stmt.addBatch()
            }
            stmt.executeBatch()
        }
    }
}

/**
 * Pull flow for units: only name and is_active are taken from the payload, and the rest stays in
 * the raw JSON.
 */
fun LocalStore.upsertPsUnitFromPull(remoteId: Int, payload: JsonObject) {
    val offlineUuid = resolveOfflineUuidForRemote("unit", remoteId)
    val name = payload.stringField("name")
    val isActive = payload.intField("is_active")?.let { it != 0 } ?: true
    val raw = psJson.encodeToString(JsonObject.serializer(), payload)
    val now = Instant.now().toString()
    upsertPsUnitRow(
        PsUnitRow(
            offlineUuid = offlineUuid,
            remoteId = remoteId,
            name = name,
            isActive = isActive,
            rawJson = raw,
            updatedAt = now,
            pendingSync = false,
        ),
    )
    putPsIdMap("unit", offlineUuid, remoteId)
}

/**
 * Full-row upsert on offline_uuid. The seven positional binds follow the column list.
 */
internal fun LocalStore.upsertPsUnitRow(row: PsUnitRow) {
    connection().use { conn ->
        conn.prepareStatement(
            """
            INSERT INTO ps_units(offline_uuid, remote_id, name, is_active, raw_payload, updated_at, pending_sync)
            VALUES(?,?,?,?,?,?,?)
            ON CONFLICT(offline_uuid) DO UPDATE SET
                remote_id = excluded.remote_id,
                name = excluded.name,
                is_active = excluded.is_active,
                raw_payload = excluded.raw_payload,
                updated_at = excluded.updated_at,
                pending_sync = excluded.pending_sync
            """.trimIndent(),
        ).use { stmt ->
            stmt.setString(1, row.offlineUuid)
            if (row.remoteId != null) stmt.setInt(2, row.remoteId) else stmt.setNull(2, java.sql.Types.INTEGER)
            stmt.setString(3, row.name)
            stmt.setInt(4, if (row.isActive) 1 else 0)
            stmt.setString(5, row.rawJson)
            stmt.setString(6, row.updatedAt)
            stmt.setInt(7, if (row.pendingSync) 1 else 0)
            stmt.executeUpdate()
        }
    }
}

/**
 * Same listing pattern as listPsCategories, ordered by name ignoring case.
 */
fun LocalStore.listPsUnits(activeOnly: Boolean = true): List<PsUnitRow> {
    connection().use { conn ->
        val sql = buildString {
            append("SELECT offline_uuid, remote_id, name, is_active, raw_payload, updated_at, pending_sync FROM ps_units")
            if (activeOnly) append(" WHERE is_active = 1")
            append(" ORDER BY name COLLATE NOCASE")
        }
        conn.prepareStatement(sql).use { stmt ->
            stmt.executeQuery().use { rs ->
                return buildList {
                    while (rs.next()) add(rs.readPsUnitRow())
                }
            }
        }
    }
}

/**
 * Soft-deletes units by remote id, with duplicates removed. An empty list returns before any
 * connection is opened.
 */
fun LocalStore.deactivatePsUnits(remoteIds: List<Int>) {
    if (remoteIds.isEmpty()) return
    connection().use { conn ->
        conn.prepareStatement("UPDATE ps_units SET is_active = 0, updated_at = datetime('now') WHERE remote_id = ?").use { stmt ->
            for (rid in remoteIds.distinct()) {
                stmt.setInt(1, rid)
                stmt.addBatch()
            }
            stmt.executeBatch()
        }
    }
}

/**
 * Pull flow for taxes: a blank or missing rate is stored as "0". Otherwise the text is kept
 * exactly as sent.
 */
fun LocalStore.upsertPsTaxFromPull(remoteId: Int, payload: JsonObject) {
    val offlineUuid = resolveOfflineUuidForRemote("tax", remoteId)
    val name = payload.stringField("name")
    val rate = payload.stringField("rate").ifBlank { "0" }
    val isActive = payload.intField("is_active")?.let { it != 0 } ?: true
    val raw = psJson.encodeToString(JsonObject.serializer(), payload)
    val now = Instant.now().toString()
    upsertPsTaxRow(
        PsTaxRow(
            offlineUuid = offlineUuid,
            remoteId = remoteId,
            name = name,
            rate = rate,
            isActive = isActive,
            rawJson = raw,
            updatedAt = now,
            pendingSync = false,
        ),
    )
    putPsIdMap("tax", offlineUuid, remoteId)
}

/**
 * Full-row upsert on offline_uuid. The eight positional binds follow the column list.
 */
internal fun LocalStore.upsertPsTaxRow(row: PsTaxRow) {
    connection().use { conn ->
        conn.prepareStatement(
            """
            INSERT INTO ps_taxes(offline_uuid, remote_id, name, rate, is_active, raw_payload, updated_at, pending_sync)
            VALUES(?,?,?,?,?,?,?,?)
            ON CONFLICT(offline_uuid) DO UPDATE SET
                remote_id = excluded.remote_id,
                name = excluded.name,
                rate = excluded.rate,
                is_active = excluded.is_active,
                raw_payload = excluded.raw_payload,
                updated_at = excluded.updated_at,
                pending_sync = excluded.pending_sync
            """.trimIndent(),
        ).use { stmt ->
            stmt.setString(1, row.offlineUuid)
            if (row.remoteId != null) stmt.setInt(2, row.remoteId) else stmt.setNull(2, java.sql.Types.INTEGER)
            stmt.setString(3, row.name)
            stmt.setString(4, row.rate)
            stmt.setInt(5, if (row.isActive) 1 else 0)
            stmt.setString(6, row.rawJson)
            stmt.setString(7, row.updatedAt)
            stmt.setInt(8, if (row.pendingSync) 1 else 0)
            stmt.executeUpdate()
        }
    }
}

/**
 * Same listing pattern as listPsCategories.
 */
fun LocalStore.listPsTaxes(activeOnly: Boolean = true): List<PsTaxRow> {
    connection().use { conn ->
        val sql = buildString {
            append("SELECT offline_uuid, remote_id, name, rate, is_active, raw_payload, updated_at, pending_sync FROM ps_taxes")
            if (activeOnly) append(" WHERE is_active = 1")
            append(" ORDER BY name COLLATE NOCASE")
        }
        conn.prepareStatement(sql).use { stmt ->
            stmt.executeQuery().use { rs ->
                return buildList {
                    while (rs.next()) add(rs.readPsTaxRow())
                }
            }
        }
    }
}

/**
 * Soft-deletes taxes by remote id, with the same early return and de-duplication as the other
 * deactivate functions.
 */
fun LocalStore.deactivatePsTaxes(remoteIds: List<Int>) {
    if (remoteIds.isEmpty()) return
    connection().use { conn ->
        conn.prepareStatement("UPDATE ps_taxes SET is_active = 0, updated_at = datetime('now') WHERE remote_id = ?").use { stmt ->
            for (rid in remoteIds.distinct()) {
                stmt.setInt(1, rid)
                stmt.addBatch()
            }
            stmt.executeBatch()
        }
    }
}

/**
 * Records or replaces the remote id for an (entity type, offline UUID) pair. A blank UUID or a
 * remote id of 0 or below is ignored, so putPsIdMap("product", "u1", 0) writes nothing. A later
 * call for the same pair overwrites the earlier remote id.
 */
fun LocalStore.putPsIdMap(entityType: String, offlineUuid: String, remoteId: Int) {
    if (offlineUuid.isBlank() || remoteId <= 0) return
    connection().use { conn ->
        conn.prepareStatement(
            """
            INSERT INTO ps_id_map(entity_type, offline_uuid, remote_id, updated_at)
            VALUES(?,?,?,datetime('now'))
            ON CONFLICT(entity_type, offline_uuid) DO UPDATE SET
                remote_id = excluded.remote_id,
                updated_at = datetime('now')
            """.trimIndent(),
        ).use { stmt ->
            stmt.setString(1, entityType)
            stmt.setString(2, offlineUuid)
            stmt.setInt(3, remoteId)
            stmt.executeUpdate()
        }
    }
}

/**
 * Returns null both when no mapping exists and when the stored remote id is 0 or negative.
 */
fun LocalStore.getPsRemoteId(entityType: String, offlineUuid: String): Int? {
    connection().use { conn ->
        conn.prepareStatement(
            "SELECT remote_id FROM ps_id_map WHERE entity_type = ? AND offline_uuid = ? LIMIT 1",
        ).use { stmt ->
            stmt.setString(1, entityType)
            stmt.setString(2, offlineUuid)
            stmt.executeQuery().use { rs ->
                if (rs.next()) return rs.getInt("remote_id").takeIf { it > 0 }
            }
        }
    }
    return null
}

/**
 * Attaches a server id to something created on this device. The steps run in order: map the id,
 * set remote_id and clear pending_sync on the matching table row, move the product's catalog copy
 * to the new id, then mark the UUID's mutations as synced. Each step uses its own connection. An
 * entity type not listed below updates only the map and the mutations. A blank UUID or a
 * non-positive id returns before any step runs.
 */
fun LocalStore.reconcilePsRemoteId(entityType: String, offlineUuid: String, remoteId: Int) {
    if (offlineUuid.isBlank() || remoteId <= 0) return
    putPsIdMap(entityType, offlineUuid, remoteId)
    when (entityType) {
        "product" -> {
            connection().use { conn ->
                conn.prepareStatement(
                    "UPDATE ps_products SET remote_id = ?, pending_sync = 0, updated_at = datetime('now') WHERE offline_uuid = ?",
                ).use { stmt ->
                    stmt.setInt(1, remoteId)
                    stmt.setString(2, offlineUuid)
                    stmt.executeUpdate()
                }
            }
            // Only products have a catalog copy, so only this branch re-syncs it (the copy kept
            // under the temporary id is dropped first).
            deactivateCatalogProducts(listOf(temporaryRemoteIdFromUuid(offlineUuid)))
            syncCatalogFromPsProduct(offlineUuid)
        }
        "category" -> {
            connection().use { conn ->
                conn.prepareStatement(
                    "UPDATE ps_categories SET remote_id = ?, pending_sync = 0, updated_at = datetime('now') WHERE offline_uuid = ?",
                ).use { stmt ->
                    stmt.setInt(1, remoteId)
                    stmt.setString(2, offlineUuid)
                    stmt.executeUpdate()
                }
            }
        }
        "unit" -> {
            connection().use { conn ->
                conn.prepareStatement(
                    "UPDATE ps_units SET remote_id = ?, pending_sync = 0, updated_at = datetime('now') WHERE offline_uuid = ?",
                ).use { stmt ->
                    stmt.setInt(1, remoteId)
                    stmt.setString(2, offlineUuid)
                    stmt.executeUpdate()
                }
            }
        }
        "tax" -> {
            connection().use { conn ->
                conn.prepareStatement(
                    "UPDATE ps_taxes SET remote_id = ?, pending_sync = 0, updated_at = datetime('now') WHERE offline_uuid = ?",
                ).use { stmt ->
                    stmt.setInt(1, remoteId)
                    stmt.setString(2, offlineUuid)
                    stmt.executeUpdate()
                }
            }
        }
    }
    // Matches on offline_uuid alone, so mutations of every entity type with this UUID are marked
    // synced.
    markPsMutationSyncedByOfflineUuid(offlineUuid)
}

/**
 * Queues a local catalog change and returns the new outbox event id. That id is the key later
 * passed to markPsMutationPushed, markPsMutationFailed and findPsPendingMutationByOutboxEventId.
 * The outbox row receives the wrapped payload, while ps_pending_mutations keeps the plain JSON.
 */
fun LocalStore.enqueueCatalogMutate(
    eventType: String,
    entityType: String,
    payload: CatalogMutatePayloadV1,
): String {
    val eventId = UUID.randomUUID().toString()
    // The mutation gets its own id, separate from the event id that links it to the outbox.
    val mutationId = UUID.randomUUID().toString()
    val payloadJs = psJson.encodeToString(CatalogMutatePayloadV1.serializer(), payload)
    val createdAt = Instant.now().toString()
    // Wrapping happens before any connection is opened, so if it throws, no row is written.
    val wrapped = LocalPayloadCipher.wrapOutboxPayload(payloadJs, dataDirectory)
    // Outbox event and pending mutation are written in one transaction.
    connection().use { conn ->
        conn.autoCommit = false
        // On any exception both inserts are rolled back and the exception is rethrown, so either
        // both rows exist or neither does.
        try {
            conn.prepareStatement(
                """
                INSERT INTO outbox_events(event_id, event_type, payload_json, created_at, synced, attempts, last_error)
                VALUES(?, ?, ?, ?, 0, 0, NULL)
                """.trimIndent(),
            ).use { stmt ->
                stmt.setString(1, eventId)
                stmt.setString(2, eventType)
                stmt.setString(3, wrapped)
                stmt.setString(4, createdAt)
                stmt.executeUpdate()
            }
            conn.prepareStatement(
                """
                INSERT INTO ps_pending_mutations(
                    mutation_id, entity_type, offline_uuid, operation, event_type, payload_json,
                    outbox_event_id, status, created_at, last_error
                ) VALUES(?,?,?,?,?,?,?,?,?,NULL)
                """.trimIndent(),
            ).use { stmt ->
                stmt.setString(1, mutationId)
                stmt.setString(2, entityType)
                // The payload's offline_entity_uuid becomes the key that
                // markPsMutationSyncedByOfflineUuid later matches on.
                stmt.setString(3, payload.offline_entity_uuid)
                stmt.setString(4, payload.operation)
                stmt.setString(5, eventType)
                stmt.setString(6, payloadJs)
                stmt.setString(7, eventId)
                stmt.setString(8, "pending")
                stmt.setString(9, createdAt)
                stmt.executeUpdate()
            }
            conn.commit()
        } catch (ex: Exception) {
            conn.rollback()
            throw ex
        }
    }
    return eventId
}

/**
 * Sets status to pushed for the mutation tied to this outbox event and leaves last_error as it
 * was. An unknown event id changes nothing.
 */
fun LocalStore.markPsMutationPushed(outboxEventId: String) {
    connection().use { conn ->
        conn.prepareStatement("UPDATE ps_pending_mutations SET status = ? WHERE outbox_event_id = ?").use { stmt ->
            stmt.setString(1, "pushed")
            stmt.setString(2, outboxEventId)
            stmt.executeUpdate()
        }
    }
}

/**
 * Rows already marked synced are skipped. Any other status, including failed, becomes synced and
 * has its last_error cleared.
 */
fun LocalStore.markPsMutationSyncedByOfflineUuid(offlineUuid: String) {
    connection().use { conn ->
        conn.prepareStatement(
            """
            UPDATE ps_pending_mutations
            SET status = ?, last_error = NULL
            WHERE offline_uuid = ? AND status != ?
            """.trimIndent(),
        ).use { stmt ->
            stmt.setString(1, "synced")
            stmt.setString(2, offlineUuid)
            stmt.setString(3, "synced")
            stmt.executeUpdate()
        }
    }
}

/**
 * The stored reason is cut to its first 500 characters, so an 800-character message keeps only the
 * first 500.
 */
fun LocalStore.markPsMutationFailed(outboxEventId: String, reason: String) {
    connection().use { conn ->
        conn.prepareStatement("UPDATE ps_pending_mutations SET status = ?, last_error = ? WHERE outbox_event_id = ?").use { stmt ->
            stmt.setString(1, "failed")
            stmt.setString(2, reason.take(500))
            stmt.setString(3, outboxEventId)
            stmt.executeUpdate()
        }
    }
}

/**
 * Counts only mutations with status pending or pushed; failed and synced ones are excluded. The
 * final return 0 covers the case where the query yields no row.
 */
fun LocalStore.countPsPendingMutations(): Int {
    connection().use { conn ->
        conn.prepareStatement(
            "SELECT COUNT(*) AS c FROM ps_pending_mutations WHERE status IN (?, ?)",
        ).use { stmt ->
            stmt.setString(1, "pending")
            stmt.setString(2, "pushed")
            stmt.executeQuery().use { rs ->
                if (rs.next()) return rs.getInt("c")
            }
        }
    }
    return 0
}

/**
 * Returns the mutation created for this outbox event, or null if there is none.
 */
fun LocalStore.findPsPendingMutationByOutboxEventId(eventId: String): PsPendingMutationRow? {
    connection().use { conn ->
        conn.prepareStatement(
            """
            SELECT mutation_id, entity_type, offline_uuid, operation, event_type, payload_json,
                   outbox_event_id, status, created_at, last_error
            FROM ps_pending_mutations WHERE outbox_event_id = ? LIMIT 1
            """.trimIndent(),
        ).use { stmt ->
            stmt.setString(1, eventId)
            stmt.executeQuery().use { rs ->
                if (rs.next()) return rs.readPsPendingMutationRow()
            }
        }
    }
    return null
}

/**
 * Does nothing when no product has this UUID.
 */
fun LocalStore.syncCatalogFromPsProduct(offlineUuid: String) {
    val row = getPsProductByUuid(offlineUuid) ?: return
    syncCatalogFromPsProductRow(row)
}

/**
 * Does nothing when no product has this remote id.
 */
fun LocalStore.syncCatalogFromPsProductByRemoteId(remoteId: Int) {
    val row = getPsProductByRemoteId(remoteId) ?: return
    syncCatalogFromPsProductRow(row)
}

/**
 * An inactive row is removed from the catalog under its effective remote id. An active row is
 * converted and upserted.
 */
private fun LocalStore.syncCatalogFromPsProductRow(row: PsProductRow) {
    if (!row.isActive) {
        deactivateCatalogProducts(listOf(row.effectiveRemoteId()))
        return
    }
    applyCatalogUpserts(listOf(row.toCatalogProductRow()))
}

/**
 * Pushes every active product into the catalog in one applyCatalogUpserts call, made while the
 * query's connection is still open. Inactive products are skipped, so their existing catalog
 * entries are not touched here.
 */
fun LocalStore.syncAllCatalogFromPsProducts() {
    connection().use { conn ->
        conn.prepareStatement(
            """
            SELECT offline_uuid, remote_id, name, sku, type, sale_price, purchase_price, quantity,
                   category_id, unit_id, tax_id, is_active, raw_payload, updated_at, pending_sync
            FROM ps_products WHERE is_active = 1
            """.trimIndent(),
        ).use { stmt ->
            stmt.executeQuery().use { rs ->
                val items = rs.readAllPsProducts().map { it.toCatalogProductRow() }
                applyCatalogUpserts(items)
            }
        }
    }
}

// Uses the mapped offline UUID if one exists, otherwise derives one from the remote id.
private fun LocalStore.resolveOfflineUuidForRemote(entityType: String, remoteId: Int): String {
    // If several offline UUIDs map to the same remote id, LIMIT 1 takes the first row the query
    // returns.
    connection().use { conn ->
        conn.prepareStatement(
            "SELECT offline_uuid FROM ps_id_map WHERE entity_type = ? AND remote_id = ? LIMIT 1",
        ).use { stmt ->
            stmt.setString(1, entityType)
            stmt.setInt(2, remoteId)
            stmt.executeQuery().use { rs ->
                if (rs.next()) return rs.getString("offline_uuid")
            }
        }
    }
    return remoteUuidFromRemoteId(remoteId)
}

/**
 * A missing key or a JSON null gives "", and numbers give their text, so 12.5 becomes "12.5".
 * jsonPrimitive throws if the value is an object or an array.
 */
private fun JsonObject.stringField(name: String): String =
    this[name]?.jsonPrimitive?.contentOrNull.orEmpty()

/**
 * Accepts a JSON integer or a numeric string. For example 7 and " 7 " both give 7, while 7.5,
 * "7.5" and JSON null all give null. An object or array value throws.
 */
private fun JsonObject.intField(name: String): Int? {
    val prim = this[name]?.jsonPrimitive ?: return null
    prim.intOrNull?.let { return it }
    return prim.contentOrNull?.trim()?.toIntOrNull()
}

/**
 * Binds SQL NULL for a null value instead of letting it become 0.
 */
private fun PreparedStatement.setNullableInt(index: Int, value: Int?) {
    if (value != null) setInt(index, value) else setNull(index, java.sql.Types.INTEGER)
}

/**
 * getInt returns 0 for SQL NULL, so each nullable column is checked with getObject first.
 * remote_id maps both NULL and 0 to null. The category, unit and tax ids map only NULL to null and
 * keep 0. Any is_active or pending_sync value other than 1 reads as false.
 */
private fun ResultSet.readPsProductRow(): PsProductRow {
    val rid = getObject("remote_id")
    return PsProductRow(
        offlineUuid = getString("offline_uuid"),
        remoteId = if (rid == null) null else getInt("remote_id").takeIf { it != 0 },
        name = getString("name"),
        sku = getString("sku"),
        type = getString("type"),
        salePrice = getString("sale_price"),
        purchasePrice = getString("purchase_price"),
        quantity = getString("quantity"),
        categoryId = if (getObject("category_id") != null) getInt("category_id") else null,
        unitId = if (getObject("unit_id") != null) getInt("unit_id") else null,
        taxId = if (getObject("tax_id") != null) getInt("tax_id") else null,
        isActive = getInt("is_active") == 1,
        rawJson = getString("raw_payload"),
        updatedAt = getString("updated_at"),
        pendingSync = getInt("pending_sync") == 1,
    )
}

/**
 * Reads from the cursor's current position to the end, so the caller must not have advanced the
 * cursor already.
 */
private fun ResultSet.readAllPsProducts(): List<PsProductRow> = buildList {
    while (next()) add(readPsProductRow())
}

/**
 * Same NULL and 0 handling as readPsProductRow for remote_id; type is read as a plain integer.
 */
private fun ResultSet.readPsCategoryRow(): PsCategoryRow {
    val rid = getObject("remote_id")
    return PsCategoryRow(
        offlineUuid = getString("offline_uuid"),
        remoteId = if (rid == null) null else getInt("remote_id").takeIf { it != 0 },
        name = getString("name"),
        type = getInt("type"),
        color = getString("color"),
        isActive = getInt("is_active") == 1,
        rawJson = getString("raw_payload"),
        updatedAt = getString("updated_at"),
        pendingSync = getInt("pending_sync") == 1,
    )
}

/**
 * Same remote_id and flag handling as the other readers.
 */
private fun ResultSet.readPsUnitRow(): PsUnitRow {
    val rid = getObject("remote_id")
    return PsUnitRow(
        offlineUuid = getString("offline_uuid"),
        remoteId = if (rid == null) null else getInt("remote_id").takeIf { it != 0 },
        name = getString("name"),
        isActive = getInt("is_active") == 1,
        rawJson = getString("raw_payload"),
        updatedAt = getString("updated_at"),
        pendingSync = getInt("pending_sync") == 1,
    )
}

/**
 * Same remote_id and flag handling; rate is returned as the stored text.
 */
private fun ResultSet.readPsTaxRow(): PsTaxRow {
    val rid = getObject("remote_id")
    return PsTaxRow(
        offlineUuid = getString("offline_uuid"),
        remoteId = if (rid == null) null else getInt("remote_id").takeIf { it != 0 },
        name = getString("name"),
        rate = getString("rate"),
        isActive = getInt("is_active") == 1,
        rawJson = getString("raw_payload"),
        updatedAt = getString("updated_at"),
        pendingSync = getInt("pending_sync") == 1,
    )
}

/**
 * lastError is null for mutations that have never failed or that were later marked synced.
 */
private fun ResultSet.readPsPendingMutationRow(): PsPendingMutationRow =
    PsPendingMutationRow(
        mutationId = getString("mutation_id"),
        entityType = getString("entity_type"),
        offlineUuid = getString("offline_uuid"),
        operation = getString("operation"),
        eventType = getString("event_type"),
        payloadJson = getString("payload_json"),
        outboxEventId = getString("outbox_event_id"),
        status = getString("status"),
        createdAt = getString("created_at"),
        lastError = getString("last_error"),
    )

/**
 * Builds a JSON object in which every value is a JSON string, for example {"sale_price":"9.90"},
 * and keys follow the map's iteration order. Because of this, intField later reads these values
 * through its string-parsing branch. The database is not touched.
 */
fun LocalStore.buildProductRawJson(fields: Map<String, String>): String =
    psJson.encodeToString(
        JsonObject.serializer(),
        buildJsonObject { fields.forEach { (k, v) -> put(k, JsonPrimitive(v)) } },
    )
