package br.com.torlevel.pdvoffline.ui

/** Bandeira de cartão: valor enviado e rótulo exibido. */
internal data class PdvCardBrandOption(
    val wire: String,
    val label: String,
) {
    /**
     * The label is what selectors show; wire is what gets sent.
     */
    override fun toString(): String = label
}
