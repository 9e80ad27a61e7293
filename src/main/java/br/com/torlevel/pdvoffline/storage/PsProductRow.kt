/*
 * Holds one stored product row and maps it to a catalog row, reading the fields it has no column
 * for from rawJson.
 */
package br.com.torlevel.pdvoffline.storage

/** Linha da tabela de produtos. */
data class PsProductRow(
    val offlineUuid: String,
    val remoteId: Int?,
    val name: String,
    val sku: String,
    val type: String,
    val salePrice: String,
    val purchasePrice: String,
    val quantity: String,
    val categoryId: Int?,
    val unitId: Int?,
    val taxId: Int?,
    val isActive: Boolean,
    val rawJson: String,
    val updatedAt: String,
    val pendingSync: Boolean,
) {
    /**
     * Uses remoteId when present and otherwise an id derived from offlineUuid, so the catalog row
     * always gets an Int.
     */
    fun effectiveRemoteId(): Int {
        val r = remoteId
        if (r != null) return r
        return temporaryRemoteIdFromUuid(offlineUuid)
    }

    fun toCatalogProductRow(): CatalogProductRow {
        // purchasePrice, categoryId, unitId, taxId, isActive and pendingSync are not carried into
        // the catalog row.
        val repIds = parseRepresentadaIdsFromRaw(rawJson)
        val catName = parseJsonStringField(rawJson, "category_name")
        val img = parseJsonStringField(rawJson, "image_url")
        // The catalog type field is filled from the product type.
        return CatalogProductRow(
            remoteId = effectiveRemoteId(),
            name = name,
            sku = sku,
            salePrice = salePrice,
            quantity = quantity,
            type = type,
            rawJson = rawJson,
            imageUrl = img,
            categoryName = catName,
            representadaIds = repIds,
        )
    }
}
