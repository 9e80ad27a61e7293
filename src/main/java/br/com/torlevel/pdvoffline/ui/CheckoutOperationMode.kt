/*
 * Selects whether checkout runs as a sale or a quotation.
 */
package br.com.torlevel.pdvoffline.ui

enum class CheckoutOperationMode {
    SALE,
    QUOTATION
}
