package br.com.torlevel.pdvoffline.domain.model

/**
 * Canal de origem da venda.
 */
enum class SaleChannel(val wire: String) {
    /** Venda em balcão. */
    BALCAO("BALCAO"),

    /** Venda à distância. */
    DISTANCIA("DISTANCIA")
}
