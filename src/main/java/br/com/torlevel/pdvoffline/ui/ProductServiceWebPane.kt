/*
 * Hosts a WebView whose page is built from an HTML template on the classpath. The template's logo
 * placeholder is replaced with an inline PNG data URI, and the result is loaded as a string. Once
 * the load worker reports SUCCEEDED, the Kotlin bridge object is exposed to page scripts as
 * `window.bridge`, and the page's `onBridgeReady` is called if it defines one. The public refresh
 * and sync methods call optional page functions through execJs, which always runs script on the
 * JavaFX thread. Load, script and injection failures are only logged. A missing template throws
 * out of the constructor.
 */
package br.com.torlevel.pdvoffline.ui

import java.util.Base64

import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.scene.layout.StackPane
import javafx.scene.web.WebErrorEvent
import javafx.scene.web.WebView

import netscape.javascript.JSObject

import org.slf4j.LoggerFactory

/**
 * Wrapper JavaFX que envolve a WebView do ProductService.
 * Carrega product-service-web-ui-template.html via loadContent, substitui
 * LOGO_LIGHT_PLACEHOLDER com data URI e injeta ProductServiceBridge em "bridge".
 */
class ProductServiceWebPane(
    private val bridge: ProductServiceBridge
) : StackPane() {

    private val log = LoggerFactory.getLogger(ProductServiceWebPane::class.java)
    private val webView = WebView()

    init {
        children.add(webView)
        webView.contextMenuEnabledProperty().set(false)
        webView.zoom = 1.0

        // The listener is registered before loadContent so the SUCCEEDED transition is not missed.
        // Injection runs again on every successful load.
        webView.engine.loadWorker.stateProperty().addListener { _, _, state ->
            onLoadStateChanged(state)
        }

        webView.engine.setOnError { e -> onWebError(e) }

        // The page is loaded from a string with no file location behind it, so the logo is inlined
        // as a data URI rather than referenced by path.
        webView.engine.loadContent(buildHtmlContent(), "text/html")
    }

    private fun onLoadStateChanged(state: Worker.State?) {
        if (state == Worker.State.SUCCEEDED) {
            injectBridge()
        }
        if (state == Worker.State.FAILED) {
            // The worker's exception can be null, which is why the message is read with a safe
            // call.
            val ex = webView.engine.loadWorker.exception
            log.error("ProductService WebView falhou: {}", ex?.message)
        }
    }

    private fun onWebError(e: WebErrorEvent) {
        log.warn("ProductService WebView JS error: {}", e.message)
    }

    private fun buildHtmlContent(): String {
        // If this resource is absent, the pane cannot be constructed at all.
        val templateUrl = javaClass.getResource("/br/com/torlevel/pdvoffline/ui/product-service-web-ui-template.html")
            ?: throw IllegalStateException("product-service-web-ui-template.html não encontrado nos resources")
        val template = String(templateUrl.readBytes(), Charsets.UTF_8)

        val logoUrl = javaClass.getResource("/br/com/torlevel/pdvoffline/assets/logo-gestor-easy-light.png")
        // A missing logo yields an empty string, so the placeholder is replaced with nothing
        // rather than failing.
        val logoDataUrl = if (logoUrl != null) {
            val b64 = Base64.getEncoder().encodeToString(logoUrl.readBytes())
            "data:image/png;base64,$b64"
        } else ""

        return template.replace("LOGO_LIGHT_PLACEHOLDER", logoDataUrl)
    }

    private fun injectBridge() {
        try {
            // Evaluating "window" returns the page's global object. setMember makes the Kotlin
            // object callable from page scripts under that name. Any exception here is logged and
            // the page stays without a bridge.
            val window = webView.engine.executeScript("window") as JSObject
            window.setMember("bridge", bridge)
            webView.engine.executeScript("if(typeof onBridgeReady==='function') onBridgeReady();")
            log.info("ProductServiceBridge injetado com sucesso")
        } catch (e: Exception) {
            log.error("Falha ao injetar ProductServiceBridge: {}", e.message, e)
        }
    }

    /** Chama refreshFromBridge() na página, se existir. */
    fun refreshFromBridge() {
        execJs("if(typeof refreshFromBridge==='function') refreshFromBridge();")
    }

    /** Notifica a WebView que a sync concluiu (Java → JS). */
    fun notifySyncComplete() {
        execJs("if(typeof onSyncComplete==='function') onSyncComplete();")
    }

    /** Garante execução na JavaFX Application Thread. */
    private fun execJs(js: String) {
        // WebEngine may only be touched on the FX thread. Calls from other threads are reposted
        // with runLater and re-enter this method, which then takes this branch.
        if (Platform.isFxApplicationThread()) {
            runCatching { webView.engine.executeScript(js) }
                .onFailure { log.warn("execJs falhou: {}", it.message) }
        } else {
            Platform.runLater { execJs(js) }
        }
    }
}
