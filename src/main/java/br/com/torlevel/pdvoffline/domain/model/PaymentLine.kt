package br.com.torlevel.pdvoffline.domain.model

import java.math.BigDecimal

/**
 * Only method and amount are required; card, gateway and PIX fields stay null when they don't
 * apply. A line is confirmed unless another state is passed, so callers must set PENDENTE
 * explicitly.
 */
data class PaymentLine(
    val method: String,
    val amount: BigDecimal,
    val installments: Int? = null,                    // parcelas
    val notes: String? = null,                        // notas
    val gateway: String? = null,
    val manualEntry: Boolean? = null,                 // true = digitação manual
    val transactionId: String? = null,                // id retornado pelo gateway
    val cardBrand: String? = null,                    // bandeira
    val cardLast4: String? = null,                    // últimos 4 dígitos
    val pixOption: String? = null,
    val pixTxid: String? = null,                      // identificador da transação PIX
    val pixManualMode: Boolean? = null,               // PIX manual
    val state: PaymentState = PaymentState.CONFIRMADO // estado atual
)
