/*
 * Three states a sale can hold: open, finalized or canceled.
 */
package br.com.torlevel.pdvoffline.domain.model

enum class SaleStatus { 
    OPEN, 
    FINALIZED, 
    CANCELED 
}
