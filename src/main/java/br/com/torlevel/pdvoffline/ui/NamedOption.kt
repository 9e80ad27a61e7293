/*
 * Selectable option; search text defaults to the label, which toString also returns.
 */
package br.com.torlevel.pdvoffline.ui

data class NamedOption(
    val id: String,
    val label: String,
    val searchText: String = label,
    val pricingSegmentId: Int? = null,
) {
    override fun toString(): String = label
}
