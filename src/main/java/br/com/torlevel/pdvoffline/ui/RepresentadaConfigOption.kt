/*
 * A selectable option that shows its trade name when one is set.
 */
package br.com.torlevel.pdvoffline.ui

/** Opção de representada para configuração. */
data class RepresentadaConfigOption(
    val id: String,
    val nome: String,
    val nomeFantasia: String = "",
    val isCompanyFallback: Boolean = false
) {
    /**
     * Id "0" shows nome untrimmed. Otherwise, a blank trade name falls back to the trimmed nome.
     */
    fun displayLabel(): String =
        if (id == "0") nome else nomeFantasia.trim().ifEmpty { nome.trim() }

    override fun toString(): String = displayLabel()
}
