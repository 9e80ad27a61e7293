package br.com.torlevel.pdvoffline.domain.model

/**
 * Rastreabilidade de um item vendido: qual lote e/ou quais números de série
 * saíram na transação.
 */
data class TraceabilityInfo(
    val loteId: String? = null,
    val seriesIds: List<String> = emptyList()
)
