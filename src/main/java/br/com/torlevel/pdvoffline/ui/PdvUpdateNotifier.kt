/*
 * Runs update checks on a background daemon thread and pushes each outcome, on the JavaFX thread,
 * to every attached banner and WebView pane. Views that attach later are replayed the last known
 * state. A watch object holds the session state: the last available manifest and whether the user
 * dismissed it. Two atomic flags keep at most one check and one download in flight at a time. A
 * download starts only after a confirmation dialog and reports progress to all views through
 * Platform.runLater; on success it passes the file to the install flow, and a manifest without an
 * installer URL falls back to a browser link built from the ERP base URL.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.PdvOfflineBuildInfo
import br.com.torlevel.pdvoffline.update.DownloadResult
import br.com.torlevel.pdvoffline.update.PdvOfflineUpdateClient
import br.com.torlevel.pdvoffline.update.PdvOfflineUpdateInstaller
import br.com.torlevel.pdvoffline.update.PdvUpdateDownloadLocation
import br.com.torlevel.pdvoffline.update.PdvUpdateDownloadRunner
import br.com.torlevel.pdvoffline.update.PdvUpdateWatch
import br.com.torlevel.pdvoffline.update.PdvUpdateWatchResult
import br.com.torlevel.pdvoffline.update.UpdateCheckResult
import br.com.torlevel.pdvoffline.update.UpdateManifest

import java.awt.Desktop
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import javafx.application.Platform
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType

import org.slf4j.LoggerFactory

/**
 * Orquestra a checagem de atualizações do PDV e distribui o estado entre banners JavaFX,
 * painéis WebView e o runner de download + instalador.
 */
object PdvUpdateNotifier {

    private val log = LoggerFactory.getLogger(PdvUpdateNotifier::class.java)
    /**
     * The check lambda runs on the watch thread; a blank or throwing ERP base URL is turned into a
     * Failure result instead of propagating, so no network client is built without a base.
     */
    private val watch = PdvUpdateWatch(
        check = {
            val base = runCatching { PdvOfflineAppContext.erpBaseUrl }.getOrDefault("")
            if (base.isBlank()) {
                UpdateCheckResult.Failure("ERP não configurado")
            } else {
                PdvOfflineUpdateClient(base).checkForUpdate()
            }
        },
        localVersion = { PdvOfflineBuildInfo.version },
    )
    private val downloadRunner = PdvUpdateDownloadRunner()

    /**
     * Copy-on-write lists allow attach and detach while another call is iterating, and addIfAbsent
     * stops a view from being registered, and thus notified, twice.
     */
    private val updateBanners = CopyOnWriteArrayList<PdvUpdateBanner>()
    private val webPanes = CopyOnWriteArrayList<PdvWebPane>()

    /**
     * checking is owned by checkAsync and downloading by beginDownload and handleDownloadResult;
     * each must be reset on every exit path or no further check or download can start.
     */
    private val checking = AtomicBoolean(false)
    private val downloading = AtomicBoolean(false)

    /**
     * Garante que o banner exibe o estado de atualização atual assim que for anexado.
     */
    fun attachBanner(banner: PdvUpdateBanner) {
        updateBanners.addIfAbsent(banner)
        // Replays only to the new banner; other views keep their current state.
        replayTo(banner, null)
    }

    fun detachBanner(banner: PdvUpdateBanner) {
        updateBanners.remove(banner)
    }

    fun attachWebPane(pane: PdvWebPane) {
        webPanes.addIfAbsent(pane)
        replayTo(null, pane)
    }

    fun detachWebPane(pane: PdvWebPane) {
        webPanes.remove(pane)
    }

    fun startWatching() {
        // Passes force = true to the watch, unlike the default used by other callers of
        // checkAsync.
        checkAsync(force = true)
    }

    fun stopUi() {
        // Only drops the references; the views are not hidden, so they keep whatever they last
        // displayed.
        updateBanners.clear()
        webPanes.clear()
    }

    fun checkAsync(force: Boolean = false) {
        if (watch.dismissedThisSession) {
            return
        }
        // Only the caller that flips false to true proceeds; concurrent callers return at once and
        // no second check is queued.
        if (!checking.compareAndSet(false, true)) {
            return
        }
        Thread {
            try {
                val result = watch.evaluate(force = force)
                // applyResult touches JavaFX nodes, so it is posted to the FX thread. The flag is
                // cleared in finally even if evaluate throws, otherwise checking would stay true
                // forever.
                Platform.runLater { applyResult(result) }
            } finally {
                checking.set(false)
            }
        }.apply {
            // Daemon, so a pending check does not keep the JVM alive on exit.
            isDaemon = true
            name = "pdv-update-watch"
        }.start()
    }

