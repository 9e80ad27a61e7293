/*
 * Hosts a web page inside a JavaFX pane and acts as the Kotlin side of its script bridge. At
 * construction it reads the HTML template from resources, embeds the logo as a base64 data URL,
 * and loads the result. When each load succeeds, it exposes the given bridge object as
 * window.bridge. The public methods push status changes into the page through execJs, which always
 * runs the script on the JavaFX application thread. Each pushed call first checks that the page
 * function exists, so a page without that function ignores it.
 */
package br.com.torlevel.pdvoffline.ui

import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.scene.layout.StackPane
import javafx.scene.web.WebEngine
import javafx.scene.web.WebView
import netscape.javascript.JSObject
import org.slf4j.LoggerFactory
import java.util.Base64

class PdvWebPane(private val bridge: PdvWebBridge) : StackPane() {

    private val log = LoggerFactory.getLogger(PdvWebPane::class.java)
    private val webView = WebView()

    val webEngine: WebEngine get() = webView.engine

    init {
        children.add(webView)
        webView.contextMenuEnabledProperty().set(false)
        webView.zoom = 1.0

        // The listener is added before loadContent so that it sees the state changes of that first
        // load. It runs again on every later successful load and injects the bridge again each
        // time. A FAILED load is only logged.
        webEngine.loadWorker.stateProperty().addListener { _, _, newState ->
            if (newState == Worker.State.SUCCEEDED) {
                injectBridge()
            }
            if (newState == Worker.State.FAILED) {
                log.error("WebView falhou: {}", webEngine.loadWorker.exception?.message)
            }
        }

        webEngine.setOnError { e ->
            log.warn("WebView JS error: {}", e.message)
        }

        val html = buildHtmlContent()
        webEngine.loadContent(html, "text/html")
    }

    private fun buildHtmlContent(): String {
        // A missing template makes error() throw IllegalStateException inside init, so the pane
        // cannot be constructed. A missing logo does not stop construction.
        val template = javaClass.getResource("/br/com/torlevel/pdvoffline/ui/pdv-web-ui-template.html")
            ?.readText(Charsets.UTF_8)
            ?: error("pdv-web-ui-template.html não encontrado nos resources")
        val logoLight = javaClass.getResource("/br/com/torlevel/pdvoffline/assets/logo-gestor-easy-light.png")
        val logoDataUrl = if (logoLight != null) {
            val b64 = Base64.getEncoder().encodeToString(logoLight.readBytes())
            "data:image/png;base64,$b64"
        } else ""
        // replace swaps every occurrence of the placeholder. Without the logo resource, the
        // placeholder is simply removed from the page.
        return template.replace("LOGO_LIGHT_PLACEHOLDER", logoDataUrl)
    }

    private fun injectBridge() {
        try {
            // executeScript("window") hands back the page's global object as a JSObject. setMember
            // then makes the Kotlin bridge reachable from scripts as window.bridge.
            val window = webEngine.executeScript("window") as JSObject
            window.setMember("bridge", bridge)
            webEngine.executeScript("if(typeof onBridgeReady==='function') onBridgeReady();")
            log.info("PdvWebBridge injetado com sucesso na WebView")
            // This line runs only if injection and the onBridgeReady call both complete without an
            // exception. Any exception from those steps is logged and is not rethrown.
            PdvUpdateNotifier.onWebBridgeReady()
        } catch (e: Exception) {
            log.error("Falha ao injetar bridge na WebView: {}", e.message, e)
        }
    }

    fun refreshWorkspaceFromBridge() {
        execJs("if(typeof refreshWorkspaceFromBridge==='function') refreshWorkspaceFromBridge();")
    }

    fun updateSyncStrip(pendingCount: Int, text: String, progress: Double = 0.0, indeterminate: Boolean = false) {
        // Backslashes are doubled first and quotes are escaped after, so the added backslashes are
        // not escaped again. For example, it's becomes it\'s inside the single-quoted argument.
        val safeText = text.replace("\\", "\\\\").replace("'", "\\'")
        execJs("if(typeof updateSyncStrip==='function') updateSyncStrip($pendingCount,'$safeText',$progress,$indeterminate);")
    }

    fun notifySyncComplete() {
        execJs("if(typeof onSyncComplete==='function') onSyncComplete();")
    }

    fun notifyConfigUpdated() {
        execJs("if(typeof onConfigUpdated==='function') onConfigUpdated();")
    }

    fun showUpdateBanner(latestVersion: String) {
        val safe = escapeJs(latestVersion)
        execJs("if(typeof showUpdateBanner==='function') showUpdateBanner('$safe');")
    }

    fun hideUpdateBanner() {
        execJs("if(typeof hideUpdateBanner==='function') hideUpdateBanner();")
    }

    fun setUpdateBannerProgress(text: String) {
        val safe = escapeJs(text)
        execJs("if(typeof setUpdateBannerProgress==='function') setUpdateBannerProgress('$safe');")
    }

    /**
     * Escapes the value for a single-quoted script string and flattens line breaks. For example,
     * a\r\nb becomes "a b" (with a space), and O'Neil becomes O\'Neil.
     */
    private fun escapeJs(value: String): String =
        value.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", " ")
            .replace("\r", "")

    private fun execJs(js: String) {
        // executeScript must run on the FX thread. Off that thread, the same call is queued with
        // runLater and runs later, without blocking the caller. Script errors are logged and never
        // reach the caller.
        if (Platform.isFxApplicationThread()) {
            try { webEngine.executeScript(js) } catch (e: Throwable) { log.warn("execJs falhou: {}", e.message) }
        } else {
            Platform.runLater { execJs(js) }
        }
    }
}
