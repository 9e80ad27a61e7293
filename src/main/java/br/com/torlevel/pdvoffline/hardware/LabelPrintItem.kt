/*
 * Holds the text fields of one product label as preformatted strings; only logoUrl has a default,
 * so callers may omit it.
 */
package br.com.torlevel.pdvoffline.hardware

data class LabelPrintItem(
    val name: String,
    val sku: String,
    val price: String,
    val unit: String,
    val gtin: String,
    val lote: String,
    val validade: String,
    val marca: String,
    val ncm: String,
    val referencia: String,
    val company: String,
    val barcodeValue: String,
    val logoUrl: String = ""
)
