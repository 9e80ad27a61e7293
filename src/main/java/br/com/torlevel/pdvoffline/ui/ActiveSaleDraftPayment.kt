/*
 * Serializable record of one payment in a sale draft, where installments default to 1 and state
 * defaults to CONFIRMADO.
 */
package br.com.torlevel.pdvoffline.ui

import kotlinx.serialization.Serializable

@Serializable
data class ActiveSaleDraftPayment(
    val methodKey: String,
    val amount: String,
    val installments: Int = 1,
    val state: String = "CONFIRMADO",
    val creditAuthCode: String = "",
    val cardBrand: String = "",
)
