/*
 * Halts startup on an outdated Java by logging and then throwing a message that names the detected
 * and required versions.
 */
package br.com.torlevel.pdvoffline.bootstrap

import org.slf4j.LoggerFactory

class RuntimeUpdater {
    private val logger = LoggerFactory.getLogger(RuntimeUpdater::class.java)

    /**
     * Registra a mensagem de Java incompativel e interrompe a execucao.
     */
    fun enforceUpdateMessage(detectedVersion: String, minimumJavaMajor: Int): Nothing {
        val message = buildString {
            appendLine("Java incompativel detectado para o PDV Offline.")
            appendLine("Versao atual: $detectedVersion")
            appendLine("Versao minima exigida: Java $minimumJavaMajor")
            appendLine("Atualize o Java para continuar.")
            appendLine("Recomendacao: distribuir instalador com runtime embarcado (jpackage).")
        }
        logger.error(message)
        // The same text goes into the exception, and the Nothing return type means execution never
        // continues past this call.
        throw IllegalStateException(message)
    }
}
