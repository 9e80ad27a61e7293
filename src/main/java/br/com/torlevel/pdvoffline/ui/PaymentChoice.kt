package br.com.torlevel.pdvoffline.ui

/** Opção de pagamento: chave do método e rótulo exibido na lista. */
internal data class PaymentChoice(
    val key: String,
    val label: String,
) {
    /**
     * The label is what list controls show for this choice.
     */
    override fun toString(): String = label
}
