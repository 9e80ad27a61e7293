/*
 * Serializable traceability entry for one product; lot id defaults to null and series ids to
 * empty.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

@Serializable
data class TraceabilityItemV1(
    val productId: String,
    val loteId: String? = null,
    val seriesIds: List<String> = emptyList(),
)
