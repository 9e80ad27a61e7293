/*
 * Counts pending items for sales, cancellations, returns, exchanges and quotations.
 */
package br.com.torlevel.pdvoffline.storage

data class PendingSnapshot(
    val sales: Int,
    val cancellations: Int,
    val returns: Int,
    val exchanges: Int,
    val quotations: Int,
)
