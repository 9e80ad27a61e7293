/*
 * Holds one label size's millimetre dimensions, group, defaults and optional grid counts.
 */
package br.com.torlevel.pdvoffline.ui

data class BarcodeLabelSizeInfo(
    val key: String,
    val label: String,
    val widthMm: Int,
    val heightMm: Int,
    val group: String,
    val defaults: List<String>,
    val cols: Int? = null,
    val rows: Int? = null
)
