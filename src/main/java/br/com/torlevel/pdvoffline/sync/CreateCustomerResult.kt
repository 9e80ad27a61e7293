package br.com.torlevel.pdvoffline.sync

/** Resultado do cadastro de cliente. */
sealed class CreateCustomerResult {
    /**
     * The call site must handle both subclasses; Failure carries only a reason text.
     */
    data class Success(val id: String, val name: String) : CreateCustomerResult()
    data class Failure(val reason: String) : CreateCustomerResult()
}
