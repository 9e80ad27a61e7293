/*
 * Success holds the offline UUID, a nullable remote id and the operation, while Failure holds a
 * message.
 */
package br.com.torlevel.pdvoffline.service

sealed class SaveAuxResult {
    data class Success(val offlineUuid: String, val remoteId: Int?, val operation: String) : SaveAuxResult()
    data class Failure(val message: String) : SaveAuxResult()
}
