/*
 * Builds logo and icon nodes from classpath resources, with a fallback for each when an asset is
 * missing. The image builders and the icon loader resolve PNG paths, while the WebView builder
 * loads an SVG resource or inline HTML later on the FX thread.
 */
package br.com.torlevel.pdvoffline.ui

import javafx.application.Platform
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.web.WebView

/**
 * Identidade visual oficial. O logo principal vem da arte raster em assets (PNG).
 */
object TorleVelBranding {

    /**
     * Main PNG path, the fallback for the light logo and the first choice for the app icon.
     */
    const val LOGO_PNG_RESOURCE =
        "/br/com/torlevel/pdvoffline/assets/logo-gestor-easy.png"

    private const val LOGO_LIGHT_PNG_RESOURCE =
        "/br/com/torlevel/pdvoffline/assets/logo-gestor-easy-light.png"

    private const val LOGO_RESOURCE = "/br/com/torlevel/pdvoffline/brand/logo-sm.svg"

    /** Logo oficial em PNG; sem o recurso, devolve um ImageView vazio. */
    fun createOfficialLogoImageView(prefWidth: Double = 260.0, prefHeight: Double = 54.0): ImageView {
        val url = TorleVelBranding::class.java.getResource(LOGO_PNG_RESOURCE)
        return if (url != null) {
            // Image arguments are requested size, preserveRatio, smooth scaling and background
            // loading, so pixels may arrive after the view is returned.
            ImageView(Image(url.toExternalForm(), prefWidth, prefHeight, true, true, true)).apply {
                isPreserveRatio = true
            }
        } else {
            ImageView()
        }
    }

    /** Variante clara; usa o logo principal se a clara nao existir. */
    fun createLightLogoImageView(prefWidth: Double = 220.0, prefHeight: Double = 48.0): ImageView {
        // The elvis operator falls back to the main PNG, so null means neither asset exists.
        val url = TorleVelBranding::class.java.getResource(LOGO_LIGHT_PNG_RESOURCE)
            ?: TorleVelBranding::class.java.getResource(LOGO_PNG_RESOURCE)
        return if (url != null) {
            ImageView(Image(url.toExternalForm(), prefWidth, prefHeight, true, true, true)).apply {
                isPreserveRatio = true
            }
        } else {
            ImageView()
        }
    }

    fun loadAppIconImage(): Image? {
        val url = TorleVelBranding::class.java.getResource(LOGO_PNG_RESOURCE)
            ?: TorleVelBranding::class.java.getResource(LOGO_LIGHT_PNG_RESOURCE)
        // Decoded within 32x32 with ratio kept; null when no PNG is found.
        return url?.let { Image(it.toExternalForm(), 32.0, 32.0, true, true, true) }
    }

    fun createLogoWebView(prefWidth: Double = 240.0, prefHeight: Double = 52.0): WebView {
        val wv = WebView()
        // Pref and max sizes are pinned together so the view stays at the logo box, and clicks
        // pass through it.
        wv.isMouseTransparent = true
        wv.prefWidth = prefWidth
        wv.maxWidth = prefWidth
        wv.prefHeight = prefHeight
        wv.maxHeight = prefHeight
        // The load runs in a later pulse of the JavaFX thread, so the returned WebView starts
        // empty and fills in afterwards.
        Platform.runLater {
            val url = TorleVelBranding::class.java.getResource(LOGO_RESOURCE)
            if (url != null) {
                wv.engine.load(url.toExternalForm())
            } else {
                // Without the SVG, a text wordmark on a transparent body is shown instead.
                wv.engine.loadContent(
                    "<html><body style='margin:0;background:transparent'><div style=\"font:bold 20px sans-serif;color:#0a7c74;\">Gestor Easy</div></body></html>",
                )
            }
        }
        return wv
    }
}
