/*
 * Legal return reasons, each paired with a wire string equal to its constant name.
 */
package br.com.torlevel.pdvoffline.domain.model

enum class LegalReturnReason(val wire: String) {
    ARREPENDIMENTO_COMPRA_DISTANCIA("ARREPENDIMENTO_COMPRA_DISTANCIA"),
    ERRO_COMPRA("ERRO_COMPRA"),
    VICIO_DEFEITO("VICIO_DEFEITO"),
    OUTRO("OUTRO")
}
