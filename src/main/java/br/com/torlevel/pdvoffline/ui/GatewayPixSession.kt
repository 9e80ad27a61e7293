/*
 * Holds one gateway Pix charge: kind, method code, amount, optional identifiers and two payload
 * strings.
 */
package br.com.torlevel.pdvoffline.ui

import java.math.BigDecimal

internal data class GatewayPixSession(
    val kind: String,
    val methodCode: String,
    val amount: BigDecimal,
    val txid: String?,
    val asaasPaymentId: String?,
    val copiaCola: String,
    val qrPayload: String,
)
