/*
 * Carries a customer search outcome as either matching rows or a failure reason.
 */
package br.com.torlevel.pdvoffline.sync

sealed class CustomerSearchResult {
    data class Success(val rows: List<CustomerSearchRow>) : CustomerSearchResult()
    data class Failure(val reason: String) : CustomerSearchResult()
}
