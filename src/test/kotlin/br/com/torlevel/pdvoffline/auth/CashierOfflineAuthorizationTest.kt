/*
 * Tests offline supervisor authorization. authorize checks a PIN or password against the
 * authorizer's bcrypt hashes and, on success, returns a proof whose hex is an HMAC-SHA256 keyed by
 * the PIN hash.
 */
package br.com.torlevel.pdvoffline.auth

import br.com.torlevel.pdvoffline.auth.CashierOfflineAuthorization.Authorizer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.mindrot.jbcrypt.BCrypt

class CashierOfflineAuthorizationTest {
    /**
     * Cost 4 keeps bcrypt hashing fast in tests.
     */
    private val pinHash = BCrypt.hashpw("4321", BCrypt.gensalt(4))
    private val supervisor = Authorizer(id = 5, name = "Ana", hasPin = true, pinHash = pinHash, passwordHash = "")
    private val createdAt = "2025-01-10T12:00:00Z"

    private fun authorize(who: Authorizer?, credential: String, method: String = "pin") =
        CashierOfflineAuthorization.authorize(who, credential, method, "suprimento", "50.00", createdAt)

    @Test
    fun `PIN certo autoriza com prova HMAC sobre a mensagem canonica`() {
        val outcome = authorize(supervisor, "4321")

        assertTrue(outcome.ok)
        val proof = outcome.proof!!
        assertEquals(5, proof.authorizerId)
        assertEquals("pin", proof.method)
        // Canonical message order is authorizer id, operation, amount, creation time, nonce and
        // method; the operation passed as suprimento is expected as supply.
        val message = "5|supply|50.00|$createdAt|${proof.nonce}|pin"
        assertEquals(CashierOfflineAuthorization.hmacSha256Hex(pinHash, message), proof.hex)
    }

    @Test
    fun `senha com hash PHP 2y e aceita`() {
        // Swaps the leading $2a$ of the jbcrypt hash for the PHP $2y$ prefix, so authorize must
        // accept both forms.
        val phpHash = "\$2y\$" + BCrypt.hashpw("segredo", BCrypt.gensalt(4)).substring(4)
        val outcome = authorize(supervisor.copy(passwordHash = phpHash), "segredo", method = "password")

        assertTrue(outcome.ok)
        assertEquals("password", outcome.proof!!.method)
    }

    @Test
    fun `recusas trazem a mensagem de cada caso`() {
        val wrong = authorize(supervisor, "1111")
        assertFalse(wrong.ok)
        assertEquals("PIN incorreto.", wrong.error)
        assertNull(wrong.proof)

        // An empty PIN hash and a missing authorizer each get their own message.
        assertEquals(
            "Este supervisor ainda nao configurou um PIN de autorizacao.",
            authorize(supervisor.copy(pinHash = ""), "4321").error,
        )
        assertEquals("Selecione o supervisor.", authorize(null, "4321").error)
    }
}
