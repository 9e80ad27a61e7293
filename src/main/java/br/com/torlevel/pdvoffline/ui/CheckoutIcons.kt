package br.com.torlevel.pdvoffline.ui

import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.paint.Paint
import javafx.scene.shape.Rectangle
import javafx.scene.shape.SVGPath
import javafx.scene.transform.Scale

/** Ícones do checkout desenhados a partir de caminhos SVG (caixa de 24 unidades). */
object CheckoutIcons {

    /**
     * Ícone quadrado de [sizePx]; sem [fill] usa o cinza do checkout. Com [clip] nada desenha
     * fora da caixa.
     */
    fun build(svgPath: String, sizePx: Double, fill: Paint? = null, clip: Boolean = false): Node {
        val path = SVGPath().apply {
            content = svgPath
            this.fill = fill ?: Color.web("#475569")
        }
        // Scales the 24-unit box to sizePx: for 32 px the factor is 1.333. The pivot is the box
        // centre (12, 12).
        val s = sizePx / 24.0
        path.transforms.setAll(Scale(s, s, 12.0, 12.0))
        return StackPane(path).apply {
            alignment = Pos.CENTER
            // Mouse picking follows the drawn shape, not the pane's square bounds.
            isPickOnBounds = false
            // Min, pref and max are all sizePx, so layouts can neither stretch nor shrink the
            // icon.
            minWidth = sizePx
            prefWidth = sizePx
            maxWidth = sizePx
            minHeight = sizePx
            prefHeight = sizePx
            maxHeight = sizePx
            if (clip) this.clip = Rectangle(sizePx, sizePx)
        }
    }
}
