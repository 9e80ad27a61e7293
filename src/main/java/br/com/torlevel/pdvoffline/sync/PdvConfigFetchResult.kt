/*
 * Result of a configuration fetch: the raw JSON body, or a failure reason with an optional HTTP
 * status.
 */
package br.com.torlevel.pdvoffline.sync

sealed class PdvConfigFetchResult {
    data class Success(
        val jsonBody: String,
    ) : PdvConfigFetchResult()

    data class Failure(
        val reason: String,
        val httpStatus: Int? = null,
    ) : PdvConfigFetchResult()
}
