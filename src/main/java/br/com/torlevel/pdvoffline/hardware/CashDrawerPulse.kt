/*
 * Sends a base64-encoded drawer command to the serial port named by PDV_CASH_DRAWER_COM and
 * returns a text message describing the outcome, catching write failures instead of throwing them.
 */
package br.com.torlevel.pdvoffline.hardware

import java.io.FileOutputStream
import java.util.Base64

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Envia comando ESC/POS de gaveta em base64 para uma porta serial (Windows: \\.\COMn). */
object CashDrawerPulse {

    private val log: Logger = LoggerFactory.getLogger(CashDrawerPulse::class.java)

    fun tryPulse(escposBase64: String): String {
        val bytes = decode(escposBase64) ?: return "Comando de gaveta invalido (base64)."
        // The variable is read on every call; if it is blank or unset, the method returns guidance
        // without touching any port.
        val com = System.getenv("PDV_CASH_DRAWER_COM")?.trim().orEmpty()
        if (com.isEmpty()) {
            return "Defina a variavel de ambiente PDV_CASH_DRAWER_COM (ex.: COM3) para enviar o pulso, ou use o botao apenas como lembrete."
        }
        // Adds the Windows device prefix when it is missing: "COM3" becomes \\.\COM3, while a
        // value that already starts with \\.\ is kept unchanged.
        val path = if (com.startsWith("\\\\.\\")) com else "\\\\.\\$com"
        return try {
            FileOutputStream(path).use { out ->
                out.write(bytes)
                out.flush()
            }
            "Pulso enviado para $path (${bytes.size} bytes)."
        } catch (e: Exception) {
            log.warn("Gaveta serial: {}", e.message)
            "Falha ao abrir ${path}: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /**
     * Returns null for blank input or for any text the basic decoder rejects, which tryPulse
     * reports as an invalid command.
     */
    private fun decode(b64: String): ByteArray? {
        val t = b64.trim()
        if (t.isEmpty()) return null
        return try {
            Base64.getDecoder().decode(t)
        } catch (_: Exception) {
            null
        }
    }
}
