package br.com.torlevel.pdvoffline.ui

/** Filtro com rotulo amigavel para UI. */
data class FiltroOpt(val key: String, val label: String) {
    /**
     * Controls such as ComboBox show toString() by default, so this shows the label and not the
     * key.
     */
    override fun toString(): String = label
}
