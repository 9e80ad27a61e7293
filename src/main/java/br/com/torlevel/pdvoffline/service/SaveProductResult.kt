/*
 * Same shape as SaveAuxResult: Success carries the offline UUID, a nullable remote id and the
 * operation, and Failure carries a message.
 */
package br.com.torlevel.pdvoffline.service

sealed class SaveProductResult {
    data class Success(val offlineUuid: String, val remoteId: Int?, val operation: String) : SaveProductResult()
    data class Failure(val message: String) : SaveProductResult()
}
