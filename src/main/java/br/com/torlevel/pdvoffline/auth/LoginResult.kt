/*
 * Login outcome: a token with ids defaulting to zero, or a failure message.
 */
package br.com.torlevel.pdvoffline.auth

sealed class LoginResult {
    data class Success(
        val token: String,
        val companyId: Long = 0L,
        val userId: Long = 0L,
    ) : LoginResult()
    data class Failure(val message: String) : LoginResult()
}
