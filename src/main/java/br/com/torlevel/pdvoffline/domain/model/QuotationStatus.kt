package br.com.torlevel.pdvoffline.domain.model

/**
 * Ciclo de vida de orçamento light.
 */
enum class QuotationStatus {
    /**
     * Default status of a new Quotation; other values are set elsewhere.
     */
    OPEN,
    APPROVED,
    EXPIRED,
    CANCELED,
    CONVERTED_TO_SALE
}
