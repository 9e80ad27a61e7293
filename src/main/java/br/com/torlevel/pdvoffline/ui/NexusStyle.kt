/*
 * Builds inline JavaFX CSS strings: a Builder collects declarations in call order and build joins
 * them with spaces, so each style comes from one block of calls. Colour constants sit in nested
 * objects that the styles share.
 */
package br.com.torlevel.pdvoffline.ui

import javafx.scene.text.FontWeight

/** Estilos inline (CSS JavaFX) das telas do PDV. */
object NexusStyle {

    object Neutral {
        const val state = "#334155"
    }

    object Brand {
        const val brandAccent = "#b45309"
    }

    class Builder {
        private val parts = mutableListOf<String>()

        fun textFill(color: String) {
            parts += "-fx-text-fill: $color;"
        }

        fun weight(weight: FontWeight) {
            parts += "-fx-font-weight: ${weight.weight};"
        }

        fun paddings(top: Int, right: Int, bottom: Int, left: Int) {
            parts += "-fx-padding: $top $right $bottom $left;"
        }

        fun css(): String = parts.joinToString(" ")
    }

    fun build(block: Builder.() -> Unit): String = Builder().apply(block).css()

    /** Diferença da conferência de caixa: falta em vermelho, sobra em âmbar, zero em verde. */
    fun offlineCountDiff(negative: Boolean, positive: Boolean, bold: Boolean): String =
        build {
            textFill(
                when {
                    negative -> "#b91c1c"
                    // A surplus uses the brand accent; negative is checked first, so it wins when
                    // both flags are set.
                    positive -> Brand.brandAccent
                    else -> "#15803d"
                },
            )
            if (bold) weight(FontWeight.BOLD)
        }
}
