package br.com.torlevel.pdvoffline.ui

/** Item do combo de representante. */
data class RepresentanteOption(
    val id: String,
    val label: String,
    val representadaId: String
) {
    /**
     * The combo shows this text, so label is what the user sees.
     */
    override fun toString(): String = label
}
