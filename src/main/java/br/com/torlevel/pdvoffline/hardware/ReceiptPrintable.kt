/*
 * Prints receipt lines through Java 2D, drawing whichever page the print system requests. Each
 * call picks a font that fits the profile's paper width and derives lines per page from the font
 * height. It then draws that page's slice of lines, centered horizontally, using ReceiptPrinter's
 * font and line helpers.
 */
package br.com.torlevel.pdvoffline.hardware

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.print.PageFormat
import java.awt.print.Printable
import kotlin.math.min

/**
 * Impressão das linhas do cupom na impressora padrão. A fonte é reduzida até que a
 * linha mais longa caiba na largura da bobina e da página.
 */
class ReceiptPrintable(
    private val lines: List<String>,
    private val profile: ReceiptPaperProfile
) : Printable {
    override fun print(graphics: Graphics, pageFormat: PageFormat, pageIndex: Int): Int {
        val g2 = graphics as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g2.color = Color.BLACK

        // The longest line, at least 1 character, sets the probe width, so an empty list still
        // measures.
        val columnChars = lines.maxOfOrNull { it.length }?.coerceAtLeast(1) ?: 1
        val pointsPerMm = 72.0 / 25.4
        // For example, 80 mm gives 226.8 − 6 ≈ 220.8 pt, and 58 mm gives ≈ 158.4 pt.
        val thermalWidthPts = (profile.widthMm * pointsPerMm - 6.0).coerceAtLeast(40.0)
        val pageUsable = (pageFormat.imageableWidth - 8.0).coerceAtLeast(1.0)
        val targetWidth = min(thermalWidthPts, pageUsable)

        var fontSize = profile.fallbackFontPoints
        var font = ReceiptPrinter.receiptScreenFont(fontSize)
        // Drops one point at a time until the probe fits, and stops at 6 pt even if the text still
        // overflows.
        while (fontSize > 6) {
            val probe = g2.getFontMetrics(font).stringWidth("0".repeat(columnChars))
            if (probe <= targetWidth) break
            fontSize--
            font = ReceiptPrinter.receiptScreenFont(fontSize)
        }
        g2.font = font
        val fm = g2.fontMetrics
        val colPx = fm.stringWidth("0".repeat(columnChars)).coerceAtLeast(1)
        val lineH = fm.height + 1
        val marginTop = 4
        val maxLinesPerPage = ((pageFormat.imageableHeight - 8.0) / lineH).toInt().coerceAtLeast(1)
        val start = pageIndex * maxLinesPerPage
        // Pages beyond the last line return NO_SUCH_PAGE, which ends the job.
        if (start >= lines.size) return Printable.NO_SUCH_PAGE

        var y = pageFormat.imageableY.toInt() + fm.ascent + marginTop
        val x = (pageFormat.imageableX + (pageFormat.imageableWidth - colPx) / 2.0).toInt()
        val end = minOf(lines.size, start + maxLinesPerPage)
        for (i in start until end) {
            ReceiptPrinter.drawReceiptLine(g2, lines[i], x, y, colPx, fm)
            y += lineH
        }
        return Printable.PAGE_EXISTS
    }
}
