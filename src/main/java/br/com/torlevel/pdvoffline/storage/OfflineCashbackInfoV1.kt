/*
 * Serializable record of three cashback values, each stored as a string.
 */
package br.com.torlevel.pdvoffline.storage

import kotlinx.serialization.Serializable

@Serializable
data class OfflineCashbackInfoV1(
    val currentBalance: String,
    val redeemAmount: String,
    val creditAmount: String,
)