    fun dismissFromUi() {
        // After dismiss, checkAsync, showAvailable and replayTo all return early for the rest of
        // the session.
        watch.dismiss()
        hideAll()
    }

    fun startDownloadFromUi() {
        // Does nothing unless an earlier check found an update. The downloading test here is only
        // a shortcut; beginDownload repeats it atomically.
        val manifest = watch.lastAvailable ?: return
        if (downloading.get()) {
            return
        }
        // A blank installer URL skips the confirmation dialog and goes straight to the browser
        // fallback.
        if (manifest.installerUrl.isBlank()) {
            openFallbackDownloadUrl(manifest)
            return
        }

        val confirm = Alert(Alert.AlertType.CONFIRMATION)
        confirm.title = "PDV Offline"
        confirm.headerText = "Nova versão disponível: ${manifest.latestVersion}"
        val body = buildString {
            appendLine("Versão instalada: ${PdvOfflineBuildInfo.version}")
            appendLine("Nova versão: ${manifest.latestVersion}")
            if (manifest.releaseNotes.isNotBlank()) {
                appendLine()
                appendLine("Notas: ${manifest.releaseNotes}")
            }
            appendLine()
            append("Deseja baixar e instalar agora?")
        }
        confirm.contentText = body
        // showAndWait blocks, so this must run on the FX thread; closing the dialog yields an
        // empty Optional, which cancels just like a non-OK button.
        val choice = confirm.showAndWait()
        if (choice.isEmpty || choice.get() != ButtonType.OK) {
            return
        }
        beginDownload(manifest)
    }

    fun onWebBridgeReady() {
        // Passing both nulls makes replayTo broadcast to all attached views.
        replayTo(null, null)
    }

    private fun applyResult(result: PdvUpdateWatchResult) {
        when (result) {
            is PdvUpdateWatchResult.Available -> showAvailable(result.manifest)
            // Debounce skips leave the banners untouched, and failures are only logged at debug
            // level, so a previously shown banner stays visible.
            PdvUpdateWatchResult.UpToDate -> hideAll()
            PdvUpdateWatchResult.Dismissed -> hideAll()
            PdvUpdateWatchResult.SkippedDebounce -> Unit
            is PdvUpdateWatchResult.Failed -> {
                log.debug("Checagem de atualização do PDV Offline falhou: {}", result.reason)
            }
        }
    }

    private fun showAvailable(manifest: UpdateManifest) {
        // Checked again here because a result posted before a dismissal can run after it.
        if (watch.dismissedThisSession) {
            return
        }
        updateBanners.forEach { it.showAvailable(manifest.latestVersion) }
        webPanes.forEach { it.showUpdateBanner(manifest.latestVersion) }
    }

    private fun hideAll() {
        updateBanners.forEach { it.hideBanner() }
        webPanes.forEach { it.hideUpdateBanner() }
    }

    private fun replayTo(banner: PdvUpdateBanner?, pane: PdvWebPane?) {
        if (watch.dismissedThisSession) {
            banner?.hideBanner()
            pane?.hideUpdateBanner()
            return
        }
        // With no known update, nothing is shown or hidden.
        val manifest = watch.lastAvailable ?: return
        banner?.showAvailable(manifest.latestVersion)
        pane?.showUpdateBanner(manifest.latestVersion)
        // Only the broadcast case reaches here; a single new view was already served above.
        if (banner == null && pane == null) {
            showAvailable(manifest)
        }
    }

    private fun beginDownload(manifest: UpdateManifest) {
        if (!downloading.compareAndSet(false, true)) {
            return
        }
        // If the folder cannot be prepared the flag is released before returning, so the user can
        // retry.
        val dest = runCatching { PdvUpdateDownloadLocation.directoryOrFallback() }.getOrElse {
            downloading.set(false)
            alert(Alert.AlertType.ERROR, "Não foi possível preparar a pasta Downloads para a atualização.")
            return
        }

        // Uses -1.0 before any byte count is known, the same value used below when the total size
        // is unknown.
        setProgress("Baixando atualização ${manifest.latestVersion}...", -1.0)

        downloadRunner.download(
            manifest = manifest,
            destinationDir = dest,
            onProgress = { read, total ->
                Platform.runLater { updateDownloadProgress(manifest, read, total) }
            },
            onDone = { result, installer ->
                Platform.runLater { handleDownloadResult(installer, manifest, result) }
            },
        )
    }

