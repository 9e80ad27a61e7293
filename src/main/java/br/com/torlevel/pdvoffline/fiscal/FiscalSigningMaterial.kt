/*
 * Holds a signing key and its certificate chain under an alias.
 */
package br.com.torlevel.pdvoffline.fiscal

import java.security.PrivateKey
import java.security.cert.X509Certificate

class FiscalSigningMaterial(
    val alias: String,
    val privateKey: PrivateKey,
    val certificateChain: List<X509Certificate>
) {
    fun leafCertificate(): X509Certificate {
        // Throws NoSuchElementException if the chain is empty.
        return certificateChain.first()
    }
}
