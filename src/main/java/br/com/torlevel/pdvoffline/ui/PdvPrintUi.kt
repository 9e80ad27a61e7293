/*
 * Builds a printer icon node from a fixed SVG path, sized by the requested height and centred in a
 * StackPane.
 */
package br.com.torlevel.pdvoffline.ui

import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.FillRule
import javafx.scene.shape.SVGPath
import javafx.scene.transform.Scale

/** Ícone de impressora desenhado em SVG. */
object PdvPrintUi {

    /**
     * Glifo de impressora, escalado por [heightPx].
     */
    @JvmStatic
    fun printerGlyph(heightPx: Double = 18.0): Node {
        val path = SVGPath().apply {
            fillRule = FillRule.NON_ZERO
            fill = Color.web("#0f172a")
            content =
                "M18 3H6v4h12V3zm2 5H4c-1.1 0-2 .9-2 2v9c0 1.1.9 2 2 2h1v2h12v-2h1c1.1 0 2-.9 2-2v-9" +
                    "c0-1.1-.9-2-2-2zm0 11H4v-9h16v9z"
        }
        // The path is drawn in a 24-unit box, so the scale is heightPx / 24 about its centre (12,
        // 12); 28 px gives about 1.17. The pane is 1.25 × the height wide.
        val s = heightPx / 24.0
        path.transforms.setAll(Scale(s, s, 12.0, 12.0))
        return StackPane(path).apply {
            alignment = Pos.CENTER
            isPickOnBounds = false
            prefWidth = heightPx * 1.25
            prefHeight = heightPx
            maxHeight = heightPx
        }
    }
}
