/*
 * An about panel for the offline point-of-sale app, showing its version, platform, JVM, ERP
 * connection details, developer and license, and letting the user check for updates by hand. The
 * connection labels are filled from PdvOfflineAppContext at construction and filled again whenever
 * a config-updated notification arrives. An update runs as a chain: a click starts a background
 * check, and its result comes back on the FX thread to handleUpdateCheckResult, then
 * handleManifest, then a confirmation dialog, then startDownload, progress callbacks and finally
 * handleDownloadResult. The check button is disabled at the click and re-enabled only at the end
 * of each branch of that chain, so only one check or download runs at a time.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.PdvOfflineBuildInfo
import br.com.torlevel.pdvoffline.update.DownloadResult
import br.com.torlevel.pdvoffline.update.PdvOfflineUpdateClient
import br.com.torlevel.pdvoffline.update.PdvOfflineUpdateInstaller
import br.com.torlevel.pdvoffline.update.PdvUpdateAvailability
import br.com.torlevel.pdvoffline.update.PdvUpdateDownloadLocation
import br.com.torlevel.pdvoffline.update.PdvUpdateDownloadRunner
import br.com.torlevel.pdvoffline.update.UpdateCheckResult
import br.com.torlevel.pdvoffline.update.UpdateManifest

import javafx.application.Platform
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.Separator
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

import org.slf4j.LoggerFactory

class SobrePane : VBox() {
    private val log = LoggerFactory.getLogger(SobrePane::class.java)

    /**
     * Shared status line that each step of the update chain overwrites; it is only written from
     * FX-thread code paths.
     */
    private val updateStatusLabel = Label("Clique em \"Buscar atualização\" para consultar o ERP.").apply {
        isWrapText = true
        style = "-fx-font-size:12px;-fx-text-fill:#475569;"
    }

    /**
     * Stays hidden during the version check itself; startDownload shows it and
     * handleDownloadResult hides it again.
     */
    private val updateProgressBar = ProgressBar(0.0).apply {
        maxWidth = Double.MAX_VALUE
        prefHeight = 18.0
        isVisible = false
    }

    /**
     * Assigned in buildUpdateCard, which init calls before the pane can be clicked; every handler
     * that toggles it relies on that having run.
     */
    private lateinit var checkUpdateButton: Button

    /**
     * Created once and only mutated afterwards: connectionCard styles and places them,
     * refreshConnectionFields rewrites their text.
     */
    private val erpValue = Label("—")
    private val terminalValue = Label("—")
    private val terminalIdValue = Label("—")
    private val accountValue = Label("—")

    init {
        alignment = Pos.TOP_CENTER
        background = Background(BackgroundFill(Color.web("#f8fafc"), CornerRadii.EMPTY, Insets.EMPTY))
        padding = Insets(32.0)
        spacing = 18.0
        maxWidth = 680.0

        // Título
        val title = Label("Sobre o PDV Offline").apply {
            style = "-fx-font-size:22px;-fx-font-weight:bold;-fx-text-fill:#1e293b;"
        }
        val subtitle = Label("Acme Varejo — Sistema de Gestão Empresarial").apply {
            style = "-fx-font-size:14px;-fx-text-fill:#64748b;"
        }

        // Card de versão e plataforma (lado a lado)
        val versionCard = infoCard(
            "Versão",
            listOf(
                "PDV Offline" to appVersionLabel(),
                "Plataforma" to "Windows (JavaFX 21)",
                "JVM" to System.getProperty("java.version", "21")
            )
        )

        val connectionCard = connectionCard()

        val cards = HBox(16.0).apply {
            alignment = Pos.TOP_LEFT
            children.addAll(versionCard, connectionCard)
        }

        // Dev card
        val devCard = devInfoCard()

        // Card de licença
        val licenseCard = infoCard(
            "Licença",
            listOf(
                "Tipo" to "Comercial",
                "Titular" to "Acme Varejo",
                "Uso" to "Licença por terminal"
            )
        )

        val row2 = HBox(16.0).apply {
            alignment = Pos.TOP_LEFT
            children.addAll(devCard, licenseCard)
        }

        // Divider
        val divider = Separator().apply { maxWidth = Double.MAX_VALUE }

        // Child order is the visual top-to-bottom order; buildUpdateCard must run here so
        // checkUpdateButton is set before any click.
        children.addAll(title, subtitle, divider, cards, row2, buildUpdateCard())
        // First fill of the connection labels; the listener below repeats it on later config
        // changes, posted through runLater so label text changes on the FX application thread
        // whichever thread raises the notification.
        refreshConnectionFields()
        PdvOfflineAppContext.addConfigUpdatedListener {
            Platform.runLater { refreshConnectionFields() }
        }
    }

    private fun connectionCard(): VBox {
        styleValueLabel(erpValue, 13)
        styleValueLabel(terminalValue, 13)
        // The terminal ID is shown smaller and in the muted grey to set it apart from the display
        // name.
        styleValueLabel(terminalIdValue, 11, muted = true)
        styleValueLabel(accountValue, 13)

        val box = VBox(8.0).apply {
            style = """-fx-background-color:#fff;
                -fx-border-color:#e2e8f0;
                -fx-border-radius:10;
                -fx-background-radius:10;
                -fx-effect:dropshadow(gaussian,rgba(0,0,0,.06),8,0,0,2);"""
            padding = Insets(16.0)
            prefWidth = 280.0
        }
        // Lets this card share spare horizontal width with the version card beside it.
        HBox.setHgrow(box, Priority.ALWAYS)

        val h = Label("Conexão ERP").apply {
            style = "-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#312e81;"
        }
        box.children += h
        box.children += Separator()
        box.children += fieldRow("ERP", erpValue)
        box.children += fieldRow("Terminal", terminalValue)
        box.children += fieldRow("ID", terminalIdValue)
        box.children += fieldRow("Conta", accountValue)
        return box
    }

    private fun fieldRow(key: String, value: Label): HBox {
        val box = HBox(8.0).apply { alignment = Pos.CENTER_LEFT }
        box.children += Label("$key:").apply {
            style = "-fx-font-size:12px;-fx-text-fill:#64748b;-fx-font-weight:bold;"
            minWidth = 80.0
        }
        // Wrapping is set here as well as in styleValueLabel, because the same label instances are
        // passed in.
        value.isWrapText = true
        box.children += value
        return box
    }

    private fun styleValueLabel(label: Label, sizePx: Int, muted: Boolean = false) {
        val color = if (muted) "#64748b" else "#1e293b"
        label.style = "-fx-font-size:${sizePx}px;-fx-text-fill:$color;"
        label.isWrapText = true
    }

    /**
     * Blank values become placeholders: an empty ERP URL shows "Não configurado" and an empty
     * terminal ID shows a dash. The account is read from the local store only when it is
     * initialized; a missing or blank "login_last_email" entry becomes a dash through
     * orEmpty().ifBlank.
     */
    private fun refreshConnectionFields() {
        val erp = PdvOfflineAppContext.erpBaseUrl
        erpValue.text = if (erp.isBlank()) "Não configurado" else erp
        terminalValue.text = PdvOfflineAppContext.terminalDisplayName()
        val tid = PdvOfflineAppContext.terminalId
        terminalIdValue.text = if (tid.isBlank()) "—" else tid
        accountValue.text = if (PdvOfflineAppContext.isLocalStoreInitialized) {
            PdvOfflineAppContext.localStore.getSyncMeta("login_last_email").orEmpty().ifBlank { "—" }
        } else "—"
    }

    /**
     * The same build version is shown in the version card and compared against the manifest in
     * handleManifest.
     */
    private fun appVersionLabel(): String = PdvOfflineBuildInfo.version

    private fun buildUpdateCard(): VBox {
        checkUpdateButton = Button("Buscar atualização").apply {
            setOnAction { onCheckUpdateClicked() }
        }
        val box = VBox(10.0).apply {
            style = """-fx-background-color:#fff;
                -fx-border-color:#e2e8f0;
                -fx-border-radius:10;
                -fx-background-radius:10;
                -fx-effect:dropshadow(gaussian,rgba(0,0,0,.06),8,0,0,2);"""
            padding = Insets(16.0)
            maxWidth = Double.MAX_VALUE
        }
        val h = Label("Atualizações").apply {
            style = "-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#312e81;"
        }
        val row = HBox(12.0, checkUpdateButton, updateStatusLabel).apply {
            alignment = Pos.CENTER_LEFT
        }
        // The status label takes the remaining row width, so long messages wrap beside the button.
        HBox.setHgrow(updateStatusLabel, Priority.ALWAYS)
        box.children += h
        box.children += Separator()
        box.children += row
        box.children += updateProgressBar
        return box
    }

    /**
     * The button is disabled first to block a second concurrent check, and a progress bar left
     * over from an earlier download is hidden.
     */
    private fun onCheckUpdateClicked() {
        checkUpdateButton.isDisable = true
        updateProgressBar.isVisible = false
        updateStatusLabel.text = "Verificando atualizações no ERP..."

        // The base URL is read here on the FX thread and captured, so the worker thread does not
        // touch the context.
        val erpBase = PdvOfflineAppContext.erpBaseUrl

        // checkForUpdate blocks, so it runs on a named daemon thread that will not keep the JVM
        // alive at exit; the result goes back through runLater because the handlers update
        // controls.
        Thread({
            val result = PdvOfflineUpdateClient(erpBase).checkForUpdate()
            Platform.runLater { handleUpdateCheckResult(result) }
        }, "pdv-update-check").apply { isDaemon = true }.start()
    }

    /**
     * Failure ends the chain here by re-enabling the button and showing the reason both in the
     * status line and in a modal error. Success hands off to handleManifest, which then owns
     * re-enabling the button.
     */
    private fun handleUpdateCheckResult(result: UpdateCheckResult) {
        when (result) {
            is UpdateCheckResult.Failure -> {
                checkUpdateButton.isDisable = false
                updateStatusLabel.text = "Falha ao verificar atualização: ${result.reason}"
                alert(Alert.AlertType.ERROR, "Não foi possível verificar atualizações no ERP.\n\n${result.reason}")
            }
            is UpdateCheckResult.Success -> handleManifest(result.manifest)
        }
    }

    /**
     * There are three outcomes. If availableIfNewer returns null, the user is told they are up to
     * date. If a newer version has a blank installerUrl, a warning is shown. Otherwise the user is
     * asked to confirm. Only the confirmed path leaves the button disabled, until the download
     * finishes.
     */
    private fun handleManifest(manifest: UpdateManifest) {
        val current = PdvOfflineBuildInfo.version
        val availability = PdvUpdateAvailability.availableIfNewer(current, manifest)
        if (availability == null) {
            checkUpdateButton.isDisable = false
            updateStatusLabel.text = "Você já está com a versão mais recente ($current)."
            alert(Alert.AlertType.INFORMATION, "Você já está com a versão mais recente do PDV Offline ($current).")
            return
        }

        if (manifest.installerUrl.isBlank()) {
            checkUpdateButton.isDisable = false
            updateStatusLabel.text = "Nova versão ${manifest.latestVersion} anunciada, mas sem instalador publicado ainda."
            alert(
                Alert.AlertType.WARNING,
                "Há uma nova versão (${manifest.latestVersion}), mas o ERP ainda não publicou o instalador.\nTente novamente mais tarde ou contate o suporte."
            )
            return
        }

        val confirm = Alert(Alert.AlertType.CONFIRMATION).apply {
            title = "PDV Offline"
            headerText = "Nova versão disponível: ${manifest.latestVersion}"
            // Release notes add a blank line and a "Notas:" line only when they are not blank; the
            // closing question uses append, so the text has no trailing newline.
            contentText = buildString {
                appendLine("Versão instalada: $current")
                appendLine("Nova versão: ${manifest.latestVersion}")
                if (manifest.releaseNotes.isNotBlank()) {
                    appendLine()
                    appendLine("Notas: ${manifest.releaseNotes}")
                }
                appendLine()
                append("Deseja baixar e instalar agora?")
            }
        }

        // showAndWait blocks this handler until the dialog closes. Closing the window gives an
        // empty Optional, which is treated like Cancel: the button is re-enabled and the version
        // stays on offer.
        val answer = confirm.showAndWait()
        if (answer.isPresent && answer.get() == ButtonType.OK) {
            startDownload(manifest)
        } else {
            checkUpdateButton.isDisable = false
            updateStatusLabel.text = "Atualização ${manifest.latestVersion} disponível. Clique novamente quando quiser instalar."
        }
    }

    /**
     * The bar is reset to zero before the runner starts. The runner takes two callbacks, progress
     * as (read, total) and completion as (result, installer), and both are wrapped in runLater so
     * their control updates happen on the FX thread.
     */
    private fun startDownload(manifest: UpdateManifest) {
        updateProgressBar.isVisible = true
        updateProgressBar.progress = 0.0
        updateStatusLabel.text = "Baixando atualização ${manifest.latestVersion}..."

        val dest = PdvUpdateDownloadLocation.directoryOrFallback()
        PdvUpdateDownloadRunner().download(
            manifest,
            dest,
            { read, total ->
                Platform.runLater { updateDownloadProgress(read, total) }
            },
            { result, installer ->
                Platform.runLater { handleDownloadResult(installer, manifest, result) }
            }
        )
    }

    /**
     * With a known size, for example 5 MiB read of 20 MiB, progress is 0.25 and the text reads
     * "5.0 MB de 20.0 MB"; the decimal separator follows the default locale. coerceIn keeps the
     * bar within [0, 1] if read exceeds total. A total of zero or less is treated as unknown: the
     * bar becomes indeterminate and only the amount read is shown.
     */
    private fun updateDownloadProgress(read: Long, total: Long) {
        val readMb = read / (1024.0 * 1024.0)
        if (total > 0) {
            updateProgressBar.progress = (read.toDouble() / total.toDouble()).coerceIn(0.0, 1.0)
            val totalMb = total / (1024.0 * 1024.0)
            updateStatusLabel.text = "Baixando atualização... %.1f MB de %.1f MB".format(readMb, totalMb)
        } else {
            updateProgressBar.progress = ProgressBar.INDETERMINATE_PROGRESS
            updateStatusLabel.text = "Baixando atualização... %.1f MB".format(readMb)
        }
    }

    /**
     * Both outcomes end the update chain, so the bar is hidden and the button re-enabled before
     * branching.
     */
    private fun handleDownloadResult(installer: PdvOfflineUpdateInstaller, manifest: UpdateManifest, result: DownloadResult) {
        updateProgressBar.isVisible = false
        checkUpdateButton.isDisable = false

        when (result) {
            is DownloadResult.Failure -> {
                updateStatusLabel.text = "Falha no download: ${result.reason}"
                alert(Alert.AlertType.ERROR, "Falha ao baixar a atualização do PDV Offline.\n\n${result.reason}")
            }
            is DownloadResult.Success -> {
                updateStatusLabel.text = "Download concluído. Abrindo instalador..."
                // afterVerifiedDownload receives the installer, the downloaded file, the version
                // and the logger, plus a lambda that replaces the status once the installer opens.
                // If it returns false, the status is overwritten with the file location so the
                // user can start it by hand.
                val launched = PdvUpdateInstallFlow.afterVerifiedDownload(installer, result.file, manifest.latestVersion, log) {
                    updateStatusLabel.text = "Instalador aberto. Feche o PDV Offline quando estiver pronto para concluir a atualização."
                }
                if (!launched) {
                    updateStatusLabel.text = "Download em ${result.file}. Use Abrir pasta se o instalador não iniciou sozinho."
                }
            }
        }
    }

    /**
     * Common modal used for every update outcome. The null header leaves only the message, and
     * showAndWait blocks until it is dismissed.
     */
    private fun alert(type: Alert.AlertType, message: String) {
        Alert(type, message).apply {
            title = "PDV Offline — Atualização"
            headerText = null
        }.showAndWait()
    }

    /**
     * Each (key, value) pair becomes a row with a bold "key:" label 80 px wide, so values line up
     * across rows; an empty list gives just the heading and separator.
     */
    private fun infoCard(heading: String, fields: List<Pair<String, String>>) = VBox(8.0).apply {
        style = """-fx-background-color:#fff;
                -fx-border-color:#e2e8f0;
                -fx-border-radius:10;
                -fx-background-radius:10;
                -fx-effect:dropshadow(gaussian,rgba(0,0,0,.06),8,0,0,2);"""
        padding = Insets(16.0)
        prefWidth = 280.0
        HBox.setHgrow(this, Priority.ALWAYS)

        val h = Label(heading).apply {
            style = "-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#312e81;"
        }
        children += h
        children += Separator()
        fields.forEach { (k, v) ->
            val row = HBox(8.0).apply {
                alignment = Pos.CENTER_LEFT
                children += Label("$k:").apply {
                    style = "-fx-font-size:12px;-fx-text-fill:#64748b;-fx-font-weight:bold;"
                    minWidth = 80.0
                }
                children += Label(v).apply {
                    style = "-fx-font-size:13px;-fx-text-fill:#1e293b;"
                    isWrapText = true
                }
            }
            children += row
        }
    }

    /**
     * Both links open the system browser through java.awt.Desktop. Any exception is caught and
     * ignored, so a click that cannot open a browser does nothing visible.
     */
    private fun devInfoCard() = VBox(10.0).apply {
        style = """-fx-background-color:#fff;
                -fx-border-color:#e2e8f0;
                -fx-border-radius:10;
                -fx-background-radius:10;
                -fx-effect:dropshadow(gaussian,rgba(0,0,0,.06),8,0,0,2);"""
        padding = Insets(16.0)
        prefWidth = 280.0
        HBox.setHgrow(this, Priority.ALWAYS)

        val h = Label("Desenvolvedor").apply {
            style = "-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#312e81;"
        }
        children += h
        children += Separator()

        val devName = Label("devstudio.example").apply {
            style = "-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#1e293b;"
        }
        children += devName

        val siteLink = Hyperlink("www.devstudio.example").apply {
            style = "-fx-font-size:13px;-fx-text-fill:#312e81;"
            setOnAction {
                try {
                    java.awt.Desktop.getDesktop().browse(
                        java.net.URI("https://www.devstudio.example")
                    )
                } catch (_: Exception) {}
            }
        }

        val igRow = HBox(6.0).apply {
            alignment = Pos.CENTER_LEFT
            children += Label("Instagram:").apply {
                style = "-fx-font-size:12px;-fx-text-fill:#64748b;-fx-font-weight:bold;"
            }
            children += Hyperlink("@acmevarejo").apply {
                style = "-fx-font-size:13px;-fx-text-fill:#e1306c;"
                setOnAction {
                    try {
                        java.awt.Desktop.getDesktop().browse(
                            java.net.URI("https://www.instagram.com/acmevarejo")
                        )
                    } catch (_: Exception) {}
                }
            }
        }
        // The site link is built before the Instagram row and added after the developer name,
        // which gives the display order name, site, Instagram.
        children += siteLink
        children += igRow
    }
}
