/*
 * Label printing settings that default to a 60x40 size, HTML output, the code128 barcode type and
 * the barcode, sku, name and price fields.
 */
package br.com.torlevel.pdvoffline.ui

data class BarcodeLabelConfig(
    val size: String = "60x40",
    val extraFields: List<String> = emptyList(),
    val fieldsResolved: List<String> = listOf("barcode", "sku", "name", "price"),
    val output: String = "html",
    val barcodeType: String = "code128",
    val sizes: List<BarcodeLabelSizeInfo> = emptyList(),
    val fieldLabels: Map<String, String> = emptyMap()
)
