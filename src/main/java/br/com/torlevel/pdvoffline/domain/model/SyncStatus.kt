/*
 * Three possible sync states: still pending, synced, or failed.
 */
package br.com.torlevel.pdvoffline.domain.model

enum class SyncStatus { 
    PENDING, 
    SYNCED, 
    FAILED 
}