    private fun updateDownloadProgress(manifest: UpdateManifest, read: Long, total: Long) {
        // Example: read 5242880 and total 10485760 give "5.0 MB de 10.0 MB" and ratio 0.5;
        // coerceIn caps the ratio at 1.0 if read passes total. format uses the default locale, so
        // the decimal separator can be a comma.
        val mb = read / (1024.0 * 1024.0)
        if (total > 0) {
            val totalMb = total / (1024.0 * 1024.0)
            val ratio = (read.toDouble() / total.toDouble()).coerceIn(0.0, 1.0)
            setProgress(
                "Baixando atualização ${manifest.latestVersion}... %.1f MB de %.1f MB".format(mb, totalMb),
                ratio,
            )
        } else {
            // A total of zero or less means the size is unknown, so only the bytes read are shown.
            setProgress(
                "Baixando atualização ${manifest.latestVersion}... %.1f MB".format(mb),
                -1.0,
            )
        }
    }

    private fun handleDownloadResult(
        installer: PdvOfflineUpdateInstaller,
        manifest: UpdateManifest,
        result: DownloadResult,
    ) {
        // Released first so every branch, failure included, allows a new download.
        downloading.set(false)
        when (result) {
            is DownloadResult.Failure -> {
                // Restores the available banner, replacing the progress text, so the user can try
                // again.
                showAvailable(manifest)
                alert(
                    Alert.AlertType.ERROR,
                    "Falha ao baixar a atualização do PDV Offline.\n\n${result.reason}",
                )
            }
            is DownloadResult.Success -> {
                setProgress("Download concluído. Abrindo instalador...", 1.0)
                val accepted = PdvUpdateInstallFlow.afterVerifiedDownload(
                    installer = installer,
                    file = result.file,
                    version = manifest.latestVersion,
                    log = log,
                    onKeepOpen = {
                        setProgress(
                            "Instalador aberto. Feche o PDV Offline quando estiver pronto para concluir a atualização.",
                            1.0,
                        )
                    },
                )
                // When the install flow does not accept the file, the banner is restored and the
                // text points at the saved file path.
                if (!accepted) {
                    showAvailable(manifest)
                    setProgress("Download em ${result.file}. Abra o instalador se ele não iniciou sozinho.", 1.0)
                }
            }
        }
    }

    private fun setProgress(text: String, progress: Double) {
        updateBanners.forEach { it.showProgress(text, progress) }
        // Web panes receive only the text; the numeric progress reaches banners only.
        webPanes.forEach { it.setUpdateBannerProgress(text) }
    }

    private fun openFallbackDownloadUrl(manifest: UpdateManifest) {
        // trimEnd avoids a double slash. For latestVersion 1.2.3 the path ends in
        // TorleVelPDVOffline-1.2.3.exe.
        val base = runCatching { PdvOfflineAppContext.erpBaseUrl }.getOrDefault("").trimEnd('/')
        val url = if (base.isNotBlank()) {
            "$base/pdv-offline/releases/TorleVelPDVOffline-${manifest.latestVersion}.exe"
        } else {
            ""
        }
        // A blank URL short-circuits so the browser is not tried; the warning shows when there is
        // no base URL or the browser could not be opened.
        if (url.isBlank() || !openInBrowser(url)) {
            alert(
                Alert.AlertType.WARNING,
                "Há uma nova versão (${manifest.latestVersion}), mas o instalador ainda não foi publicado no ERP.\n" +
                    "Tente novamente mais tarde ou use a aba Sobre.",
            )
        }
    }

    /**
     * Returns false instead of throwing when Desktop is unsupported or browse fails; the exception
     * message is logged as a warning.
     */
    private fun openInBrowser(url: String): Boolean = try {
        if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().browse(URI(url))
            true
        } else {
            false
        }
    } catch (e: Exception) {
        log.warn("Não foi possível abrir URL de download {}: {}", url, e.message)
        false
    }

    private fun alert(type: Alert.AlertType, message: String) {
        val dialog = Alert(type, message)
        dialog.title = "PDV Offline — Atualização"
        // With a null header only the message body is shown; showAndWait keeps the dialog modal
        // until it is closed.
        dialog.headerText = null
        dialog.showAndWait()
    }
}
