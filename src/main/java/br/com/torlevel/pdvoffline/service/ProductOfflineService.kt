/*
 * Keeps the point-of-sale catalog editable offline. Each save writes a row marked pendingSync to
 * LocalStore, queues a catalog mutation for the server and then requests a background sync.
 * Products first pass through a merge step that fills blank inputs from the stored row. A second
 * step swaps offline uuids of category, unit and tax for their remote ids when the store knows
 * them. Categories, units and taxes follow a simpler pattern with no merge, and reads go straight
 * to LocalStore.
 */
package br.com.torlevel.pdvoffline.service

import br.com.torlevel.pdvoffline.storage.CatalogMutatePayloadV1
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.storage.PsCategoryRow
import br.com.torlevel.pdvoffline.storage.PsProductRow
import br.com.torlevel.pdvoffline.storage.PsTaxRow
import br.com.torlevel.pdvoffline.storage.PsUnitRow
import br.com.torlevel.pdvoffline.storage.buildProductRawJson
import br.com.torlevel.pdvoffline.storage.deletePsProduct
import br.com.torlevel.pdvoffline.storage.enqueueCatalogMutate
import br.com.torlevel.pdvoffline.storage.getPsProductByRemoteId
import br.com.torlevel.pdvoffline.storage.getPsProductByUuid
import br.com.torlevel.pdvoffline.storage.getPsRemoteId
import br.com.torlevel.pdvoffline.storage.listPsCategories
import br.com.torlevel.pdvoffline.storage.listPsTaxes
import br.com.torlevel.pdvoffline.storage.listPsUnits
import br.com.torlevel.pdvoffline.storage.searchPsProducts
import br.com.torlevel.pdvoffline.storage.syncCatalogFromPsProduct
import br.com.torlevel.pdvoffline.storage.upsertPsCategoryRow
import br.com.torlevel.pdvoffline.storage.upsertPsProductRow
import br.com.torlevel.pdvoffline.storage.upsertPsTaxRow
import br.com.torlevel.pdvoffline.storage.upsertPsUnitRow
import br.com.torlevel.pdvoffline.ui.PdvOfflineAppContext
import java.time.Instant
import java.util.UUID

/** Catalogo local PDV: lista/salva produtos, categorias, unidades e impostos e enfileira para o servidor. */
class ProductOfflineService(private val localStore: LocalStore) {
    /**
     * Passes query, type and limit unchanged to searchPsProducts; the default limit is 120.
     */
    fun listProducts(query: String = "", type: String? = null, limit: Int = 120): List<PsProductRow> =
        localStore.searchPsProducts(query, type, limit)

    /**
     * A numeric key is tried first as a remote id and falls back to a uuid lookup. For example,
     * "42" looks up remote id 42 and, if that finds nothing, uuid "42". A non-numeric uuid goes
     * straight to the uuid lookup.
     */
    fun getProduct(id: String): PsProductRow? {
        val key = id.trim()
        // Blank or whitespace-only ids return null without querying the store.
        if (key.isEmpty()) return null
        key.toIntOrNull()?.let { remote ->
            localStore.getPsProductByRemoteId(remote)?.let { return it }
        }
        return localStore.getPsProductByUuid(key)
    }

