/*
 * Drives ReceiptPrinter, which keeps its printer targets and paper profile as shared state, by
 * pointing the USB target at a temporary file and reading back the raw ESC/POS bytes. tearDown
 * restores no targets and the 80 mm profile, so later tests do not inherit the file path or the 58
 * mm width.
 */
package br.com.torlevel.pdvoffline.hardware

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path

/** "Saúde do PDV › Sincronização": "Salvar impressora" and "Imprimir teste" with the USB path set to a file. */
class ReceiptPrinterTest {
    @TempDir
    lateinit var dir: Path

    @AfterEach
    fun tearDown() {
        ReceiptPrinter.configurePrinterTargets(null, null, null)
        ReceiptPrinter.configurePaperProfile(ReceiptPaperProfile.MM_80)
    }

    @Test
    fun `imprimir teste grava o cupom ESC-POS no arquivo do caminho USB`() {
        val usb = dir.resolve("impressora.bin")
        // Empty strings leave the other two targets unused, so the job lands in the USB file named
        // in the returned message.
        ReceiptPrinter.configurePrinterTargets("", usb.toString(), "")
        ReceiptPrinter.configurePaperProfile(ReceiptPaperProfile.MM_58)

        val msg = ReceiptPrinter.printOperationalReceipt("TESTE DE IMPRESSÃO", listOf("Terminal: Caixa 01", "ERP: http://127.0.0.1"))

        assertEquals("Relatório enviado para $usb", msg)
        val bytes = Files.readAllBytes(usb)
        assertArrayEquals(byteArrayOf(0x1B, 0x40), bytes.copyOfRange(0, 2), "ESC @ inicializa a impressora")
        // Two more bytes follow the cut command, so the slice ends two bytes before the end of the
        // file.
        assertArrayEquals(byteArrayOf(0x1D, 0x56), bytes.copyOfRange(bytes.size - 4, bytes.size - 2), "GS V corta o papel")
        // The bytes are decoded as windows-1252 so the accented title can be matched as text.
        val text = String(bytes, Charset.forName("windows-1252"))
        assertTrue(text.contains("TESTE DE IMPRESSÃO") && text.contains("Terminal: Caixa 01"), text)
        // The 58 mm profile set above is what makes the separator 32 dashes wide.
        assertTrue(text.contains("\n" + "-".repeat(32) + "\n"), "separador com as 32 colunas da bobina de 58 mm")
    }

    @Test
    fun `largura salva volta como o perfil escolhido e qualquer outro valor e 80 mm`() {
        assertEquals(ReceiptPaperProfile.MM_58, ReceiptPaperProfile.fromStoredValue(ReceiptPaperProfile.MM_58.widthMm.toString()))
        assertEquals(ReceiptPaperProfile.MM_80, ReceiptPaperProfile.fromStoredValue("80"))
        // A missing stored value falls back to 80 mm.
        assertEquals(ReceiptPaperProfile.MM_80, ReceiptPaperProfile.fromStoredValue(null))
    }
}
