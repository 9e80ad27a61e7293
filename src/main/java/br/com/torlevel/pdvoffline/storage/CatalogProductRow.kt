/*
 * Represents a catalog product row: a few typed columns plus the raw JSON payload, which is parsed
 * again on every call to derive everything else. Reads from the raw JSON catch parse errors and
 * fall back to an empty string, an empty list or false, so a malformed payload yields defaults
 * instead of throwing. Price-table pricing, representada filtering, image choice, branch stock and
 * traceability flags all go through these helpers. Typed columns are preferred wherever they are
 * filled.
 */
package br.com.torlevel.pdvoffline.storage

import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class CatalogProductRow(
    val remoteId: Int,
    val name: String,
    val sku: String,
    val salePrice: String,
    val quantity: String,
    val type: String,
    val rawJson: String,
    /** Imagem tambem pode vir do JSON bruto (vide [effectiveProductImageUrl]). */
    val imageUrl: String = "",
    val categoryName: String = "",
    val representadaIds: List<Int> = emptyList(),
) {
    /**
     * True when any listed key holds a boolean true. A non-primitive value under a key checked
     * before a true one throws, and the whole call then returns false.
     */
    private fun rawFlag(vararg keys: String): Boolean =
        runCatching {
            val o = jsonParser.parseToJsonElement(rawJson).jsonObject
            keys.any { key ->
                o[key]?.jsonPrimitive?.booleanOrNull == true
            }
        }.getOrDefault(false)

    /**
     * The stored column list wins when it is non-empty; otherwise the IDs are parsed from the raw
     * JSON.
     */
    fun representadaIdsFromPayload(): List<Int> =
        if (representadaIds.isNotEmpty()) representadaIds else parseRepresentadaIdsFromRaw(rawJson)

    fun representadaNomeLegadoFromPayload(): String =
        optionalStringFromRaw("representada_nome_legado")

    fun unitPriceForPriceTable(segmentId: Int?, quantity: BigDecimal): BigDecimal? {
        // Without a segment there is no price table to consult, so the result is null.
        val sid = segmentId ?: return null
        // Decimal commas are accepted, so "12,50" becomes 12.50. A blank or unparsable sale or
        // purchase price becomes zero instead of aborting.
        val sale = salePrice.trim().replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ZERO
        val purchase = optionalStringFromRaw("purchase_price").trim().replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ZERO
        return priceTableUnitPrice(rawJson, sid, quantity, sale, purchase)
    }

    /**
     * So filtra com tenant que tem representadas.
     * IDs vs nome oficial / fantasia no select.
     */
    fun isVisibleForRepresentadaFilter(
        representadaFilterId: String?,
        representadaNomeOficialSelecionado: String? = null,
        representadaNomeFantasiaSelecionado: String? = null,
        workspaceHasRepresentadas: Boolean = true,
    ): Boolean {
        // A null filter, or a workspace without representadas, shows every product. A blank, "0"
        // or non-numeric filter hides every product.
        if (representadaFilterId == null) return true
        if (!workspaceHasRepresentadas) return true
        val f = representadaFilterId.trim()
        if (f.isEmpty() || f == "0") return false
        val fid = f.toIntOrNull() ?: return false
        val ids = representadaIdsFromPayload()
        // An ID match wins first. After that, the legacy name is compared exactly (after
        // normalization, ignoring case) with the official name, then the fantasy name, and finally
        // fuzzily.
        if (fid in ids) return true
        val legadoRaw = representadaNomeLegadoFromPayload().trim()
        if (ids.isEmpty() && legadoRaw.isEmpty()) return false
        // With no ID match and no legacy name, there is nothing left to compare, so the product is
        // hidden.
        if (legadoRaw.isEmpty()) return false
        val legado = normalizeRepresentadaText(legadoRaw)
        if (matchesSelected(legado, representadaNomeOficialSelecionado)) return true
        if (matchesSelected(legado, representadaNomeFantasiaSelecionado)) return true
        return legacyRepresentadaFuzzyMatchesOption(
            legado,
            representadaNomeOficialSelecionado,
            representadaNomeFantasiaSelecionado,
        )
    }

    /**
     * A blank or null selection never matches, so an empty legacy name cannot match an unselected
     * option.
     */
    private fun matchesSelected(legado: String, s: String?): Boolean {
        val t = s?.trim().orEmpty()
        if (t.isEmpty()) return false
        return legado.equals(normalizeRepresentadaText(t), ignoreCase = true)
    }

    /**
     * Prioriza [imageUrl] da linha; senao campos comuns no JSON do detalhe/cache.
     */
    fun effectiveProductImageUrl(): String {
        val primary = imageUrl.trim()
        if (primary.isNotEmpty()) return primary
        return optionalStringFromRaw(
            "image",
            "thumbnail",
            "thumbnail_url",
            "cover_image",
            "foto_2",
            "foto_3",
            "foto_4",
            "foto_5",
        ).trim()
    }

    /**
     * Returns the first key whose trimmed content is non-blank, so the key order sets priority.
     * JSON nulls are skipped. A non-primitive value under a key throws, and the whole call returns
     * "" even if a later key has a value.
     */
    fun optionalStringFromRaw(vararg keys: String): String = runCatching {
        val o = jsonParser.parseToJsonElement(rawJson).jsonObject
        for (key in keys) {
            val el = o[key] ?: continue
            val s = el.jsonPrimitive.contentOrNull?.trim().orEmpty()
            if (s.isNotEmpty()) return@runCatching s
        }
        ""
    }.getOrDefault("")

    /** Lê [branch_stocks] do raw_json (filiais com estoque). */
    fun branchStocks(): List<BranchStockInfo> = runCatching {
        val root = jsonParser.parseToJsonElement(rawJson).jsonObject
        // A missing branch_stocks key gives an empty list. A value that is not an array throws and
        // also ends in an empty list.
        val arr = root["branch_stocks"]?.jsonArray ?: return@runCatching emptyList()
        arr.mapNotNull { el ->
            val b = runCatching { el.jsonObject }.getOrNull() ?: return@mapNotNull null
            val wid = b["warehouse_id"]?.jsonPrimitive?.contentOrNull?.trim()
                ?.toIntOrNull() ?: return@mapNotNull null
            val qty = b["quantity"]?.jsonPrimitive?.contentOrNull?.trim()
                ?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
            // Entries without a positive warehouse ID or a positive quantity are dropped. A
            // missing quantity counts as 0.0 and is dropped, while "2,5" parses to 2.5 and is
            // kept.
            if (wid <= 0 || qty <= 0.0) return@mapNotNull null
            BranchStockInfo(
                warehouseId = wid,
                establishmentName = b["establishment_name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty(),
                warehouseName = b["warehouse_name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty(),
                quantity = qty,
            )
        }
    }.getOrElse { emptyList() }

    fun unitLabelForDisplay(): String {
        val t = type.trim().lowercase()
        // A blank type or "product" shows as "UN"; any other type is uppercased, so "kg" shows as
        // "KG".
        return if (t.isEmpty() || t == "product") "UN" else t.uppercase()
    }

    /**
     * The generic has_traceability flags also make this true even when neither lot nor serial is
     * set; traceabilityType then returns null.
     */
    fun requiresTraceability(): Boolean =
        rawFlag("requires_lot", "traceability_requires_lot", "control_lot") ||
            rawFlag("requires_serial", "traceability_requires_serial", "control_serial") ||
            rawFlag("has_traceability", "traceability_required")

    fun traceabilityType(): String? {
        val lot = rawFlag("requires_lot", "traceability_requires_lot", "control_lot")
        val serial = rawFlag("requires_serial", "traceability_requires_serial", "control_serial")
        // Both lot and serial flags set gives "both", checked before either flag alone.
        return when {
            lot && serial -> "both"
            lot -> "lot"
            serial -> "serial"
            else -> null
        }
    }
}