    fun saveProduct(fields: Map<String, String>): SaveProductResult {
        val name = fields["name"]?.trim().orEmpty()
        if (name.isEmpty()) {
            return SaveProductResult.Failure("Informe o nome do produto ou serviço.")
        }
        // The camelCase key wins over the snake_case key; when both are absent or blank, a fresh
        // random uuid is used, so no existing row will match.
        val offlineUuid = fields["offlineUuid"]?.trim()?.takeIf { it.isNotEmpty() }
            ?: fields["offline_uuid"]?.trim()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString()
        // The stored row, if any, is both the base for merging blank fields and the fallback for
        // the remote id.
        val existing = localStore.getPsProductByUuid(offlineUuid)
        // "id" takes precedence over "remoteId", and values that do not parse as Int are ignored.
        val explicitRemoteId =
            fields["id"]?.trim()?.toIntOrNull()
                ?: fields["remoteId"]?.trim()?.toIntOrNull()
        val remoteId = explicitRemoteId ?: existing?.remoteId

        // Order matters: an unknown uuid with no positive remote id is always "create", even when
        // "delete" was requested. An unknown uuid with remote id 7 and operation "delete" does
        // yield "delete". Any other operation value has no effect.
        val operation = when {
            existing == null && (remoteId == null || remoteId <= 0) -> "create"
            fields["operation"]?.equals("delete", ignoreCase = true) == true -> "delete"
            else -> "update"
        }

        // Delete skips the merge: it removes the local row and queues only the id, and only when
        // that id is positive.
        if (operation == "delete") {
            localStore.deletePsProduct(offlineUuid)
            val payload =
                CatalogMutatePayloadV1(
                    operation = operation,
                    offline_entity_uuid = offlineUuid,
                    fields = buildMap { remoteId?.takeIf { it > 0 }?.let { put("id", it.toString()) } },
                )
            localStore.enqueueCatalogMutate("catalog.product.mutate", "product", payload)
            PdvOfflineAppContext.requestBackgroundSyncAfterSale()
            return SaveProductResult.Success(offlineUuid, remoteId, operation)
        }

        // Merge blank inputs with the stored row before building the row and the queue payload.
        val mergedFields = buildProductFields(fields, existing, remoteId, offlineUuid)
        // A zero or negative remote id is stored as null.
        val remoteIdForRow = remoteId?.takeIf { it > 0 }
        // Blank values get defaults again here. is_active is false only for "0" or "false" in any
        // case, so "FALSE" deactivates but "no" does not.
        val row =
            PsProductRow(
                offlineUuid = offlineUuid,
                remoteId = remoteIdForRow,
                name = name,
                sku = mergedFields["sku"].orEmpty(),
                type = mergedFields["type"]?.ifBlank { "product" } ?: "product",
                salePrice = mergedFields["sale_price"]?.ifBlank { "0" } ?: "0",
                purchasePrice = mergedFields["purchase_price"]?.ifBlank { "0" } ?: "0",
                quantity = mergedFields["quantity"]?.ifBlank { "0" } ?: "0",
                categoryId = mergedFields["category_id"]?.toIntOrNull(),
                unitId = mergedFields["unit_id"]?.toIntOrNull(),
                taxId = mergedFields["tax_id"]?.toIntOrNull(),
                isActive = mergedFields["is_active"]?.let { it != "0" && !it.equals("false", true) } ?: true,
                rawJson = localStore.buildProductRawJson(mergedFields),
                updatedAt = Instant.now().toString(),
                pendingSync = true,
            )
        // The upsert must come before syncCatalogFromPsProduct, which is called with the same uuid
        // just written.
        localStore.upsertPsProductRow(row)
        localStore.syncCatalogFromPsProduct(offlineUuid)

        // The queue gets a copy, so the merged map already used for rawJson is not changed by the
        // steps below.
        val queueFields = mergedFields.toMutableMap()
        remoteId?.takeIf { it > 0 }?.let { queueFields["id"] = it.toString() }
        // Offline references come only from the raw input, not from the stored row.
        listOf("category_offline_uuid", "unit_offline_uuid", "tax_offline_uuid").forEach { k -> fields[k]?.trim()?.takeIf { it.isNotEmpty() }?.let { queueFields[k] = it } }
        // May overwrite category_id, unit_id or tax_id taken from the merge with ids resolved from
        // offline uuids.
        resolveForeignIds(queueFields)

        localStore.enqueueCatalogMutate(
            "catalog.product.mutate",
            "product",
            CatalogMutatePayloadV1(operation = operation, offline_entity_uuid = offlineUuid, fields = queueFields),
        )
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()

        // row.remoteId is null unless the id was positive.
        return SaveProductResult.Success(offlineUuid, row.remoteId, operation)
    }

    /**
     * The id is treated only as an offline uuid. The stored name is passed because saveProduct
     * rejects blank names, so an unknown uuid returns Failure.
     */
    fun deleteProduct(id: String): SaveProductResult =
        saveProduct(mapOf("offlineUuid" to id, "operation" to "delete", "name" to localStore.getPsProductByUuid(id)?.name.orEmpty()))

    fun getCategories(): List<PsCategoryRow> = localStore.listPsCategories()

