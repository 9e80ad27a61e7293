/*
 * Holds a fixed catalog of label sizes and printable field keys, and builds the field list for a
 * print. Lookups go through get, which falls back to the default size for unknown keys.
 * resolveFields filters a size's defaults and the form's extra fields against fieldLabels, so only
 * known keys come out, with the defaults first in their declared order.
 */
package br.com.torlevel.pdvoffline.hardware

/**
 * Catálogo de tamanhos de etiqueta.
 */
object LabelLayoutCatalog {

    /**
     * cols and rows are set only on the "a4" entries, and their product matches the count in each
     * label; for example, a4_40x30 gives 4 × 8 = 32 per sheet. Thermal and shelf sizes leave both
     * null.
     */
    data class Size(
        val key: String,
        val label: String,
        val widthMm: Int,
        val heightMm: Int,
        val group: String,               // "thermal" | "shelf" | "a4"
        val defaults: List<String>,      // campos ativos por padrão
        val cols: Int? = null,           // A4: colunas por folha
        val rows: Int? = null,           // A4: linhas por folha
    )

    /** Campos disponíveis para impressão em etiqueta. */
    val fieldLabels: Map<String, String> = linkedMapOf(
        "name" to "Nome do produto",
        "sku" to "Código / SKU",
        "barcode" to "Código de barras",
        "qrcode" to "QR Code",
        "gtin" to "GTIN / EAN",
        "price" to "Preço de venda",
        "unit" to "Unidade",
        "lote" to "Lote",
        "validade" to "Validade",
        "marca" to "Marca",
        "ncm" to "NCM",
        "referencia" to "Referência de fábrica",
        "company" to "Nome da empresa",
        "logo" to "Logo da empresa",
    )

    /**
     * Each map key equals its Size.key. linkedMapOf keeps insertion order, so iterating yields the
     * sizes in the order listed here.
     */
    val sizes: Map<String, Size> = linkedMapOf(
        "30x20" to Size("30x20", "30 × 20 mm (jóia / pequena)", 30, 20, "thermal", listOf("barcode", "sku")),
        "40x30" to Size("40x30", "40 × 30 mm", 40, 30, "thermal", listOf("barcode", "sku", "name")),
        "50x30" to Size("50x30", "50 × 30 mm", 50, 30, "thermal", listOf("barcode", "sku", "name", "price")),
        "60x40" to Size("60x40", "60 × 40 mm", 60, 40, "thermal", listOf("barcode", "sku", "name", "price")),
        "80x40" to Size("80x40", "80 × 40 mm", 80, 40, "thermal", listOf("barcode", "name", "sku", "price", "unit")),
        "100x50" to Size("100x50", "100 × 50 mm (gôndola térmica)", 100, 50, "thermal", listOf("barcode", "name", "sku", "price", "marca")),
        "100x150" to Size("100x150", "100 × 150 mm (grande)", 100, 150, "thermal", listOf("barcode", "name", "sku", "price", "marca", "ncm", "company")),
        "gondola" to Size("gondola", "Gôndola 90 × 40 mm (preço destacado)", 90, 40, "shelf", listOf("name", "price", "barcode", "sku")),
        "joia" to Size("joia", "Jóia 25 × 15 mm", 25, 15, "thermal", listOf("sku", "price")),
        "a4_40x30" to Size("a4_40x30", "Folha A4 — 40 × 30 mm (32 por folha)", 40, 30, "a4", listOf("barcode", "sku", "name"), cols = 4, rows = 8),
        "a4_50x30" to Size("a4_50x30", "Folha A4 — 50 × 30 mm (24 por folha)", 50, 30, "a4", listOf("barcode", "sku", "name", "price"), cols = 3, rows = 8),
        "a4_60x40" to Size("a4_60x40", "Folha A4 — 60 × 40 mm (18 por folha)", 60, 40, "a4", listOf("barcode", "sku", "name", "price"), cols = 3, rows = 6),
        "a4_100x50" to Size("a4_100x50", "Folha A4 — 100 × 50 mm (10 por folha)", 100, 50, "a4", listOf("barcode", "name", "sku", "price", "marca"), cols = 2, rows = 5),
    )

    /**
     * This must be a key in sizes, because get calls getValue with it and would throw
     * NoSuchElementException otherwise.
     */
    const val DEFAULT_SIZE = "60x40"

    /**
     * An unknown key such as "70x50" returns the 60x40 size instead of null.
     */
    operator fun get(key: String): Size = sizes[key] ?: sizes.getValue(DEFAULT_SIZE)

    /** Padrão do tamanho + campos extras válidos do formulário, sem repetição. */
    fun resolveFields(layout: Size, extraFields: List<String>): List<String> {
        val allowed = fieldLabels.keys
        // Defaults are checked too, so any default key not in fieldLabels is dropped.
        val defaults = layout.defaults.filter { it in allowed }
        // With the 50x30 size, " Price " becomes "price" and is skipped as a default, while "LOTE"
        // becomes "lote" and is appended.
        val extras = extraFields.map { it.trim().lowercase() }.filter { it in allowed && it !in defaults }
        // distinct removes repeats among the extras themselves, keeping the first one, for example
        // "lote" sent twice.
        return (defaults + extras).distinct()
    }
}
