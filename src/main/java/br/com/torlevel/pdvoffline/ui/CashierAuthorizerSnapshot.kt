/*
 * Carries an authorizer's identity and credential hashes, and displays as its name.
 */
package br.com.torlevel.pdvoffline.ui

data class CashierAuthorizerSnapshot(
    val id: String,
    val name: String,
    val hasPin: Boolean = false,
    val pinHash: String = "",
    val passwordHash: String = ""
) {
    override fun toString(): String = name
}