    /**
     * The operation depends only on a positive "id"; there is no lookup of an existing row and no
     * merge. Omitted fields therefore fall back to defaults: type 0 and color "000000".
     */
    fun saveCategory(fields: Map<String, String>): SaveAuxResult {
        val name = fields["name"]?.trim().orEmpty()
        if (name.isEmpty()) return SaveAuxResult.Failure("Informe o nome da categoria.")
        val offlineUuid = fields["offlineUuid"]?.trim()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString()
        // The id is not trimmed, so " 5" parses to null and the save becomes a create.
        val remoteId = fields["id"]?.toIntOrNull()
        val operation = if (remoteId != null && remoteId > 0) "update" else "create"
        val row =
            PsCategoryRow(
                offlineUuid = offlineUuid,
                remoteId = remoteId?.takeIf { it > 0 },
                name = name,
                type = fields["type"]?.toIntOrNull() ?: 0,
                color = fields["color"]?.ifBlank { "000000" } ?: "000000",
                isActive = true,
                rawJson = localStore.buildProductRawJson(fields),
                updatedAt = Instant.now().toString(),
                pendingSync = true,
            )
        localStore.upsertPsCategoryRow(row)
        // The queue carries only name, type, color and a positive id, while rawJson keeps every
        // input field.
        localStore.enqueueCatalogMutate(
            "catalog.category.mutate",
            "category",
            CatalogMutatePayloadV1(
                operation = operation,
                offline_entity_uuid = offlineUuid,
                fields = buildMap {
                    put("name", name)
                    put("type", row.type.toString())
                    put("color", row.color)
                    remoteId?.takeIf { it > 0 }?.let { put("id", it.toString()) }
                },
            ),
        )
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        return SaveAuxResult.Success(offlineUuid, remoteId, operation)
    }

    fun getUnits(): List<PsUnitRow> = localStore.listPsUnits()

    /**
     * Follows the saveCategory pattern; the queue payload holds just the name and a positive id.
     */
    fun saveUnit(fields: Map<String, String>): SaveAuxResult {
        val name = fields["name"]?.trim().orEmpty()
        if (name.isEmpty()) return SaveAuxResult.Failure("Informe o nome da unidade.")
        val offlineUuid = fields["offlineUuid"]?.trim()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString()
        val remoteId = fields["id"]?.toIntOrNull()
        val operation = if (remoteId != null && remoteId > 0) "update" else "create"
        val row =
            PsUnitRow(
                offlineUuid = offlineUuid,
                remoteId = remoteId?.takeIf { it > 0 },
                name = name,
                isActive = true,
                rawJson = localStore.buildProductRawJson(fields),
                updatedAt = Instant.now().toString(),
                pendingSync = true,
            )
        localStore.upsertPsUnitRow(row)
        localStore.enqueueCatalogMutate(
            "catalog.unit.mutate",
            "unit",
            CatalogMutatePayloadV1(
                operation = operation,
                offline_entity_uuid = offlineUuid,
                fields = buildMap {
                    put("name", name)
                    remoteId?.takeIf { it > 0 }?.let { put("id", it.toString()) }
                },
            ),
        )
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        return SaveAuxResult.Success(offlineUuid, remoteId, operation)
    }

    fun getTaxes(): List<PsTaxRow> = localStore.listPsTaxes()

    /**
     * Follows the saveCategory pattern, with rate as the only extra field.
     */
    fun saveTax(fields: Map<String, String>): SaveAuxResult {
        val name = fields["name"]?.trim().orEmpty()
        if (name.isEmpty()) return SaveAuxResult.Failure("Informe o nome do imposto.")
        val offlineUuid = fields["offlineUuid"]?.trim()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString()
        val remoteId = fields["id"]?.toIntOrNull()
        val operation = if (remoteId != null && remoteId > 0) "update" else "create"
        // A missing or blank rate becomes "0", and that same value goes to both the row and the
        // queue so they agree.
        val rate = fields["rate"]?.ifBlank { "0" } ?: "0"
        val row =
            PsTaxRow(
                offlineUuid = offlineUuid,
                remoteId = remoteId?.takeIf { it > 0 },
                name = name,
                rate = rate,
                isActive = true,
                rawJson = localStore.buildProductRawJson(fields),
                updatedAt = Instant.now().toString(),
                pendingSync = true,
            )
        localStore.upsertPsTaxRow(row)
        localStore.enqueueCatalogMutate(
            "catalog.tax.mutate",
            "tax",
            CatalogMutatePayloadV1(
                operation = operation,
                offline_entity_uuid = offlineUuid,
                fields = buildMap {
                    put("name", name)
                    put("rate", rate)
                    remoteId?.takeIf { it > 0 }?.let { put("id", it.toString()) }
                },
            ),
        )
        PdvOfflineAppContext.requestBackgroundSyncAfterSale()
        return SaveAuxResult.Success(offlineUuid, remoteId, operation)
    }

