package br.com.torlevel.pdvoffline.domain.model

/** Ciclo de vida de uma linha de pagamento. */
enum class PaymentState { PENDENTE, CONFIRMADO, FALHOU }