    /**
     * Every input is trimmed. Name, sku, type, prices, quantity, the foreign ids and is_active
     * fall back to the stored row and then to a default when blank. Description, image_url,
     * gtin_ean, ncm and cest come only from the input, so an update that omits them sends empty
     * strings. catalog_ativo defaults to "1" and venda_bloqueada to "0" regardless of the stored
     * row.
     */
    private fun buildProductFields(
        input: Map<String, String>,
        existing: PsProductRow?,
        remoteId: Int?,
        offlineUuid: String,
    ): Map<String, String> =
        buildMap {
            put("offline_uuid", offlineUuid)
            // Only a positive remote id is written as "id".
            remoteId?.takeIf { it > 0 }?.let { put("id", it.toString()) }
            put("name", input["name"]?.trim().orEmpty().ifBlank { existing?.name.orEmpty() })
            put("sku", input["sku"]?.trim().orEmpty().ifBlank { existing?.sku.orEmpty() })
            put("type", input["type"]?.trim().orEmpty().ifBlank { existing?.type ?: "product" })
            put(
                "sale_price",
                input["sale_price"]?.trim().orEmpty().ifBlank { existing?.salePrice ?: "0" },
            )
            put(
                "purchase_price",
                input["purchase_price"]?.trim().orEmpty().ifBlank { existing?.purchasePrice ?: "0" },
            )
            put(
                "quantity",
                input["quantity"]?.trim().orEmpty().ifBlank { existing?.quantity ?: "0" },
            )
            put("description", input["description"]?.trim().orEmpty())
            put("image_url", input["image_url"]?.trim().orEmpty())
            put("gtin_ean", input["gtin_ean"]?.trim().orEmpty())
            put("ncm", input["ncm"]?.trim().orEmpty())
            put("cest", input["cest"]?.trim().orEmpty())
            // Foreign ids are left out entirely when blank in both input and stored row, rather
            // than being sent as empty strings.
            val categoryId =
                input["category_id"]?.trim().orEmpty().ifBlank {
                    existing?.categoryId?.toString().orEmpty()
                }
            if (categoryId.isNotEmpty()) put("category_id", categoryId)
            val unitId =
                input["unit_id"]?.trim().orEmpty().ifBlank {
                    existing?.unitId?.toString().orEmpty()
                }
            if (unitId.isNotEmpty()) put("unit_id", unitId)
            val taxId =
                input["tax_id"]?.trim().orEmpty().ifBlank {
                    existing?.taxId?.toString().orEmpty()
                }
            if (taxId.isNotEmpty()) put("tax_id", taxId)
            put(
                "is_active",
                input["is_active"]?.trim().orEmpty().ifBlank {
                    // An inactive stored row gives "0"; an active or missing row gives "1".
                    if (existing?.isActive == false) "0" else "1"
                },
            )
            put("catalog_ativo", input["catalog_ativo"]?.trim().orEmpty().ifBlank { "1" })
            put("venda_bloqueada", input["venda_bloqueada"]?.trim().orEmpty().ifBlank { "0" })
        }

    /**
     * A lookup that returns null leaves any existing id untouched. The *_offline_uuid keys stay in
     * the map, so they are also sent in the queued payload.
     */
    private fun resolveForeignIds(fields: MutableMap<String, String>) {
        fields["category_offline_uuid"]?.let { uuid ->
            localStore.getPsRemoteId("category", uuid)?.let { fields["category_id"] = it.toString() }
        }
        fields["unit_offline_uuid"]?.let { uuid ->
            localStore.getPsRemoteId("unit", uuid)?.let { fields["unit_id"] = it.toString() }
        }
        fields["tax_offline_uuid"]?.let { uuid ->
            localStore.getPsRemoteId("tax", uuid)?.let { fields["tax_id"] = it.toString() }
        }
    }
}
